package app.ui;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * A place in the question window's header row; its owner is the question window.
 * Nothing is shown in it yet.
 */
public class BookmarkPanel extends JPanel {
	public BookmarkPanel(Window owner) {
		setOpaque(false);
	}
}
