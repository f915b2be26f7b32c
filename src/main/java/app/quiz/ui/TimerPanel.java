package app.quiz.ui;

import javax.swing.JPanel;

/**
 * The timer's place in the question window's header row. The time left is shown in the window's title
 * (TestRunPanel.updateTimerTitle), so nothing is drawn here.
 */
public class TimerPanel extends JPanel
{
    public TimerPanel(BaseQuizFrame owner)
    {
        setOpaque(false);
    }
}
