package app.ui;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * Modal OK/Cancel dialogs; true when the user clicks OK.
 */
public class Dialogs {
	public static boolean showDialog(Component parent, JComponent content, String title, String contentTitle) {
		return DialogHelper.showTitledDialog(parent, content, title, contentTitle, null);
	}

	/** Asks for the key of a question bank; the panel shows the image. */
	public static boolean showAuthDialog(Window owner, JComponent panel, Image img) {
		return DialogHelper.showDialog(owner, panel, "ETS Question Bank Authentication", null);
	}
}
