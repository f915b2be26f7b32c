package app.quiz.ui;

import app.bank.BankManager;
import study.storage.StudyDataStore;

import javax.swing.JFrame;

/** The question window on systems other than Mac OS X (see BaseQuizFrame.create). */
public class QuizWindow extends BaseQuizFrame
{
    public QuizWindow(JFrame mainJFrame, BankManager bank, StudyDataStore store)
    {
        super(mainJFrame, bank, store);
    }
}
