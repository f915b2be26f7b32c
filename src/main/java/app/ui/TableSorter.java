package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a table model sorted by the column whose header the user clicks
 * (a second click reverses the order), and maps rows between the view and the model.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
	protected TableModel model;
	private Integer[] viewToModel;
	private int[] modelToView;
	private int sortColumn = -1;
	private boolean ascending = true;
	private JTable table;
	private JTableHeader header;

	private final MouseAdapter headerListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			int column = header.columnAtPoint(e.getPoint());
			if (column >= 0) {
				column = header.getColumnModel().getColumn(column).getModelIndex();
				sortBy(column, column != sortColumn || !ascending);
			}
		}
	};

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
	}

	public void setTableHeader(JTableHeader tableHeader) {
		if (header != null) {
			header.removeMouseListener(headerListener);
		}
		header = tableHeader;
		if (header != null) {
			header.addMouseListener(headerListener);
		}
	}

	/** The table whose selected row is kept when the rows are sorted again. */
	public void setTable(JTable table) {
		this.table = table;
	}

	public void sortBy(int column, boolean ascending) {
		int selected = table == null || table.getSelectedRow() < 0 ? -1 : toModelIndex(table.getSelectedRow());
		sortColumn = column;
		this.ascending = ascending;
		sort();
		fireTableDataChanged();
		if (selected >= 0) {
			table.setRowSelectionInterval(toViewIndex(selected), toViewIndex(selected));
		}
	}

	private void sort() {
		int n = model.getRowCount();
		viewToModel = new Integer[n];
		modelToView = new int[n];
		for (int i = 0; i < n; i++) {
			viewToModel[i] = i;
		}
		if (sortColumn >= 0 && sortColumn < model.getColumnCount()) {
			Comparator<Integer> byValue = new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return compareValues(model.getValueAt(a, sortColumn), model.getValueAt(b, sortColumn));
				}
			};
			Arrays.sort(viewToModel, ascending ? byValue : byValue.reversed());
		}
		for (int i = 0; i < n; i++) {
			modelToView[viewToModel[i]] = i;
		}
	}

	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/** the model row shown at the given view row */
	public int toModelIndex(int viewRow) {
		if (viewToModel == null || viewToModel.length != model.getRowCount()) {
			sort();
		}
		return viewToModel[viewRow];
	}

	/** the view row that shows the given model row */
	public int toViewIndex(int modelRow) {
		if (modelToView == null || modelToView.length != model.getRowCount()) {
			sort();
		}
		return modelToView[modelRow];
	}

	public void tableChanged(TableModelEvent e) {
		sort();
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(toModelIndex(row), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(toModelIndex(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, toModelIndex(row), column);
	}
}
