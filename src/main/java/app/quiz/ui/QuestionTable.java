/*
 * Shows study questions in a grid with four Leitner box columns after a row-number column, and
 * lets the user open one in a Leitner study session. update receives the question list from an
 * observed ActionRequest and reads each question's box from the store's Leitner data. It sorts the
 * questions into boxLists, and the inner model renders those lists side by side. Double-click or
 * Enter builds a QuizAttempt over the chosen box and sends an EDIT event to the session. The
 * Navigable methods walk the box in the selected column, moving the cell selection as they go.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.Question;
import app.bank.TestSettings;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.BaseTable;
import app.ui.BaseTableModel;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.ViewEvent;
import study.storage.LeitnerData;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

/**
 * Table listing question ids by Leitner box in a study session.
 */

public class QuestionTable extends BaseTable implements Observer, ActionListener, Navigable {

  /**
   * Column 0 holds row numbers and columns 1 to 4 read boxLists[0] to boxLists[3], so column c
   * shows box c-1 throughout this class.
   */
  QuestionTableModel tableModel;

  public JMenuItem promoteItem;
  private Session session;
  private String[] headers;
  JPopupMenu popupMenu;

  @SuppressWarnings("unused") private static HashMap cache = new HashMap();

  BasePanel owner;
  BankManager bank;
  StudyDataStore dataStore;



  LeitnerData leitnerData = null;
  /**
   * There are five headers, one for the row number and one per box. columnWidths must keep the
   * same length, because applyColumnWidths indexes it by column.
   */
  String[] columnNames =  {
      "No.", QuestionPane.LEITNER_LABELS[0], QuestionPane.LEITNER_LABELS[1], QuestionPane.LEITNER_LABELS[2], QuestionPane.LEITNER_LABELS[3]};
  int[] columnWidths = {
      50, 100, 100, 100, 100};
  List questions = new ArrayList();
  /**
   * There is one list per Leitner box, indexed 0 to 3. Stored box numbers outside that range would
   * make update throw.
   */
  ArrayList[] boxLists = {
      new ArrayList(100), new ArrayList(100), new ArrayList(100), new ArrayList(100)};
  /**
   * Used as the box for questions that have no Leitner entry.
   */
  Integer zeroBox = new Integer(0);

  /**
   * Creates a new QuestionTable instance.
   * Initializes the popup, mouse/key listeners, and default UI wiring for view-style table behavior.
   */
  public QuestionTable(BasePanel owner, BankManager bank, StudyDataStore store) {
    this.bank = bank;
    this.dataStore = store;
    this.owner = owner;

    // headers must be set before the model is created, because getColumnName and getColumnCount
    // read it.
    headers = getHeaders();
    popupMenu = new JPopupMenu();
    promoteItem = new JMenuItem("Promote/Demote");
    popupMenu.add(promoteItem);
    promoteItem.setEnabled(false);
    promoteItem.addActionListener(this);

    // The model constructor reads the qid prefix through bank, so bank has to be assigned above
    // this line.
    tableModel = new QuestionTableModel();
    setModel(tableModel);
    setAutoCreateColumnsFromModel(true);
    setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Columns are auto-created from the model's five headers, which gives five widths to apply.
    applyColumnWidths();
    setCellSelectionEnabled(true);
    setBackground(Color.white);
    // Single selection, together with cell selection, means exactly one cell marks the current box
    // and position.
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          showPopup(e);
        }
      }

      public void mouseClicked(final MouseEvent event) {
        if (event.getClickCount() == 2) {
          // Only cells in a box column open anything, because editSelected ignores column 0.
          editSelected();
        }
      }

      public void showPopup(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        // The popup appears only over a real row. rowAtPoint returns -1 below the last row.
        int row = rowAtPoint(e.getPoint());
        if (row != -1) {
          popupMenu.show(QuestionTable.this, x, y);
        }
      }
    });
    addKeyListener(new KeyAdapter() {
      public void keyPressed(final KeyEvent event) { // before the table's Enter binding moves the selection
        int key = event.getKeyCode();
        if (key == KeyEvent.VK_ENTER) {
          // editQuestion rejects column 0 and no selection. The event is consumed even then.
          editQuestion(getSelectedRow(), getSelectedColumn());
          event.consume();
        }
      }
    });
  }

  private void applyColumnWidths() {
    int[] columnWidths = getColumnWidths();
    int columnCount = getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      TableColumn column = getColumnModel().getColumn(i);
      column.setPreferredWidth(columnWidths[i]);
    }
  }

  public String[] getHeaders() {
    return columnNames;
  }

  public int[] getColumnWidths() {
    return columnWidths;
  }

  public void editSelected() {
    int row = getSelectedRow();
    int col = getSelectedColumn();
    if (col > 0) {
      editQuestion(row, col);
    }
  }

  private void editQuestion(int row, int col) {
    if (row != -1 && col > 0) {
      try {
        // The grid is as tall as the longest box, so a cell below a shorter box makes get throw.
        // The catch absorbs that and nothing opens.
        Question question = (Question)boxLists[col - 1].get(row);
        if (question != null) {
          launchEditor(question, leitnerAttempt(boxLists[col - 1], row));
        }
      } catch (Exception e) {
      }
    }
  }

  /** the Leitner study session over the questions of one box, at the one opened: not saved as a test run */
  private QuizAttempt leitnerAttempt(List box, int row) {
    String[] qids = new String[box.size()];
    for (int i = 0; i < qids.length; i++) {
      // The attempt covers the whole box in grid order. Opening row 2 of a five-question box
      // starts at its third question.
      qids[i] = ((Question) box.get(i)).getQid();
    }
    TestSettings env = new TestSettings();
    env.setLeitner(true);
    QuizAttempt attempt = new QuizAttempt("Leitner Mode", env, null, qids);
    // The attempt receives the bank's full question map.
    attempt.allqmap = (HashMap) bank.getQuestions().getMap();
    attempt.setLeitner(true);
    attempt.setCurrentquestion(row);
    return attempt;
  }

  private void launchEditor(final Question question, final QuizAttempt attempt) {
    if (session != null) {
      // The event is handled on a new thread, so this method returns before the editor opens.
      // Without a session nothing happens.
      Thread t = new Thread() {
        public void run() {
          ViewEvent event = new ViewEvent(ViewEvent.EventType.EDIT, NodeKind.QUESTION, owner, attempt, null, question);
          getSession().handleEvent(event);
        }
      };
      t.start();
    }
  }

  /**
   * Updates the table model from an external notifier event.
   * @param ob Observable notifier that triggered the refresh.
   * @param arg Optional update argument from the notifier.
   */

  public void update(Observable ob, Object arg) {
    // data changed
    this.questions = (ArrayList) ( (ActionRequest) ob).getData();
    // The box map is reread on each update, so box changes show up at the next notification.
    leitnerData = dataStore.getLeitnerData();
    // Clearing first keeps a question from appearing twice after repeated updates.
    for (ArrayList aBoxList : this.boxLists) {
      aBoxList.clear();
    }
    HashMap questionIdHashMap = leitnerData.getQidleitnerboxmap();
    int qcount = 0;
    for (Iterator iter = questions.iterator(); iter.hasNext(); qcount++) {
      Question q = (Question) iter.next();
      Integer box = (Integer)questionIdHashMap.get(q.getQid());
      // questions without a box entry go to the first box
      if (box == null) {
        box = zeroBox;
      }
      boxLists[box.intValue()].add(q);
    }
    // The grid redraws with the row count taken from the longest box.
    tableModel.fireTableDataChanged();
  }

  /**
   * Handles the popup menu's action; the promote/demote item currently does nothing.
   * @param e Event object.
   */

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == promoteItem) {
    }
  }

  public Session getSession() {
    return session;
  }

  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Indicate whether a previous item exists.
   * @return Computed value.
   */

  public boolean hasPrevious() {
    int row = getSelectedRow();
    // Only row zero counts as having no previous item, so -1 (no selection) returns true.
    if (row == 0) {
      return false;
    }
    return true;
  }

  /**
   * Indicate whether a next item exists.
   * @return Computed value.
   */

  public boolean hasNext() {
    int col = getSelectedColumn();
    // Converts the column to a box index. Column 0 gives -1 and no selection gives -2, and both
    // return false.
    col--;
    if (col < 0) {
      return false;
    }
    int row = getSelectedRow();
    // For example, a box of three questions at row 2 gives 3 <= 3, so there is no next item.
    if (boxLists[col] == null || boxLists[col].size() <= row + 1) {
      return false;
    }
    return true;
  }

  public Object getPrevious() {
    int col = getSelectedColumn();
    int row = getSelectedRow();
    // Guards against the top row, the row-number column and rows beyond the box.
    if (row <= 0 || col < 1 || row > boxLists[col - 1].size()) {
      return null;
    }
    Object o = boxLists[col - 1].get(row - 1);
    if (o != null) {
      // The selection moves up one row within the same column, which keeps later calls relative to
      // the new position.
      getColumnModel().getSelectionModel().setSelectionInterval(col, col);
      getSelectionModel().setSelectionInterval(row - 1, row - 1);
      return o;
    }
    return null;
  }

  public Object getNext() {
    int col = getSelectedColumn();
    col--;
    if (col < 0) {
      return null;
    }
    int row = getSelectedRow();
    if (boxLists[col] == null || boxLists[col].size() <= row + 1) {
      return null;
    }
    Object o = boxLists[col].get(row + 1);
    if (o != null) {
      // col was decremented to a box index, so col + 1 reselects the same table column.
      getColumnModel().getSelectionModel().setSelectionInterval(col + 1, col + 1);
      getSelectionModel().setSelectionInterval(row + 1, row + 1);
      return o;
    }
    return null;
  }

  public Object get(int row) {
    int col = getSelectedColumn();
    if (col < 1) {
      return null;
    }
    // The row must lie inside the box of the selected column, not just inside the grid.
    if (row < 0 || row > boxLists[col - 1].size() - 1) {
      return null;
    }
    Object o = boxLists[col - 1].get(row);
    // Reading an item also selects its cell.
    getColumnModel().getSelectionModel().setSelectionInterval(col, col);
    getSelectionModel().setSelectionInterval(row, row);
    return o;
  }

  public int getIndex(Object question) {
    int col = getSelectedColumn();

    if (col < 1) {
      return -1;
    }

    int n = boxLists[col - 1].size();
    for (int i = 0; i < n; i++) {
      // Uses identity, so only the same Question instance matches and an equal copy does not.
      if (boxLists[col - 1].get(i) == question) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Return the number of available items.
   * @return Computed value.
   */

  public int getCount() {
    int col = getSelectedColumn();
    if (col < 1) {
      // -1 means no box column is selected, as distinct from an empty box, which gives 0.
      return -1;
    }
    return boxLists[col - 1].size();
  }

  public Object getCurrentObject() {
    int row = getSelectedRow();
    int col = getSelectedColumn();
    // With no usable selection, the first box's top cell becomes selected and is then read.
    if (row < 0 || col < 1) {
      row = 0;
      col = 1;
      getColumnModel().getSelectionModel().setSelectionInterval(col, col);
      getSelectionModel().setSelectionInterval(row, row);
    }
    // An empty box, or a row below the box's end, gives null.
    return row < boxLists[col - 1].size() ? boxLists[col - 1].get(row) : null;
  }

  public int getCurrentIndex() {
    int row = getSelectedRow();
    int col = getSelectedColumn();
    // Row and column default independently, and the resulting cell is always reselected before the
    // row is returned.
    if (col < 1) {
      col = 1;
    }
    if (row == -1) {
      row = 0;
    }
    getColumnModel().getSelectionModel().setSelectionInterval(col, col);
    getSelectionModel().setSelectionInterval(row, row);
    return row;
  }

  private class QuestionTableModel extends BaseTableModel {
    ActionRequest source;
    String qidPrefix = "";

    public QuestionTableModel() {
      // The prefix comes from the bank's metadata once, when the model is created.
      qidPrefix = ((AppConfig) QuestionTable.this.bank.getBankMetaData().getValue()).getQidPrefix();
    }

    public String getColumnName(int col) {
      return headers[col];
    }

    /**
     * Return the number of rows.
     * @return Computed value.
     */

    public int getRowCount() {
      // For example, box sizes 3, 7, 0 and 2 give 7 rows, and the shorter boxes show blank cells
      // further down.
      return Math.max(Math.max(boxLists[0].size(), boxLists[1].size()),
                      Math.max(boxLists[2].size(), boxLists[3].size()));
    }

    /**
     * Return the number of columns.
     * @return Computed value.
     */

    public int getColumnCount() {
      return headers.length;
    }

    /**
     * Return the value at the requested row and column.
     * @param row Row index.
     * @param col Column index.
     * @return Computed value.
     */

    public Object getValueAt(int row, int col) {
      if (col == 0) {
        // Row numbers are 1-based for display.
        return "" + (row + 1);
      }
      ArrayList box = boxLists[col - 1];
      if (row >= box.size()) {
        return "";
      }
      String qid = ((Question) box.get(row)).getQid();
      // drop the bank's qid prefix and the character following it
      if (qid.startsWith(qidPrefix)) {
        qid = qid.substring(qidPrefix.length() + 1);
      }
      return qid;
    }
  }

  public class ColumnListener implements TableColumnModelListener {

    JTable table;

    public ColumnListener(JTable t) {
      table = t;
    }

    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }
  }
}
