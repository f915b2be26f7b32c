package app.ui;

/**
 * Holds the font size increment that UiFactory adds to its fonts when it is loaded.
 */
public class FontScaler {
	public static int fontSizeOffset = 0;

	public static void applyFontSizeIncrement(int increment) {
		fontSizeOffset = increment;
		ExpandableTree.extraRowHeight = increment;
	}
}
