package app.ui;

/**
 * An HtmlEditorPanel.
 */
public class RichTextEditor extends HtmlEditorPanel {
	public RichTextEditor(String title, boolean scrollable) {
		super(title, scrollable);
	}
}
