/*
 * Edits a test-criteria object through a Swing form built from stacked panels: a header, a
 * validation summary, toughness-level check boxes, a selection-type radio group, a per-section
 * range table and a comments box. A criteria arrives through update as an ActionRequest of kind
 * TESTCRITERIA. The panel keeps that object as the original and edits only a clone, held in the
 * shared criteria field. Every inner panel reads and writes that field and then calls
 * refreshPanels to redraw all of them. Save copies the clone and the comment text back into the
 * original, and setBank reloads the bank's maps and rebuilds check boxes and table headers through
 * update(null, null).
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.bank.ProgressListener;
import app.bank.Section;
import app.bank.TestArchive;
import app.bank.TestSpec;
import app.bank.ToughnessLevel;
import app.ui.ActionRequest;
import app.ui.TableSorter;
import app.ui.BasePanel;
import app.ui.BaseTableModel;
import app.ui.DialogHelper;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.UiFactory;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumnModel;

public class TestCriteriaPanel extends BasePanel implements ActionListener, Navigable {
  JTable table;
  JButton cancelButton;
  JButton helpButton;
  TableSorter sorter;
  JButton saveButton;
  JButton resetButton;
  JButton viewQuestionsButton;
  /**
   * The comment text lives only in this editor until save copies it into the working criteria;
   * reset and a newly delivered criteria overwrite it.
   */
  JEditorPane commentsArea = UiFactory.createHtmlEditorPane();
  /**
   * The bank's toughness levels, keyed by level id; refreshCheckBoxes walks these keys in
   * ascending order to build one check box each.
   */
  HashMap toughnessLevels;
  HashMap questions;
  /**
   * Question counts keyed by the string "sectionId_levelId", read by the Available Questions
   * column; for section 3 and level 2 the key is "3_2".
   */
  HashMap infoMatrix;
  /**
   * Bank sections sorted by id plus the shared none section, one table row each; rebuilt by
   * setBank.
   */
  Section[] sections;
  BankManager bank;
  /**
   * Shared by every instance; each constructor sets its id to -1, so it has a fixed place in the
   * id ordering of sections.
   */
  private static Section noneSection = new Section("None");
  /**
   * These inner panels are created by field initializers, before the constructor body assigns
   * bank, which is why their titles and tooltips fall back to fixed labels when bank is null.
   */
  HeaderPanel headerPanel = new HeaderPanel();
  ToughnessPanel toughnessPanel = new ToughnessPanel();
  TypePanel typePanel = new TypePanel();
  TablePanel tablePanel = new TablePanel();
  SummaryPanel summaryPanel = new SummaryPanel();
  QuestionPane questionList;
  JPanel scrollContainer;
  private Font font;
  private Color borderColor = Color.black;
  /**
   * Working copy edited by all inner panels; cloned from originalCriteria when a criteria is
   * delivered.
   */
  private TestSpec criteria;
  /**
   * The criteria as delivered; only save changes it.
   */
  private TestSpec originalCriteria;

  public TestCriteriaPanel(BankManager bank, StudyDataStore store, Session session) {
    noneSection.setId(-1);
    saveButton = UiFactory.createLinkButton("Save");
    saveButton.setToolTipText("Saves the Test Criteria.");
    resetButton = UiFactory.createLinkButton("Reset");
    resetButton.setToolTipText("Reverts back to the original values.");
    viewQuestionsButton = UiFactory.createLinkButton("View Questions");
    viewQuestionsButton.setToolTipText("Shows the question ids for this test criteria.");
    saveButton.addActionListener(this);
    resetButton.addActionListener(this);
    viewQuestionsButton.addActionListener(this);
    saveButton.setEnabled(false); // until a criteria is delivered
    resetButton.setEnabled(false);
    // Layout must come before setBank: setBank runs update(null, null), whose check box rebuild
    // calls getParent().validate() on the toughness panel and so needs that panel already added
    // here.
    layoutComponents();
    setBank(bank);
    questionList = new QuestionPane(this, bank, store);
    questionList.setController(session);
    // questionList is wrapped once in its own scroll container, so viewQuestions can show the same
    // component in a dialog each time.
    scrollContainer = new JPanel();
    scrollContainer.setLayout(new BorderLayout());
    scrollContainer.add(new JScrollPane(questionList));
    setPreferredSize(new Dimension(670, 540));
  }

  /**
   * Replaces the bank and everything derived from it, then forces a full reload. The three maps
   * are taken by cast to HashMap, so the bank's map holders must return HashMap instances.
   */
  public void setBank(BankManager bank) {
    this.bank = bank;
    toughnessLevels = ((HashMap)bank.getToughnessLevels().getMap());
    infoMatrix = ((HashMap)bank.getInfomatrix().getMap());
    questions = ((HashMap)bank.getQuestions().getMap());
    // Orders sections by id; since a TreeSet treats comparator ties as equal, two sections with
    // the same id yield a single row.
    TreeSet sset = new TreeSet(new Comparator() {
        public int compare(Object s1, Object s2) {
          return ((Section)s1).getId() - ((Section)s2).getId();
        }
      });
    sset.addAll(((HashMap)bank.getSections().getMap()).values());
    sset.add(noneSection);
    sections = (Section[])sset.toArray(new Section[sset.size()]);
    // A null observable selects the reload branch of update, which rebuilds check boxes from the
    // new levels and relabels the table headers.
    update(null, null);
  }

  /**
   * Stacks the parts in one GridBagLayout column, rows 0 to 6: header, summary, toughness, type,
   * table, comments, buttons. Only the table row has vertical weight, so extra height goes to it.
   */
  private void layoutComponents() {
    commentsArea.setPreferredSize(new Dimension(200, 100));
    font = getFont();
    setOpaque(true);
    setBackground(Color.white);
    setLayout(new GridBagLayout());
    Insets inset = new Insets(5, 5, 5, 5);
    GridBagConstraints gbc = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.HORIZONTAL);
    gbc.insets = inset;
    add(headerPanel, gbc);
    gbc = UiFactory.gridConstraintsCopy(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.HORIZONTAL);
    gbc.insets = inset;
    add(summaryPanel, gbc);
    gbc = UiFactory.gridConstraintsCopy(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.HORIZONTAL);
    gbc.insets = inset;
    add(toughnessPanel, gbc);
    gbc = UiFactory.gridConstraintsCopy(0, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.HORIZONTAL);
    gbc.insets = inset;
    add(typePanel, gbc);
    gbc = UiFactory.gridConstraintsCopy(0, 4, 1, 1, 1.0D, 1.0D, GridBagConstraints.BOTH);
    gbc.insets = inset;
    add(tablePanel, gbc);
    JScrollPane areaScrollPane = new JScrollPane(commentsArea);
    areaScrollPane.setToolTipText("Add comments for this Test Criteria.");
    commentsArea.setToolTipText("Add comments for this Test Criteria.");
    areaScrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(borderColor), "Comments"));
    areaScrollPane.setBackground(Color.white);
    gbc = UiFactory.gridConstraintsCopy(0, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.BOTH);
    gbc.insets = inset;
    areaScrollPane.setPreferredSize(new Dimension(100, 140));
    add(areaScrollPane, gbc);
    Box bbox = new Box(BoxLayout.X_AXIS);
    bbox.add(Box.createHorizontalGlue());
    bbox.add(saveButton);
    bbox.add(resetButton);
    bbox.add(viewQuestionsButton);
    bbox.add(Box.createHorizontalGlue());
    gbc = UiFactory.gridConstraintsCopy(0, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.NONE);
    gbc.insets = new Insets(0, 0, 3, 0);
    add(bbox, gbc);
  }

  /**
   * Writes only when the delivered criteria is deletable: the comment text is pulled into the
   * working copy first, then copyFrom takes the whole working copy into the original.
   */
  public void save() {
    if (originalCriteria.isDeletable()) {
      criteria.setComments(commentsArea.getText());
      originalCriteria.copyFrom(criteria);
    }
  }

  /**
   * Discards unsaved edits by copying the original back over the working copy. It then reloads the
   * comments text, which stays outside the criteria until save, and redraws every panel.
   */
  public void reset() {
    criteria.copyFrom(originalCriteria);
    commentsArea.setText(criteria.getComments());
    refreshPanels();
  }

  public void viewQuestions() {
    // The bank is asked with the working copy, so the list reflects unsaved edits; the returned
    // request is passed to the question list as its observable.
    ActionRequest noq = bank.getQuestions(criteria);
    questionList.update(noq, null);
    DialogHelper.showTitledDialog(this, scrollContainer, "Questions List", null, null);
  }

  public void actionPerformed(ActionEvent evt) {
    // Routes the three link buttons by source identity; any other source is ignored.
    if (evt.getSource() == saveButton)
      save();
    else if (evt.getSource() == resetButton)
      reset();
    else if (evt.getSource() == viewQuestionsButton)
      viewQuestions();
  }

  /**
   * Redraws all panels from the working copy without rebuilding check boxes or table columns;
   * every edit handler calls this after changing criteria.
   */
  public void refreshPanels() {
    headerPanel.updateHeader();
    summaryPanel.updateSummary();
    toughnessPanel.refreshCheckBoxes(false);
    typePanel.updateButtons();
    tablePanel.refresh(false);
  }

  /**
   * A null observable means the bank changed and triggers the structural reload; any kind other
   * than TESTCRITERIA is ignored.
   */
  public void update(Observable obs, Object obj) {
    ActionRequest it = (ActionRequest)obs;
    if (it == null) {
      headerPanel.updateHeader();
      toughnessPanel.refreshCheckBoxes(true);
      typePanel.updateButtons();
      tablePanel.refresh(true);
      summaryPanel.updateSummary();
    } else {
      switch (it.kind)
      {
      case TESTCRITERIA:
        // The delivered object is kept as the original and a clone becomes the working copy, so
        // edits stay unsaved until save copies them back.
        originalCriteria = (TestSpec)it.get();
        criteria = (TestSpec)originalCriteria.clone();
        headerPanel.updateHeader();
        toughnessPanel.refreshCheckBoxes(false);
        typePanel.updateButtons();
        tablePanel.refresh(false);
        summaryPanel.updateSummary();
        commentsArea.setText(criteria.getComments());
        // View Questions stays enabled for any criteria; saving and resetting are offered only for
        // deletable ones.
        saveButton.setEnabled(originalCriteria.isDeletable());
        resetButton.setEnabled(originalCriteria.isDeletable());
        break;
      default:
        break;
      }
    }
  }

  /**
   * Table model over sections, with one row per entry of sections. Each row reads the working
   * criteria's section ranges, stored as int arrays of section id, start and end.
   */
  private class CriteriaTableModel extends BaseTableModel
  {
    String[] columnNames = { "Select", "Sections", "Available Questions", "Selected Range", "Number of Questions in Test" };

    public CriteriaTableModel() {  }

    public Class getColumnClass(int column) { if (column == 0) return Boolean.class; return String.class; }

    public String getColumnName(int column)
    {
      return this.columnNames[column];
    }

    public int getRowCount() {
      // No rows until both the sections and a criteria are present, so the table is empty before
      // the first delivery.
      if (TestCriteriaPanel.this.sections == null || TestCriteriaPanel.this.criteria == null) return 0;
      return TestCriteriaPanel.this.sections.length;
    }

    public int getColumnCount() {
      return this.columnNames.length;
    }

    public Object getValueAt(int row, int col) {
      switch (col)
      {
      case 0:
        // A section counts as selected when some range entry starts with its id; with ranges
        // {{2,1,5},{4,1,3}}, the rows for sections 2 and 4 are checked.
        int[][] sectionranges = TestCriteriaPanel.this.criteria.getSectionranges();
        if ((sectionranges == null) || (sectionranges.length == 0)) return Boolean.valueOf(false);
        int sectid = TestCriteriaPanel.this.sections[row].getId();
        for (int[] range : sectionranges) {
          if (range[0] == sectid) return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
      case 1:
        return TestCriteriaPanel.this.sections[row].getName();
      case 2:
        // Sums the per-level counts for this section over the selected toughness levels only. For
        // section 3 with levels {1,2} and counts 4 and 6 under "3_1" and "3_2", the cell shows 10;
        // a missing key adds nothing.
        int[] tlevels = TestCriteriaPanel.this.criteria.getToughnesslevels();
        if ((tlevels == null) || (tlevels.length == 0)) return Integer.valueOf(0);
        int counter = 0;
        for (int tlevel : tlevels) {
          Integer count = (Integer)TestCriteriaPanel.this.infoMatrix.get(TestCriteriaPanel.this.sections[row].getId() + "_" + tlevel);
          if (count != null) counter += count.intValue();
        }
        return Integer.valueOf(counter);
      case 3:
        sectionranges = TestCriteriaPanel.this.criteria.getSectionranges();
        if ((sectionranges == null) || (sectionranges.length == 0)) return " - ";
        sectid = TestCriteriaPanel.this.sections[row].getId();
        // Shows the stored bounds of the matching entry, for example "5 - 12"; unselected sections
        // show " - ".
        for (int[] range : sectionranges) {
          if (range[0] == sectid) return range[1] + " - " + range[2];
        }
        return " - ";
      case 4:
        // Random criteria have no per-section counts, so this column is blank for them.
        if (TestCriteriaPanel.this.criteria.getType() == TestSpec.RANDOM) return " - ";
        sectionranges = TestCriteriaPanel.this.criteria.getSectionranges();
        if ((sectionranges == null) || (sectionranges.length == 0)) return Integer.valueOf(0);
        sectid = TestCriteriaPanel.this.sections[row].getId();
        for (int[] range : sectionranges) {
          if (range[0] == sectid)
          {
            if ((range[2] == 0) || (range[1] == 0)) return " - ";
            // Inclusive count of the range, so 5 to 12 gives 12 - 5 + 1 = 8. A bound of 0 is
            // treated as unset and shows " - ".
            return Integer.valueOf(range[2] - range[1] + 1);
          }
        }
        return " - ";
      }
      return "asdf";
    }

    /**
     * Nothing is editable without a deletable working criteria. Besides answering, this method
     * shows an error dialog when the user targets a range cell that cannot be edited, so the
     * refusal is visible.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      if (TestCriteriaPanel.this.criteria == null) return false;
      if (!TestCriteriaPanel.this.criteria.isDeletable()) return false;
      int[][] sectionranges;
      // Sectioned criteria allow toggling selection, and editing the range of a selected section
      // only.
      if (TestCriteriaPanel.this.criteria.getType() == TestSpec.SECTIONED)
      {
        if (columnIndex == 0) return true;
        if (columnIndex == 3) {
          sectionranges = TestCriteriaPanel.this.criteria.getSectionranges();
          if (sectionranges == null) {
            JOptionPane.showMessageDialog(TestCriteriaPanel.this, "Please select this section first to change the range of questions.", "ETS Alert", JOptionPane.ERROR_MESSAGE);

            return false;
          }
          for (int[] range : sectionranges) {
            if (range[0] == TestCriteriaPanel.this.sections[rowIndex].getId()) return true;
          }
          JOptionPane.showMessageDialog(TestCriteriaPanel.this, "Please select this section first to change the range of questions.", "ETS Alert", JOptionPane.ERROR_MESSAGE);

          return false;
        }
        return false;
      }
      // Random criteria allow toggling sections but never ranges; hardcoded criteria allow no edit
      // at all.
      if (TestCriteriaPanel.this.criteria.getType() == TestSpec.RANDOM)
      {
        if (columnIndex == 0) return true;
        if (columnIndex == 3) JOptionPane.showMessageDialog(TestCriteriaPanel.this, "You cannot set section ranges if the Question Selection Criteria is Random.", "ETS Alert", JOptionPane.ERROR_MESSAGE);

        return false;
      }
      return false;
    }

    /**
     * Column 0 toggles membership in the section ranges and column 3 parses a new range; other
     * columns are ignored. Both paths build new arrays instead of writing into the ones
     * getSectionranges returned, then redraw every panel.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      if (columnIndex == 0)
      {
        int[][] sectionranges = TestCriteriaPanel.this.criteria.getSectionranges();
        if ((sectionranges == null) || (sectionranges.length == 0)) sectionranges = new int[0][0];
        int sectid = TestCriteriaPanel.this.sections[rowIndex].getId();
        boolean found = false;
        for (int[] range : sectionranges) {
          if (range[0] == sectid) {
            found = true;
            if (!((Boolean)aValue).booleanValue())
            {
              // Unchecking removes the matching entry by copying the rest into an array one
              // shorter; with {{2,1,5},{4,1,3}}, unchecking section 4 leaves {{2,1,5}}.
              int[][] temprange = new int[sectionranges.length - 1][];
              int index = 0;
              for (int i = 0; i < sectionranges.length; i++) {
                if (sectionranges[i][0] == sectid) continue; temprange[(index++)] = sectionranges[i];
              }
              TestCriteriaPanel.this.criteria.setSectionranges(temprange);
              TestCriteriaPanel.this.refreshPanels();
              break;
            }
          }
        }
        // Checking a section that has no entry appends one with the default range 1 to 1, so
        // section 7 adds {7,1,1}; checking one already present changes nothing.
        if ((!found) && (((Boolean)aValue).booleanValue())) {
          int[][] temprange = new int[sectionranges.length + 1][];
          for (int i = 0; i < sectionranges.length; i++) temprange[i] = sectionranges[i];
          temprange[(temprange.length - 1)] = new int[] { sectid, 1, 1 };
          TestCriteriaPanel.this.criteria.setSectionranges(temprange);
          TestCriteriaPanel.this.refreshPanels();
        }
        return;
      }
      if (columnIndex != 3) return;
      // Range edits apply only to sections that are currently selected.
      if (!((Boolean)getValueAt(rowIndex, 0)).booleanValue()) return;

      // the edited value is expected as "start - end"
      String[] ranges = new String[2];
      // Comma, dash, semicolon and space all split, so "3 - 9", "3,9" and "3;9" each give the
      // tokens 3 and 9. Anything other than exactly two tokens is ignored.
      StringTokenizer tokenizer = new StringTokenizer("" + aValue, ",-; ");
      if (tokenizer.countTokens() != 2) return;
      ranges[0] = tokenizer.nextToken().trim();
      ranges[1] = tokenizer.nextToken().trim();

      int sectid = TestCriteriaPanel.this.sections[rowIndex].getId();
      if (ranges.length == 2) {
        try {
          int start = Integer.parseInt(ranges[0]);
          int end = Integer.parseInt(ranges[1]);
          // Zero is rejected because the table treats a 0 bound as an unset range.
          if ((start == 0) || (end == 0))
          {
            JOptionPane.showMessageDialog(TestCriteriaPanel.this, "The range value cannot be 0.", "ETS Alert", JOptionPane.ERROR_MESSAGE);

            return;
          }

          // Replaces the matching entry with a fresh array inside a copy of the outer array,
          // leaving other sections' entries as they were.
          int[][] sectionranges = TestCriteriaPanel.this.criteria.getSectionranges().clone();
          boolean found = false;
          for (int k = 0; k < sectionranges.length; k++) {
            if (sectionranges[k][0] != sectid)
              continue;
            sectionranges[k] = new int[] { sectid, start, end };
          }
          TestCriteriaPanel.this.criteria.setSectionranges(sectionranges);

          TestCriteriaPanel.this.refreshPanels();
        }
        catch (Exception e)
        {
          // non-numeric input leaves the range unchanged
        }
      }
    }
  }

  /**
   * Holds the criteria table; the JTable shows a TableSorter wrapping the model, and the sorter is
   * given the table header once the table exists.
   */
  public class TablePanel extends JPanel
  {
    CriteriaTableModel model;
    TableSorter sorter;
    JTable table;

    public TablePanel()
    {
      setOpaque(true);
      setBackground(Color.white);
      setLayout(new BorderLayout());
      // The title is built before bank is set, and refresh(true) rewrites it with the bank's
      // section label.
      setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(TestCriteriaPanel.this.borderColor), "Step 3: " + (TestCriteriaPanel.this.bank == null ? "Exam Objective" : TestCriteriaPanel.this.bank.getSectionLabel()) + " Criteria"));
      setPreferredSize(new Dimension(300, 200));
      this.model = new CriteriaTableModel();
      this.sorter = new TableSorter(this.model);
      this.table = UiFactory.createTable(this.sorter);
      this.sorter.setTableHeader(this.table.getTableHeader());
      // With auto resize off, the preferred widths from configureColumns hold, and the scroll pane
      // shows a horizontal bar when they exceed the view.
      this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      configureColumns();
      JScrollPane scrollPane = new JScrollPane(this.table);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      add(scrollPane, BorderLayout.CENTER);
    }

    private void configureColumns() {
      TableColumnModel model = this.table.getColumnModel();
      model.getColumn(0).setPreferredWidth(80);
      model.getColumn(1).setPreferredWidth(120);
      model.getColumn(2).setPreferredWidth(120);
      model.getColumn(3).setPreferredWidth(120);
      model.getColumn(4).setPreferredWidth(200);
    }

    /**
     * With reload, the section column and the border are relabelled with the bank's section label
     * and a structure change is fired. The widths are then set again because a structure change
     * can rebuild the table's columns. Without reload, only cell values are redrawn.
     */
    public void refresh(boolean reload) {
      if (reload) {
        this.model.columnNames = new String[] { "Select", TestCriteriaPanel.this.bank.getSectionLabel(), "Available Questions", "Selected Range", "Number of Questions in Test" };

        ((TitledBorder)getBorder()).setTitle("Step 3: " + TestCriteriaPanel.this.bank.getSectionLabel() + " Criteria");
        this.model.fireTableStructureChanged();
        configureColumns();
      } else {
        this.model.fireTableDataChanged();
      }
    }
  }

  /**
   * Radio group that switches the working criteria among random, sectioned (Range) and hardcoded,
   * prompting for the extra values the random and hardcoded types need.
   */
  public class TypePanel extends JPanel implements ActionListener
  {
    JRadioButton rangeButton;
    JRadioButton randomButton;
    JRadioButton hardcodedButton;
    ButtonGroup buttonGroup = new ButtonGroup();

    public TypePanel() {
      this.rangeButton = UiFactory.createRadioButton("Range");
      this.rangeButton.setToolTipText("Double click on the range column for a " + (TestCriteriaPanel.this.bank == null ? "Exam Objective" : TestCriteriaPanel.this.bank.getSectionLabel()) + " below to change the range.");
      this.randomButton = UiFactory.createRadioButton("Random");
      this.randomButton.setToolTipText("Click to set the number of questions appearing in the test.");
      this.hardcodedButton = UiFactory.createRadioButton("HardCoded");
      this.hardcodedButton.setToolTipText("Click to set the comma separated list of questionids.");
      this.buttonGroup.add(this.rangeButton);
      this.buttonGroup.add(this.randomButton);
      this.buttonGroup.add(this.hardcodedButton);
      setOpaque(true);
      setBackground(Color.white);
      setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(TestCriteriaPanel.this.borderColor), "Step 2: Question Selection Criteria"));

      setLayout(new GridLayout(1, 0));
      add(this.randomButton);
      add(this.rangeButton);
      add(this.hardcodedButton);
      this.rangeButton.addActionListener(this);
      this.randomButton.addActionListener(this);
      this.hardcodedButton.addActionListener(this);
      this.rangeButton.setBackground(Color.white);
      this.randomButton.setBackground(Color.white);
      this.hardcodedButton.setBackground(Color.white);
    }

    /**
     * Selects the button matching the working criteria's type; the random label also shows the
     * count, as in "Random : 20 question(s)". All three are enabled only for a deletable criteria.
     * The last step reads the bank's section label, so bank must be set first.
     */
    public void updateButtons() {
      this.randomButton.setSelected(false);
      this.rangeButton.setSelected(false);
      this.hardcodedButton.setSelected(false);
      this.randomButton.setText("Random");
      if (TestCriteriaPanel.this.criteria == null) {
        this.randomButton.setText("Random");
        this.rangeButton.setText("Range");
        this.hardcodedButton.setText("Hardcoded");
      }
      else if (TestCriteriaPanel.this.criteria.getType() == TestSpec.RANDOM) {
        this.randomButton.setSelected(true);
        this.randomButton.setText("Random : " + TestCriteriaPanel.this.criteria.calcNOQ() + " question(s)");
      }
      else if (TestCriteriaPanel.this.criteria.getType() == TestSpec.SECTIONED) {
        this.rangeButton.setSelected(true);
      }
      else if (TestCriteriaPanel.this.criteria.getType() == TestSpec.HARDCODED) {
        this.hardcodedButton.setSelected(true);
      }

      this.randomButton.setEnabled(TestCriteriaPanel.this.criteria == null ? false : TestCriteriaPanel.this.criteria.isDeletable());
      this.rangeButton.setEnabled(TestCriteriaPanel.this.criteria == null ? false : TestCriteriaPanel.this.criteria.isDeletable());
      this.hardcodedButton.setEnabled(TestCriteriaPanel.this.criteria == null ? false : TestCriteriaPanel.this.criteria.isDeletable());
      this.rangeButton.setToolTipText("Double click on the range column for a " + TestCriteriaPanel.this.bank.getSectionLabel() + " below to change the range.");
    }

    /**
     * Ignored until a criteria is delivered. Whatever branch runs, the method ends by redrawing
     * every panel, so the check boxes, table and summary follow the new type.
     */
    public void actionPerformed(ActionEvent evt)
    {
      if (TestCriteriaPanel.this.criteria == null) return;
      if (evt.getSource() == this.randomButton) {
        if (this.randomButton.isSelected()) {
          // The prompt is prefilled with the current count. Cancelling returns null, which
          // parseInt rejects, so a cancel lands in the catch below just like non-numeric text.
          String inStr = JOptionPane.showInputDialog(this, "Please enter the number of questions ...", Integer.valueOf(TestCriteriaPanel.this.criteria.calcNOQ()));

          try
          {
            int num = 0;
            num = Integer.parseInt(inStr);
            TestCriteriaPanel.this.criteria.setNOQ(num);
            TestCriteriaPanel.this.criteria.setType(TestSpec.RANDOM);
            // A count of zero or less jumps to the catch after the type was already set to random,
            // so the catch must restore the sectioned type.
            if (TestCriteriaPanel.this.criteria.getNOQ() <= 0) throw new Exception();

            StringBuffer qids = new StringBuffer();
            if (TestCriteriaPanel.this.criteria.getExcludeQids() != null) for (String t : TestCriteriaPanel.this.criteria.getExcludeQids()) qids.append(t + ", ");
            // For exclusions, cancel keeps the current list and a blank answer clears it.
            // Otherwise the text is split on commas and each id trimmed, so "q1, q2 ,q3" becomes
            // q1, q2 and q3.
            String str = JOptionPane.showInputDialog(this, "Please enter questionsIds (csv) to be excluded (if any) ...", qids);

            if (str == null) { // cancelled: the excluded ids stay as they were
            } else if (str.trim().length() == 0) { TestCriteriaPanel.this.criteria.setExcludeQids(null);
            } else {
              String[] ids = str.split(",");
              ArrayList l = new ArrayList(ids.length);
              for (String id : ids) l.add(id.trim());
              TestCriteriaPanel.this.criteria.setExcludeQids((String[])l.toArray(new String[0]));
            }
          }
          catch (Exception e)
          {
            JOptionPane.showMessageDialog(this, "Must specify a number greater than 0.", "ETS Alert - Invalid Data", JOptionPane.ERROR_MESSAGE);

            // Any failure falls back to the sectioned type and selects Range, so the buttons match
            // the working criteria.
            TestCriteriaPanel.this.criteria.setType(TestSpec.SECTIONED);
            this.rangeButton.setSelected(true);
          }
        } else {
          TestCriteriaPanel.this.criteria.setType(TestSpec.SECTIONED);
        }
      }
      else if (evt.getSource() == this.rangeButton) {
        if (this.rangeButton.isSelected()) {
          TestCriteriaPanel.this.criteria.setType(TestSpec.SECTIONED);
        }
      }
      else if (this.hardcodedButton.isSelected()) {
        // Reached for any source other than the random and range buttons, and only while the
        // hardcoded button is selected.
        TestCriteriaPanel.this.criteria.setType(TestSpec.HARDCODED);
        StringBuffer qids = new StringBuffer();
        if (TestCriteriaPanel.this.criteria.getQuestionIds() != null) for (String t : TestCriteriaPanel.this.criteria.getQuestionIds()) qids.append(t + ", ");
        // Prefilled with the current ids, each followed by ", ". Cancel reuses that text, so the
        // ids parse back to the same list.
        String inStr = JOptionPane.showInputDialog(this, "Please enter the questionids separated by commas ...", qids);
        if (inStr == null) inStr = qids.toString(); // cancelled: the ids stay as they were

        try
        {
          StringTokenizer token = new StringTokenizer(inStr, ",");
          ArrayList qid = new ArrayList();
          while (token.hasMoreTokens()) {
            String t = token.nextToken().trim();
            // Empty tokens and repeats are dropped, keeping first-seen order: "A, B, A, ,C" gives
            // A, B, C.
            if ((t.length() > 0) && (!qid.contains(t))) qid.add(t);
          }
          TestCriteriaPanel.this.criteria.setQuestionIds((String[])qid.toArray(new String[0]));
        } catch (Exception e) {
          TestCriteriaPanel.this.criteria.setQuestionIds(new String[0]);
        }
      }

      refreshPanels();
    }
  }

  /**
   * Check boxes for toughness levels, keyed by level id in checkBoxes; ticking one rewrites the
   * working criteria's level list.
   */
  public class ToughnessPanel extends JPanel
    implements ActionListener, ItemListener
  {
    HashMap checkBoxes;

    public ToughnessPanel()
    {
      this.checkBoxes = new HashMap();

      setOpaque(true);
      setBackground(Color.white);
      setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(TestCriteriaPanel.this.borderColor), "Step 1: " + (TestCriteriaPanel.this.bank == null ? "Toughness" : TestCriteriaPanel.this.bank.getToughnessLabel()) + " Criteria"));
      setLayout(new GridLayout(0, 5));
    }

    /**
     * With refresh true, the boxes are rebuilt from the bank's levels. Either way, they are then
     * enabled and ticked from the working criteria.
     */
    public void refreshCheckBoxes(boolean refresh) {
      if (refresh) {
        if (this.checkBoxes != null) {
          for (JCheckBox c : (Collection<JCheckBox>) this.checkBoxes.values()) {
            remove(c);
            c.removeActionListener(this);
          }
        }
        this.checkBoxes.clear();
        // Iterating a TreeSet of the keys adds the boxes in ascending level id, filling the
        // five-column grid row by row.
        for (Iterator iterator = new TreeSet(TestCriteriaPanel.this.toughnessLevels.keySet()).iterator(); iterator.hasNext(); ) { int tid = ((Integer)iterator.next()).intValue();
          ToughnessLevel tlevel = (ToughnessLevel)TestCriteriaPanel.this.toughnessLevels.get(tid);
          JCheckBox box = UiFactory.createCheckBox(tlevel.getName());
          box.setBackground(Color.white);
          box.addActionListener(this);
          this.checkBoxes.put(tlevel.getId(), box);
          add(box);
        }

        invalidate();
        // The parent must already contain this panel here, which is why the constructor lays out
        // components before calling setBank.
        getParent().validate();
      }
      // Hardcoded criteria ignore toughness, so all boxes are disabled; otherwise they are enabled
      // only for a deletable criteria.
      if ((TestCriteriaPanel.this.criteria != null) && (TestCriteriaPanel.this.criteria.getType() == TestSpec.HARDCODED))
        for (JCheckBox c : (Collection<JCheckBox>) this.checkBoxes.values()) c.setEnabled(false);
      else {
        for (JCheckBox c : (Collection<JCheckBox>) this.checkBoxes.values()) c.setEnabled(TestCriteriaPanel.this.criteria == null ? false : TestCriteriaPanel.this.criteria.isDeletable());
      }

      for (JCheckBox c : (Collection<JCheckBox>) this.checkBoxes.values()) c.setSelected(false);
      // Ticks are restored only for sectioned and random types. Each id in the criteria's levels
      // must have a box, since the lookup result is used without a null check.
      if ((TestCriteriaPanel.this.criteria != null) && ((TestCriteriaPanel.this.criteria.getType() == TestSpec.SECTIONED) || (TestCriteriaPanel.this.criteria.getType() == TestSpec.RANDOM)) && (TestCriteriaPanel.this
        .criteria.getToughnesslevels() != null)) {
        for (int i : TestCriteriaPanel.this.criteria.getToughnesslevels()) ((JCheckBox)this.checkBoxes.get(Integer.valueOf(i))).setSelected(true);
      }
      ((TitledBorder)getBorder()).setTitle("Step 1: " + TestCriteriaPanel.this.bank.getToughnessLabel() + " Criteria");
    }

    public void itemStateChanged(ItemEvent evt)
    {
    }

    /**
     * Rebuilds the level list from every ticked box rather than from the one clicked, in the map's
     * iteration order. It writes that list into the working criteria before redrawing.
     */
    public void actionPerformed(ActionEvent evt) {
      ArrayList levels = new ArrayList(5);
      for (Map.Entry me : (Set<Map.Entry>) this.checkBoxes.entrySet()) {
        if (((JCheckBox)me.getValue()).isSelected()) levels.add((Integer)me.getKey());
      }
      int[] seltoughnesslevels = new int[levels.size()];
      for (int i = 0; i < seltoughnesslevels.length; i++) { seltoughnesslevels[i] = ((Integer)levels.get(i)).intValue();
      }
      TestCriteriaPanel.this.criteria.setToughnesslevels(seltoughnesslevels);
      refreshPanels();
    }
  }

  /**
   * Shows the bank's validation errors for the working criteria, or otherwise a one-line
   * description of what tests built from it will contain.
   */
  public class SummaryPanel extends JPanel
  {
    JLabel summaryLabel = UiFactory.createLabel("");

    public SummaryPanel() {
      setOpaque(true);
      setBackground(Color.white);
      setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(TestCriteriaPanel.this.borderColor), "Summary"));
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(this.summaryLabel);
    }

    public void updateSummary() {
      if (TestCriteriaPanel.this.criteria == null) {
        this.summaryLabel.setText("<html><font color='red'>This is an invalid test criteria.</font></html>");
      }
      else {
        // Any non-empty error list marks the criteria invalid and replaces the description.
        List errMsgs = TestCriteriaPanel.this.bank.validate(TestCriteriaPanel.this.criteria);
        if ((errMsgs != null) && (errMsgs.size() != 0)) {
          StringBuffer errStr = new StringBuffer("<html><font color='red'><b>This is an invalid test criteria.</b><ul>");
          // For a disabled criteria with more than five errors, only the first five are listed,
          // followed by a count: 8 errors give five items and "3 more...". Each message is cut to
          // 600 characters plus "...".
          if ((errMsgs.size() > 5) && (TestCriteriaPanel.this.criteria.isDisabled())) {
            for (int i = 0; i < 5; i++) {
              String f = "" + (String)errMsgs.get(i);
              if (f.length() > 600) f = f.substring(0, 600) + "...";
              errStr.append("<li>" + f);
            }
            errStr.append("<li>" + (errMsgs.size() - 5) + " more...");
          } else {
            for (String f : (List<String>) errMsgs) errStr.append("<li>" + (f.length() > 600 ? f.substring(0, 600) + "..." : f));  }
          errStr.append("</ul></font></html>");
          this.summaryLabel.setText(errStr.toString());
        } else if (TestCriteriaPanel.this.criteria.getType() == TestSpec.RANDOM) {
          // Random criteria report the stored count from getNOQ; the other types report calcNOQ.
          this.summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + TestCriteriaPanel.this.criteria.getNOQ() + " randomly selected question(s).</font></b></html>");

        }
        else if (TestCriteriaPanel.this.criteria.getType() == TestSpec.HARDCODED) {
          if ((TestCriteriaPanel.this.criteria.getQuestionIds() == null) || (TestCriteriaPanel.this.criteria.getQuestionIds().length <= 0)) {
            this.summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + TestCriteriaPanel.this.criteria.calcNOQ() + " question(s). No questionids have been specified.</font></b></html>");

          }
          else
          {
            // Joins the hardcoded ids with ", " and cuts the result to 600 characters plus "...",
            // so the label stays bounded.
            StringBuffer noq = new StringBuffer();
            int r = TestCriteriaPanel.this.criteria.getQuestionIds().length;
            for (int i = 0; i < r - 1; i++) noq.append(TestCriteriaPanel.this.criteria.getQuestionIds()[i] + ", ");
            noq.append(TestCriteriaPanel.this.criteria.getQuestionIds()[(r - 1)]);
            if (noq.length() > 600) noq = new StringBuffer(noq.substring(0, 600) + "...");
            this.summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + TestCriteriaPanel.this.criteria.calcNOQ() + " question(s). It has the following hardcoded QuestionIds:" + noq + "</font></b></html>");
          }
        }
        else {
          this.summaryLabel.setText("<html><b><font color='#2F4F4F'>Tests generated with this criteria will have " + TestCriteriaPanel.this.criteria.calcNOQ() + " question(s).</font></b></html>");
        }
      }
    }
  }

  /**
   * Shows the criteria name and its environment name, or fixed placeholder text when no criteria
   * is delivered.
   */
  public class HeaderPanel extends JPanel
  {
    JLabel headerLabel = UiFactory.createLabel("");

    public HeaderPanel() {
      setOpaque(true);
      setBackground(Color.white);
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(this.headerLabel);
    }

    public void updateHeader()
    {
      if (TestCriteriaPanel.this.criteria != null) {
        this.headerLabel.setText("<html><font color=navy><b>" + TestCriteriaPanel.this.criteria.getName() + "</b></font>" + " of " + "<font color=navy><b>" + TestCriteriaPanel.this.criteria.getEnvname() + "</b></font></html>");
      }
      else {
        this.headerLabel.setText("<html><font color=navy>Unnamed Test Criteria</font> of <font color=navy>Unknown Test Environment</font></html>");
      }
    }
  }

  /**
   * Bank used by the sample window; set by openSampleTest and read once its load completes.
   */
  static BankManager sharedBank = null;

  /**
   * Starts loading a bank from a fixed file. The listener ignores progress and opens the sample
   * window from done, so the window is built only after loading completes.
   */
  public static void openSampleTest(String[] args) throws Exception {
    sharedBank = new BankManager("c:\\temp\\test.ets", false, new ProgressListener() {
        public void progressed(int bytes) {
        }

        public void done(TestArchive t) { 
          TestCriteriaPanel.showSampleWindow();
        }
      }
     , 2, 0);
  }

  /**
   * The Navigable methods all forward to the question list, so navigation walks the questions last
   * loaded into it by viewQuestions.
   */
  public boolean hasNext() {
    return this.questionList.hasNext();
  }

  public boolean hasPrevious() {
    return this.questionList.hasPrevious();
  }

  public Object getNext() {
    return this.questionList.getNext();
  }

  public Object getPrevious() {
    return this.questionList.getPrevious();
  }

  public Object get(int index) {
    return this.questionList.get(index);
  }

  public int getIndex(Object obj) {
    return this.questionList.getIndex(obj);
  }

  public int getCount() {
    return this.questionList.getCount();
  }

  public Object getCurrentObject() {
    return this.questionList.getCurrentObject();
  }

  public int getCurrentIndex() {
    return this.questionList.getCurrentIndex();
  }

  /**
   * Depends on sharedBank already being set. Builds a panel with no store or session and wraps a
   * new empty TestSpec as a TESTCRITERIA request. The panel is added as observer before
   * notifyObservers, because observers added later do not see this notification.
   */
  public static void showSampleWindow()
  {
    sharedBank.setChanged(true);
    JFrame frame = new JFrame();
    frame.setTitle("asdf");
    TestCriteriaPanel panel = new TestCriteriaPanel(sharedBank, null, null);
    TestSpec spec = new TestSpec();
    spec.setComments("asdf adfasdfadsf");
    ActionRequest it = new ActionRequest();
    it.set(spec, NodeKind.TESTCRITERIA);
    it.addObserver(panel);
    it.notifyObservers();
    frame.add(panel);
    frame.pack();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }
}
