/*
 * Stand-in for the Windows look and feel's tabbed pane UI, which only Windows JDKs hold.
 * It lets MainR and app.ui.TabbedDemo compile and run elsewhere; it is a plain BasicTabbedPaneUI.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class WindowsTabbedPaneUI extends BasicTabbedPaneUI {
}
