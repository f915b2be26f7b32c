package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.ui.UiFactory;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the authentication key of a question bank, which its provider publishes, to tell whether the bank is genuine.
 */
public class AuthKeyPanel extends JPanel {
	public final JTextField inputField = UiFactory.createTextField();

	public AuthKeyPanel(BankManager bank, Image img) {
		setLayout(new BorderLayout(5, 5));
		if (img != null) {
			add(new JLabel(new ImageIcon(img)), BorderLayout.WEST);
		}
		AppConfig info = (AppConfig) bank.getBankMetaData().getValue();
		add(UiFactory.createLabel("<html><table width='350'><tr><td>To verify that <b>" + info.getBankname()
				+ "</b> is genuine, please enter the authentication key given by its provider.</td></tr></table></html>"), BorderLayout.CENTER);
		add(inputField, BorderLayout.SOUTH);
	}
}
