package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.InputStream;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bank.BankManager;
import app.bank.ImageInfo;
import app.bank.StudyReference;

public class WidgetsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void clickFirstColumn(JTableHeader header) {
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 5, 1, false));
	}

	@Test
	public void headerClickSortsAndRowsMapBothWays() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "b", 2 }, { "a", 3 }, { "c", 1 } },
				new Object[] { "Name", "Count" });
		TableSorter sorter = new TableSorter(model);
		BaseTable table = new BaseTable(sorter);
		sorter.setTable(table);
		sorter.setTableHeader(table.getTableHeader());

		clickFirstColumn(table.getTableHeader());
		assertEquals("a", sorter.getValueAt(0, 0));
		assertEquals(1, sorter.toModelIndex(0));
		assertEquals(0, sorter.toViewIndex(1));
		assertEquals(1, sorter.toViewIndex(0));

		table.setRowSelectionInterval(1, 1); // "b"
		clickFirstColumn(table.getTableHeader());
		assertEquals("c", sorter.getValueAt(0, 0));
		assertEquals(2, sorter.toModelIndex(0));
		assertEquals("b", table.getValueAt(table.getSelectedRow(), 0));
	}

	@Test
	public void noteEditorShowsExpansionsAndKeepsViewModeWhenMadeEditableAgain() throws Exception {
		BankManager bank = new BankManager(new File(tmp.getRoot(), "b.ets").getPath(), true, null, 1, 0);
		StudyReference ref = bank.createNewStudyReference("Spec");
		ref.setType("html");
		ref.setData("<span id=\"k\">the expanded text</span><span id=\"close_k\"/>".getBytes());
		bank.addNewStudyReference(ref);
		HtmlEditorPanel panel = new HtmlEditorPanel("Note", true);
		panel.setContentWithHandler(null, "see <a href=\"sref:" + ref.getId() + "_k\">spec</a>", true, false, bank);
		assertTrue(panel.editorPane.getText(), panel.editorPane.getText().contains("the expanded text"));

		String stored = "a <b>stored</b> note";
		panel.setContent(null, stored, true, false);
		panel.setEditable(false);
		panel.setEditable(true);
		assertFalse(panel.editorPane.isEditable());
		assertEquals(stored, panel.getContent());
	}

	@Test
	public void imagesAreLoadedBeforeUseAndShownOutsideAContainer() throws Exception {
		Image img = UiFactory.loadImageSync("AboutETS.png");
		assertNotEquals(0, Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & ImageObserver.ALLBITS);

		ImageInfo exhibit = new ImageInfo();
		exhibit.setName("Exhibit 1");
		try (InputStream in = UiFactory.class.getResourceAsStream("AboutETS.png")) {
			exhibit.setData(in.readAllBytes());
		}
		ImagePreviewPanel preview = new ImagePreviewPanel();
		preview.setExhibits(new ImageInfo[] { exhibit }, true);
		assertEquals(16, preview.getPreferredSize().width);
	}
}
