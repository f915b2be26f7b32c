package app.ui;

import java.awt.event.ActionListener;

/**
 * Handles the commands of the main window that no document frame takes.
 */
public abstract class ActionDispatcher implements ActionListener {

	/** Ends the program. */
	public void shutdown() {
		System.exit(0);
	}
}
