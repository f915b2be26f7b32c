/*
 * Shows the questions of a question bank in a sortable Swing table whose columns the user picks,
 * with the chosen columns and their widths kept in one preference value as comma-separated
 * "name:width" entries. The question list arrives through update when an observed ActionRequest
 * changes. The inner model then works out each cell from its column header, taking sections and
 * toughness from the bank and notes and Leitner data from the study store. Opening a question
 * (double-click, Enter or the row menu) and the Navigable stepping methods all map view rows to
 * model rows through the TableSorter, and the stepping methods also move the selection to the row
 * they return.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.Question;
import app.bank.Section;
import app.bank.ToughnessLevel;
import app.security.App;
import app.ui.ActionRequest;
import app.ui.TableSorter;
import app.ui.BasePanel;
import app.ui.BaseTable;
import app.ui.BaseTableModel;
import app.ui.DialogHelper;
import app.ui.ListSelectorPanel;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.UiFactory;
import app.ui.ViewEvent;
import study.storage.LeitnerData;
import study.storage.Note;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumnModel;

/** A table consisting of Question objects */
public class QuestionPane extends BaseTable implements Observer, ActionListener, Navigable {	

	/**
	 * Wraps tableModel; since sorting reorders rows, every view row index must pass through
	 * toModelIndex before it indexes questions.
	 */
	final TableSorter sorter;
	final QuestionTableModel tableModel;

	final JPopupMenu columnMenu;

	public final JMenuItem customizeItem;

	public final JMenuItem removeItem;
	public final JMenuItem openItem;
	final ListSelectorPanel columnList;

	private volatile Session controller;

	final BankManager bank;
	final StudyDataStore noteStore;
	/**
	 * Maps toughness ids to ToughnessLevel objects, read once from the bank, so a question's
	 * toughness value can be shown by name.
	 */
	final HashMap toughnessById;

    /**
     * Refreshed in update from the note store; the Missed Count and Leitner Status columns read
     * it.
     */
    volatile LeitnerData leitnerData = null;

	/** Current questions present in the table model. */
	public List questions = new ArrayList();	

	/**
	 * Header texts of the visible columns, in display order; the model's column count and cell
	 * lookup both index into it, so it is only replaced together with a structure change.
	 */
	volatile private String[] columnNames;
	
	volatile JPopupMenu rowMenu;

	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yy HH:ss");

	private static final HashMap columnMethods = new HashMap();

	// Labels for leitner data
	static final String[] LEITNER_LABELS = {"Unlearned", "Level 1", "Level 2", "Learned"};

	BasePanel owner;
	
	/**
	 * Order matters here: columnNames is loaded before the model is built because the model reads
	 * it for its column count, and the model is installed before applyColumnWidths, which walks
	 * the columns created from it.
	 */
	public QuestionPane(BasePanel owner, BankManager bank, StudyDataStore noteStore) {
		super();
		this.bank = bank;
		this.noteStore = noteStore;
		toughnessById = (HashMap)bank.getToughnessLevels().getValue();
		this.owner = owner;

		columnNames = loadColumnNames();
		// The chooser offers all eight known columns, with the section and toughness headers taken
		// from the bank's own labels; the saved ones start selected.
		columnList = new ListSelectorPanel(java.util.Arrays.asList((bank.getSectionLabel() + ","
				+ bank.getToughnessLabel() + ",Type,Problem Statement,My Note,Leitner Status,Missed Count,ID").split(",")));
		columnList.selectItems(columnNames);

		columnMenu = new JPopupMenu();
		customizeItem = new JMenuItem("Customize Columns");
		columnMenu.add(customizeItem);
		customizeItem.addActionListener(this);

		rowMenu = new JPopupMenu();
		removeItem = new JMenuItem("Remove");
		openItem = new JMenuItem("Open");
		rowMenu.add(openItem);
		rowMenu.add(removeItem);
		openItem.setEnabled(false);
		removeItem.setEnabled(false);

		removeItem.addActionListener(this);
		openItem.addActionListener(this);

		tableModel = new QuestionTableModel();
		sorter = new TableSorter(tableModel);
		setModel(sorter);
		// Lets fireTableStructureChanged rebuild the table columns from the current columnNames.
		setAutoCreateColumnsFromModel(true);
		// With auto-resize off, the stored per-column widths are kept instead of being stretched
		// to fit.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		applyColumnWidths();
		
		sorter.setTableHeader(getTableHeader());
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// The popup trigger comes on press on some platforms and on release on others, so
				// both events run the same check.
				mouseReleased(e);
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					columnMenu.show(getTableHeader(), e.getX(), e.getY());
			}
		});
		setBackground(Color.white);

		addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e){
				if (e.isPopupTrigger())
					handlePopup(e);
			}
			public void mouseReleased(MouseEvent e){
				if (e.isPopupTrigger())
					handlePopup(e);
			}
			
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					openSelectedRow();
				}
			}
			
			public void handlePopup(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// The row under the pointer is only tested, not selected, so the menu then acts on
				// the current selection.
				int row = rowAtPoint(e.getPoint());
				
				if (row != -1) {
					rowMenu.show(QuestionPane.this, x, y);
				}
			}
		}
		);

		this.addKeyListener(
				new KeyAdapter() {
					
					public void keyPressed(KeyEvent e) { // before the table's Enter binding moves the selection
						int c = e.getKeyCode();
						
						if (c == KeyEvent.VK_ENTER) {
							// With no row selected getSelectedRow gives -1 and openRow returns at
							// once.
							openRow(getSelectedRow());						
							e.consume();
						}
					}
				}
		);				
	}


	public class ColumnListener implements TableColumnModelListener {

		JTable table;

		public ColumnListener(JTable table) {
			this.table = table;
		}

		public void columnAdded(TableColumnModelEvent tableColumnModelEvent) {}
		public void columnRemoved(TableColumnModelEvent tableColumnModelEvent) {}
		public void columnMoved(TableColumnModelEvent tableColumnModelEvent) {}
		public void columnMarginChanged(ChangeEvent changeEvent) {}
		public void columnSelectionChanged(ListSelectionEvent listSelectionEvent) {}
	}
	
	/**
	 * Saves each current column as "header:width" plus a comma, for example "Type:80,ID:100,"; on
	 * reading, String.split drops the trailing empty entry.
	 */
	public void saveColumnLayout() {
		String[] columnNames = new String[getColumnCount()];
		StringBuffer strBuffer = new StringBuffer();
		int i = 0;
		
		TableColumnModel cm = getColumnModel();
		for (int j = 0; j < columnNames.length; j++) {
			columnNames[j] = cm.getColumn(j).getHeaderValue() + ":" + cm.getColumn(j).getWidth();
		}
		
		for (String code : columnNames) {
			strBuffer.append(code + ",");
		}
		
		App.settings.preferences.put("r_qtable_cn", strBuffer.toString());	
	}

	/** Applies the column widths stored in the config file */
	private void applyColumnWidths() {
		// Widths come from the same preference value as columnNames, so the array lines up with
		// the columns by position.
		int[] columnWidths = loadColumnWidths();

		int columnCount = getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
		}
	}

	/** Populate the column names from the config file */
	public String[] loadColumnNames() {
		// With no saved value, all eight columns are shown, with no widths.
		String s = App.settings.preferences.get("r_qtable_cn", bank.getSectionLabel() + ","
				+ bank.getToughnessLabel() + ",Type,Problem Statement,My Note,Leitner Status,Missed Count,ID");
		String[] columnNames = s.split(",");
		
		for (int i = 0; i < columnNames.length; i++) {
			// Entries without a colon, as written by the column chooser, are kept whole; "Type:80"
			// becomes "Type".
			int indexOfColon = columnNames[i].indexOf(':');
			if (indexOfColon > 0)
				columnNames[i] = columnNames[i].substring(0, indexOfColon);
		}

		return columnNames;
	}


	public int[] loadColumnWidths() {
		String s = App.settings.preferences.get("r_qtable_cn", bank.getSectionLabel() + ","
				+ bank.getToughnessLabel() + ",Type,Problem Statement,My Note,Leitner Status,Missed Count,ID");

		String[] columnNames = s.split(",");
		int[] width = new int[columnNames.length];

		for (int i = 0; i < columnNames.length; i++) {
			// Width 100 is used when an entry has no width or its width does not parse; the caught
			// exception keeps one bad entry, such as "Type:abc", from stopping the rest.
			width[i] = 100;
			
			try {
				int j = columnNames[i].indexOf(':');
				
				if (j > 0)
					width[i] = Integer.parseInt(columnNames[i].substring(j + 1));
			} catch (Exception ex) {
				
			}
		}
		return width;
	}


	/** Opens the question in the selected row. */
	public void openSelectedRow() {
		openRow(getSelectedRow());
	}

	private void openRow(int row) {
		Question temp;
		int r;

		if (row == -1) return;

		// Converts the sorted view row to the question's position in the unsorted list.
		r = sorter.toModelIndex(row);
		temp = (Question)questions.get(r);
		if (temp != null) {
			openQuestion(temp);
		}
	}
	
	private void openQuestion(final Question temp) {
		if (controller != null) {
			// The edit event is handled on a new thread so the event thread returns at once; it
			// carries the owner panel and the question.
			new Thread() {
				public void run() {
					ViewEvent ea = new ViewEvent(ViewEvent.EventType.EDIT, NodeKind.QUESTION, owner, null, null, temp);
					
					
					getController().handleEvent(ea);
				}
			}.start();
		}
	}


	/** Implements the  Observer interface. When the question list changes,
		this table gets updated */
	public void update(Observable obs, Object obj) {
		int[] sel;

		ActionRequest ea = (ActionRequest)obs;
		// The whole list is replaced, and the observed value must be an ArrayList for this cast to
		// succeed.
		questions = (ArrayList)ea.getValue();
		leitnerData = noteStore.getLeitnerData();

		// The selection is read before fireTableDataChanged clears it; only the first selected row
		// is restored, and only if it still exists. With rows 3 and 5 selected and a new list of 4
		// rows, row 3 is selected again.
		sel = getSelectedRows();
		tableModel.fireTableDataChanged();

		if (sel != null && sel.length > 0) {					
			if (sel[0] < tableModel.getRowCount())					
				getSelectionModel().setSelectionInterval(sel[0], sel[0]);
		}
	}

	private class QuestionTableModel extends BaseTableModel {	
		
		ActionRequest questionSource;
		String qidPrefix = "";

		public QuestionTableModel() {
			super();		
			
			// The id prefix comes from the bank metadata and is used to shorten the ID column.
			qidPrefix = ((AppConfig)bank.getBankMetaData().getValue()).getQidPrefix();
		}


		public String getColumnName(int column) {
			return columnNames[column];
		}

		public int getRowCount() {
			if (questions == null) return 0;

			return questions.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		/**
		 * Cells are chosen by comparing the column's header text, so a header matching none of the
		 * branches below shows "Unknown(row, col)".
		 */
		public Object getValueAt(int row, int col) {
			Question thisQuestion = (Question)questions.get(row);
			String colName = columnNames[col];
			Method method = (Method)columnMethods.get(colName);
			String unknown = "Unknown(" + row + ", " + col + ")";
			ArrayList sections;

			// The section column is matched by the bank's label, by "section" in any case, or by
			// any header containing "objective"; only the first section's name is shown, and
			// "Miscellaneous" is shown when there is none.
			if (colName.equals(bank.getSectionLabel())
					|| colName.equalsIgnoreCase("section")
					|| colName.toLowerCase().contains("objective")) {
				sections=bank.getSectionsForQuestion(thisQuestion);
				if(sections!=null && sections.size()!=0)
					return((Section)sections.get(0)).getName();
				else
					return "Miscellaneous";				
			} else if (colName.equals(bank.getToughnessLabel())) {
				ToughnessLevel lvl = (ToughnessLevel) toughnessById.get(thisQuestion.getToughness());
				// A toughness id missing from the map shows as "Unspecified".
				return lvl == null ? "Unspecified" : lvl.getName();
			} else if (colName.equals("Type")) {
				return thisQuestion.getType();
			} else if (colName.equals("Problem Statement")) {
				return thisQuestion.getProblemstatement();
			} else if (colName.equals("My Note")) {					
				Note note = noteStore.getNote(thisQuestion.getQid());
				// A note is shown as "title : value"; questions without a note get an empty cell.
				return note == null ? "" : note.getTitle() + " : " + note.getValue();
			} else if (colName.equals("ID")) {
				String qidStr = thisQuestion.getQid();
								
				// When the id starts with the prefix, the prefix and one more character are
				// removed: prefix "Q" and id "Q-12" show "12".
				if (qidStr.startsWith(qidPrefix))				
					qidStr = qidStr.substring(qidPrefix.length() + 1);

				return qidStr;
			} else if (colName.equals("Missed Count")) {
				Integer count = leitnerData.getMissedCount(thisQuestion.getQid());
				// An empty string rather than zero is shown when no missed count is stored.
				return count == null ? "" :  count;
			} else if (colName.equals("Leitner Status")) {
				Integer status = leitnerData.getLeitnerBox(thisQuestion.getQid());
				// With no stored box the label is "Unlearned"; otherwise the box number indexes
				// LEITNER_LABELS, so box 2 shows "Level 2".
				return status == null ? LEITNER_LABELS[0] : LEITNER_LABELS[status.intValue()];
			}

			return unknown;

		}
	}

	
	/**
	 * Opens a test window holding the table; the button fires a structure change so the columns
	 * are rebuilt from columnNames.
	 */
	public static void main(String[] args) throws Exception {
		new BankManager("c:\\temp\\scmad.ets", false, null, 2,0);
		final App app = null;
		App.settings = AppPreferences2.getInstance();
		
		JFrame jf = new JFrame();
		jf.setTitle("asdf asdf");
		jf.setSize(400, 400);
		final QuestionPane pane = new QuestionPane(null, null, null);
		jf.getContentPane().add(UiFactory.createScrollPane(pane), BorderLayout.CENTER);
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JButton button = new JButton("asdf");
		jf.add(button, BorderLayout.SOUTH);

		button.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						pane.tableModel.fireTableStructureChanged();
					}
				}
		);

		jf.setVisible(true);
	}

	public Session getController() {
		return controller;
	}


	public void setController(Session controller) {
		this.controller = controller;
	}


	/** Implements Navigable */
	public boolean hasPrevious() {
		// This returns false only on the first view row, and true when nothing is selected.
		if (getSelectedRow() == 0)
			return false;
		else
			return true;
	}

	public boolean hasNext() {
		if (getSelectedRow() == getRowCount() - 1)
			return false;
		else
			return true;
	}

	public Object getPrevious() {
		int sel = getSelectedRow();
		int row;
		Question temp;


		// A value below 1 covers both an empty selection and the first row.
		if (sel < 1) return null;

		row = sorter.toModelIndex(sel - 1);
		temp = (Question)questions.get(row);
		if (temp != null) {
			// The selection moves to the returned row, so the next call steps on from there.
			getSelectionModel().setSelectionInterval(sel - 1, sel - 1);
			return temp;
		}
		return null;

	}

	public Object getNext() {
		int sel = getSelectedRow();
		int row;
		Question temp;


		// With nothing selected, sel is -1 and the step lands on row 0.
		if (sel == getRowCount() - 1) return null;

		row = sorter.toModelIndex(sel + 1);
		temp = (Question)questions.get(row);
		if (temp != null) {
			getSelectionModel().setSelectionInterval(sel + 1, sel + 1);
			return temp;
		}
		return null;
	}

	public Object get(int i) {
		Question temp;
		int row;

		// The bounds are checked in view rows, before mapping to the model.
		if (i < 0 || i > getRowCount() - 1) return null;

		row = sorter.toModelIndex(i);
		temp = (Question)questions.get(row);
		getSelectionModel().setSelectionInterval(i, i);
		return temp;
	}

	/**
	 * Matches by identity (==), not equals, and returns the view index so that it agrees with get.
	 */
	public int getIndex(Object obj) {
		int len = questions.size();

		for (int i = 0; i < len; i++) {
			if (questions.get(i) == obj)
				return sorter.toViewIndex(i);
		}
		return -1;
	}

	/**
	 * Counts model rows, which equal the view rows because the sorter does not filter here.
	 */
	public int getCount() {
		return questions.size();
	}

	public Object getCurrentObject() {
		int sel = getSelectedRow();
		int row;

		// With no selection, the first row is selected and used.
		if (sel == -1) {
			sel = 0;
			getSelectionModel().setSelectionInterval(0, 0);
		}

		row = sorter.toModelIndex(sel);
		return questions.get(row);
	}

	/**
	 * Like getCurrentObject, this selects row 0 when nothing is selected, but it returns the view
	 * index rather than the question.
	 */
	public int getCurrentIndex() {
		int sel = getSelectedRow();

		if (sel == -1) {
			sel = 0;
			getSelectionModel().setSelectionInterval(0, 0);
		}

		return sel;
	}


	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == customizeItem) {
			boolean ret = DialogHelper.showTitledDialog(QuestionPane.this, columnList, "Column Chooser", null, null);

			// The columns change only when the dialog returns true.
			if (ret)
				new Thread() {
               			public void run() {

					List items = columnList.getSelectedItems();

					String[] itemCodes = new String[items.size()];
					int i = 0;
					StringBuffer strBuffer = new StringBuffer();

					for (Object item:items) {
						// Chooser items are saved without widths, so each of them gets width 100
						// the next time widths are loaded.
						itemCodes[i++] = (String)item;
						strBuffer.append(item + ",");
					}

					App.settings.preferences.put("r_qtable_cn", strBuffer.toString());

					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								columnNames = itemCodes; // on the event thread, with the structure change
								tableModel.fireTableStructureChanged();          			    			    		
							}
							}
					);
               			}
				}
				.start();
		} else if (e.getSource() == openItem) {
			openSelectedRow();
		} else if (e.getSource() == removeItem) {

		}
	}

}
