package app.ui;

import javax.swing.JToolTip;

/**
 * A tool tip drawn by MultiLineToolTipUI, wrapped at a fixed width or number of columns (0 for none).
 */
public class SizedToolTip extends JToolTip {
	private final int fixedWidth;
	private final int columnCount;

	public SizedToolTip(int fixedWidth, int columnCount) {
		this.fixedWidth = fixedWidth;
		this.columnCount = columnCount;
		setUI(new MultiLineToolTipUI());
	}

	public int getFixedWidth() {
		return fixedWidth;
	}

	public int getColumnCount() {
		return columnCount;
	}
}
