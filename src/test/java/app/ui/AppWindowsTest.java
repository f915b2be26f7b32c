package app.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class AppWindowsTest {

	private static void clickFirstColumn(JTableHeader header) {
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 5, 1, false));
	}

	@Test
	public void headerClickSortsAndRowsMapBothWays() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "b", 2 }, { "a", 3 }, { "c", 1 } },
				new Object[] { "Name", "Count" });
		AppWindows sorter = new AppWindows(model);
		BaseTable table = new BaseTable(sorter);
		sorter.setTable(table);
		sorter.setTableHeader(table.getTableHeader());

		clickFirstColumn(table.getTableHeader());
		assertEquals("a", sorter.getValueAt(0, 0));
		assertEquals(1, sorter.modelIndex(0));
		assertEquals(0, sorter.viewIndex(1));
		assertEquals(1, sorter.viewIndex(0));

		table.setRowSelectionInterval(1, 1); // "b"
		clickFirstColumn(table.getTableHeader());
		assertEquals("c", sorter.getValueAt(0, 0));
		assertEquals(2, sorter.modelIndex(0));
		assertEquals("b", table.getValueAt(table.getSelectedRow(), 0));
	}
}
