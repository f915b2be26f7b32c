package app.ui;

/**
 * An HtmlEditorPanel.
 */
public class HtmlPanel extends HtmlEditorPanel {
	public HtmlPanel(String title, boolean scrollable) {
		super(title, scrollable);
	}
}
