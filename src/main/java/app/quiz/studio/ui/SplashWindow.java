package app.quiz.studio.ui;

import java.awt.Frame;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Shows a question bank's splash image over the main window while the bank loads.
 */
public class SplashWindow extends JWindow {
	public static Frame owner;
	private static SplashWindow current;

	private SplashWindow(Frame owner, Image img) {
		super(owner);
		getContentPane().add(new JLabel(new ImageIcon(img)));
		pack();
		setLocationRelativeTo(owner);
	}

	public static synchronized void showSplash(Image img) {
		closeSplash();
		current = new SplashWindow(owner, img);
		current.setVisible(true);
	}

	public static synchronized void closeSplash() {
		if (current != null) {
			current.dispose();
			current = null;
		}
	}
}
