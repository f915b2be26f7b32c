/*
 * A quiz window whose view switch is followed, on the event thread, by shrinking the window one
 * pixel in each direction and restoring its size, which forces a full resize and re-layout after
 * each switch.
 */
package app.quiz.ui;

import app.bank.BankManager;
import study.storage.StudyDataStore;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class QuizWindowMac2 extends BaseQuizFrame
{

    public QuizWindowMac2(JFrame mainJFrame,BankManager bank,StudyDataStore store)
    {
        
        super(mainJFrame,bank,store);
        System.out.println("Created QDMac2");
    }

    protected void switchView(boolean isTest)
    {
        super.switchView( isTest);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                Dimension dimension = getSize();
                Dimension dimension1 = new Dimension((int)dimension.getWidth() - 1, (int)dimension.getHeight() - 1);
                setSize(dimension1);
                setSize(dimension);
            }
        });
    }

}
