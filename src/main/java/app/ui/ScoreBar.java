/*
 * Shows a percentage as a vertical progress bar that turns red below a threshold and dark green at
 * or above it. A value arrives either as a ready score or as a fraction; a fraction is converted
 * to a percentage and also printed on the bar. When the bar is built with a command, a click shows
 * the given popup menu at the click point, after tagging the menu's first item with that command.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class ScoreBar extends Box implements MouseListener {
    JPopupMenu popupMenu;
    JProgressBar progressBar = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
    /**
     * Scores strictly below this paint red; a score equal to it counts as passing.
     */
    int threshold;
    String command;
    /**
     * Public and static, so changing it alters the passing colour of every bar coloured
     * afterwards.
     */
    public static Color okColor = new Color(0, 93, 30);

    public ScoreBar(int threshold, JPopupMenu popup, String command) {
        super(BoxLayout.Y_AXIS);
        this.popupMenu = popup;
        this.command = command;
        progressBar.setBackground(Color.white);
        this.threshold = threshold;
        this.setBackground(Color.white);

        progressBar.setBorder(null);
        progressBar.setBorderPainted(false);
        progressBar.setStringPainted(true);
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.add(progressBar);
        addMouseListener(this);
    }

    public void setScore(int score) {
        // The bar's range is 0 to 100. The model clamps values outside it, but the colour test
        // still uses the raw score.
        progressBar.setValue(score);
        if (score < threshold) progressBar.setForeground(Color.red);
        else progressBar.setForeground(okColor);
    }

    public void setFraction(int numerator, int denominator) {
        // Integer division truncates: 2 of 3 gives 66, and the bar reads "66% 2/3". A zero
        // denominator throws ArithmeticException, and numerators above Integer.MAX_VALUE / 100
        // overflow.
        int score = (numerator * 100) / denominator;
        progressBar.setValue(score);
        if (score < threshold) progressBar.setForeground(Color.red);
        else progressBar.setForeground(okColor);
        String scoreStr = Integer.valueOf(score).toString();
        progressBar.setString(scoreStr + "% " + numerator + "/" + denominator);
    }

    //Use this to test ScoreBar
    public static void main(String[] a) throws Exception {
        // With threshold 50, the bars scored 40 and 45 paint red and the bars scored 90 paint
        // green.
        JFrame f = new JFrame();
        f.setTitle("asdf");
        f.setSize(400, 400);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Box b = new Box(BoxLayout.X_AXIS);
        for (int i = 0; i < 3; i++) {
            ScoreBar bar = new ScoreBar(50, null, null);
            bar.setScore(40);
            b.add(bar);
            bar = new ScoreBar(50, null, null);
            bar.setScore(90);
            b.add(bar);
            bar = new ScoreBar(50, null, null);
            bar.setScore(45);
            b.add(bar);
        }
        b.add(Box.createHorizontalGlue());
        JScrollPane p = new JScrollPane(b);

        f.add(p);
        f.setVisible(true);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (command != null) {
            ((JMenuItem) popupMenu.getComponent(0)).setActionCommand(command);
            popupMenu.show(this, e.getX(), e.getY());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}
}
