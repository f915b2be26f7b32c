package app.ui;

/**
 * A tabbed pane whose tabs have close buttons.
 */
public class ChatTabPane extends ThemedProgressBar {
}
