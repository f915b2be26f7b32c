package app.quiz.ui.popup;

import javax.swing.event.HyperlinkListener;

import app.ui.MainFrame2;

/**
 * Slides an HTML message in at the bottom of the main window (MainFrame2.showMessage); its links go to the listener.
 * The message stays for some seconds, so it is shown on a thread of its own.
 */
public class NotificationDisplay {
	public static void show(final String html, final HyperlinkListener l) {
		new Thread() {
			public void run() {
				MainFrame2.instance.showMessage(html, l);
			}
		}.start();
	}
}
