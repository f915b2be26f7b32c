package app.quiz.ui;

import javax.swing.JFrame;

/** The main frame as the question window knows it (set by MainFrame2's constructor), and the window's "Hide Section" state. */
public class MainWindow
{
    public static volatile JFrame frame;

    public static volatile boolean hideSection;
}
