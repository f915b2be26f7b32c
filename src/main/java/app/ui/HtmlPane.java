package app.ui;

/**
 * An HtmlEditorPanel.
 */
public class HtmlPane extends HtmlEditorPanel {
	public HtmlPane(String title, boolean scrollable) {
		super(title, scrollable);
	}
}
