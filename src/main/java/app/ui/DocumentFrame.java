package app.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.event.HyperlinkListener;

import app.bank.BankManager;

/**
 * A window on the main frame's desktop that shows one question bank.
 */
public abstract class DocumentFrame extends JInternalFrame implements ActionListener, Observer {
	protected JComponent noticeBar;

	public DocumentFrame() {
		super("", true, true, true, true);
	}

	public abstract BankManager getQuestionBank();

	public abstract void closeSafely();

	/** Shows an HTML notice above the frame's content; links go to the given listener. */
	public void showNotice(String html, HyperlinkListener l) {
		if (noticeBar != null) {
			getContentPane().remove(noticeBar);
		}
		noticeBar = MainFrame2.instance.createMessagePane(l, html);
		getContentPane().add(noticeBar, BorderLayout.NORTH);
		getContentPane().validate();
	}
}
