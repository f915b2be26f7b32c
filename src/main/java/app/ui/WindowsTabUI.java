package app.ui;

/**
 * The closable tabs under the Windows look and feel.
 */
public class WindowsTabUI extends CloseTabPaneUI {
}
