package app.ui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class BaseTable extends JTable {
	public BaseTable() {
	}

	public BaseTable(TableModel model) {
		super(model);
	}
}
