package app.ui;

import javax.swing.JTextField;

/**
 * A short entry field, such as a question number or a score.
 */
public class DataPanel extends JTextField {
	public DataPanel() {
	}

	public DataPanel(int columns) {
		super(columns);
	}
}
