/*
 * Edits a study note's title and body. update loads a note from a USERNOTE ActionRequest into an
 * editable title combo box and an HTML editor. refresh writes the edited title, HTML flag, content
 * and the current date back into that same note object. The demo runs this round trip around a
 * dialog.
 */
package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Date;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import study.storage.Note;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.Dialogs;
import app.ui.NodeKind;
import app.ui.HtmlEditorPanel;
import app.ui.UiFactory;

public class NoteEditorPanel extends BasePanel {

	/**
	 * Preset titles; because the box is editable, any typed title is accepted as well.
	 */
	static String[] titles = new String[] { "Point to remember", // NLS-1$
			"Revisit Later", // NLS-1$
			"Need more clarification", // NLS-1$
			"Need to study this topic", // NLS-1$
			"Ask on forums" // NLS-1$
	};
	JComboBox titleBox = UiFactory.createComboBox(titles);
	HtmlEditorPanel noteEditor;
	Note note = null;

	public NoteEditorPanel() {
		BorderLayout bl = new BorderLayout();
		bl.setVgap(5);
		bl.setHgap(5);
		this.setLayout(bl);
		noteEditor = new HtmlEditorPanel("Enter Note Below", true); // NLS-1
		noteEditor.setPreferredSize(new Dimension(400, 200));

		Box associationsBox = new Box(BoxLayout.X_AXIS);

		titleBox.setEditable(true);

		associationsBox.add(new JLabel("Title : ")); // NLS-1$
		associationsBox.add(titleBox);
		associationsBox.add(Box.createHorizontalStrut(5));

		Box box = new Box(BoxLayout.Y_AXIS);

		box.add(Box.createVerticalStrut(4));

		box.add(associationsBox);
		this.add(box, BorderLayout.NORTH);
		this.add(noteEditor, BorderLayout.CENTER);
	}

	@Override
	public void update(Observable o, Object arg) {
		// The observable must be an ActionRequest; requests of other kinds are ignored and leave
		// the current note in place.
		ActionRequest ar = (ActionRequest) o;
		if (ar.kind == NodeKind.USERNOTE) {
			note = (Note) ar.getPayload();
			titleBox.setSelectedItem(note.getTitle());
			noteEditor.setContent(null, note.getValue(), note.isHtml(), true);
		}
	}

	@Override
	public void refresh() {
		// Without a loaded note this does nothing, so update must come first.
		if (note != null) {
			// Reads the editor item so that a typed title outside the list is kept; concatenation
			// turns a null item into the text "null".
			note.setTitle("" + titleBox.getEditor().getItem());
			note.setHtml(noteEditor.isHtml());
			note.setValue(noteEditor.getContent());
			note.setLud(new Date());
		}
	}

	public static void demo(String[] args) {
		JFrame jf = new JFrame();
		jf.setTitle("asdf"); // NLS-1$
		jf.setSize(400, 400);
		NoteEditorPanel nep = new NoteEditorPanel();
		jf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		jf.setVisible(true);
		Note note = new Note("", "test title", null, null, "test value", false);
		ActionRequest ar = new ActionRequest();
		ar.setData(note, NodeKind.USERNOTE);
		nep.update(ar, null);
		System.out.println(note.getValue() + "  " + note.isHtml()); // NLS-1$
		// Edits are written back only when the dialog returns true.
		if (Dialogs.showDialog(jf, nep, null,
				"<html><body><b>Add/Edit Note</b></body></html>")) { // NLS-1$
			nep.refresh();
		}
		System.out.println(note.getValue() + "  " + note.isHtml()); // NLS-1$
	}
}
