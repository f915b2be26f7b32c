package app.ui;

import java.awt.Component;

/**
 * Told when the user closes a tab of a BlinkingTabbedPane.
 */
public interface TabCloseListener {
	void removeTab(int index, Component c);
}
