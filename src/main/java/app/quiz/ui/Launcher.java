package app.quiz.ui;

import javax.swing.JFrame;

/** The viewer's main frame as the bank window's controller knows it; set by MainFrame2's constructor. */
public class Launcher
{
    public static volatile JFrame mainFrame;
}
