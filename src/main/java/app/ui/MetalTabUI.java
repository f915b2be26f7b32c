package app.ui;

/**
 * The closable tabs under the Metal look and feel.
 */
public class MetalTabUI extends CloseTabPaneUI {
}
