package app.ui;

import javax.swing.JSeparator;

/**
 * A separator drawn in its foreground colour.
 */
public class ColoredSeparator extends JSeparator {
}
