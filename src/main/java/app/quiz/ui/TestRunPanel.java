/*
 * Shows one quiz attempt as a panel: header labels for status, counts and times, a sortable table
 * of its questions with status icons, and a performance-chart tab that is enabled once the attempt
 * is finished. update() receives the attempt and refreshView() fills the labels and refreshes the
 * table. The Continue, Pause and Evaluate buttons, double-click and Enter route into startTest,
 * pauseTest and evaluateTest, which change the attempt, run a one-second Swing timer and dispatch
 * ViewEvents. The Navigable methods let a question viewer step through the questions in the
 * table's current sorted order by tracking currentIndex as a view row and converting it through
 * the sorter. currentTest, currentIndex, pendingRow and timer are shared across all of these, so
 * update() must run before anything that reads the attempt.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.ChoiceOption;
import app.bank.OptionQuestion;
import app.bank.Question;
import app.bank.Section;
import app.bank.ToughnessLevel;
import app.security.App;
import app.ui.ActionRequest;
import app.ui.TableSorter;
import app.ui.BasePanel;
import app.ui.BaseTable;
import app.ui.BaseTableModel;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.ProgressReportPanel;
import app.ui.UiFactory;
import app.ui.ViewEvent;
import study.storage.LeitnerData;
import study.storage.MissedQuestions;
import study.storage.Note;
import study.storage.ProgressReport;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Serves as the ActionListener for its own three buttons and as a Navigable, so another view can
 * walk the attempt's questions row by row in whatever order the table is currently sorted.
 */
public class TestRunPanel extends BasePanel implements ActionListener, Navigable
{
	/**
	 * Holds no copy of the data: every cell is read live from currentTest, the store and the bank,
	 * so fireTableDataChanged is all a refresh needs.
	 */
	final TestTableModel tableModel;
    final JLabel nameLabel = UiFactory.createLabel("");
    final JLabel statusLabel = UiFactory.createLabel("");
    /**
     * Dual-purpose value label: refreshView fills it with questions remaining while the test runs
     * and with the number correct once it is finished, swapping the caption in
     * questionsRemainingLabel to match.
     */
    final JLabel correctCountLabel = UiFactory.createLabel("");
    final JLabel totalQuestionsLabel = UiFactory.createLabel("");
    /**
     * Shows time remaining while running, or time taken once finished; its caption label is
     * swapped by refreshView in the same way.
     */
    final JLabel timeValueLabel = UiFactory.createLabel("");
    final JLabel totalTimeLabel = UiFactory.createLabel("");
    final JLabel startTimeLabel = UiFactory.createLabel("");
    final JLabel finishTimeLabel = UiFactory.createLabel("");

    final BaseTable questionTable;
    final JScrollPane tableScroll;
    final JButton continueButton = UiFactory.createLinkButton("Continue Test");
    final JButton pauseButton = UiFactory.createLinkButton("Pause Test");
    final JButton evaluateButton = UiFactory.createLinkButton("Evaluate Test");

    /**
     * Non-null only while the test clock is running: pauseTest and evaluateTest stop it and set it
     * to null, and the resume path of startTest creates a new one only when it is null.
     */
    public volatile Timer timer;
    /**
     * Sits between the table (view rows) and tableModel (model rows, which follow the order of
     * currentTest.getQids()); every view-to-model or model-to-view row conversion in this class
     * goes through it.
     */
    final TableSorter rowMapper;
    final ActionListener timerListener;
    /**
     * Dialog whose title updateTimerTitle rewrites on every tick; it has to be set before a timer
     * starts, because updateTimerTitle reads its title whenever timer is non-null.
     */
    public volatile JDialog parentDialog;
    final BankManager bank;
    final StudyDataStore store;
    /**
     * Toughness levels from the bank, looked up by a question's toughness value to fill the
     * Difficulty Level column.
     */
    final HashMap toughnessLevels;

    final ImageIcon rightTickIcon;
    final ImageIcon wrongTickIcon;
    final ImageIcon tickIcon;
    final ImageIcon incompleteTickIcon;

    final JTabbedPane tabbedPane = new JTabbedPane();
    final ProgressReportPanel performanceChart = new ProgressReportPanel();
    /**
     * Bank questions keyed by qid; the navigation methods turn a row's qid into the Question they
     * return.
     */
    final Map questionsById;
    StatusCellRenderer statusRenderer = new StatusCellRenderer();

    JLabel questionsRemainingLabel = UiFactory.createLabel("<html><b>Questions Remaining</b></html>");
    JLabel timeRemainingLabel = UiFactory.createLabel("<html><b>Time Remaining</b></html>");

    /**
     * Attempt on display; set only in update() and read by the labels, the table model, the
     * buttons and the navigation methods, so update() has to run first.
     */
    private QuizAttempt currentTest;
    /**
     * Two-digit day, short month name, two-digit year and 24-hour time, used for the Start Time
     * and Finish/Pause Time labels.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm");
    /**
     * View row the user chose to jump to, or -1 for none; onRowActivated sets it just before
     * calling startTest, which applies it and then resets it to -1.
     */
    int pendingRow = -1;

    /**
     * Tooltip text for the Attempt column keyed by status code. It is static, so every panel
     * instance shares it, and it is filled by the TestTableModel constructor.
     */
    public static HashMap statusTextByValue = new HashMap();

    // Selected row of the question table.
    int currentIndex = 0;

    /**
     * Wires the buttons, reads the question and toughness maps from the bank, and builds the
     * model, sorter and table before initLayout, because layout, column widths and renderers all
     * work on the finished table.
     */
    public TestRunPanel(BankManager bank, StudyDataStore store)
    {
        continueButton.addActionListener(this);
        pauseButton.addActionListener(this);
        evaluateButton.addActionListener(this);

        timerListener = new TimerListener();

        this.bank = bank;
        this.store = store;
        this.questionsById = (Map) bank.getQuestions().getValue();
        this.toughnessLevels = (HashMap) bank.getToughnessLevels().getValue();

        rightTickIcon = UiFactory.loadIcon("rtick.gif");
        wrongTickIcon = UiFactory.loadIcon("wtick.gif");
        tickIcon = UiFactory.loadIcon("tick.gif");
        incompleteTickIcon = UiFactory.loadIcon("itick.gif");

        tableModel = new TestTableModel();
        rowMapper = new TableSorter(tableModel);
        // The table views the sorter, not the model, so every row index the table hands out is a
        // view row that must be converted with rowMapper before it is used to index getQids().
        questionTable = new BaseTable(rowMapper)
        {
            // Column 6 uses its own cell text, the problem statement, as the tooltip. Column 2
            // maps its status code to Incomplete, Complete or Not Answered through
            // statusTextByValue. Every other column returns null, which Swing treats as no
            // tooltip.
            public String getToolTipText(MouseEvent e)
            {
            	Point p = e.getPoint();
                int rowIndex = questionTable.rowAtPoint(p);
                int colIndex = questionTable.columnAtPoint(p);

                rowMapper.toModelIndex(rowIndex);
                if (colIndex == 6)
                {
                    return (String) questionTable.getValueAt(rowIndex, 6);
                }
                else if (colIndex == 2)
                {
                    return (String) statusTextByValue.get(questionTable.getValueAt(rowIndex, 2));
                }
                else
                {
                    return null;
                }
            }
        };

        tableScroll = UiFactory.createScrollPane(questionTable);
        // Links the sorter back to the table it serves; initLayout later also hands it the table
        // header.
        rowMapper.setTable(questionTable);

        this.initLayout();
    }

    /**
     * Places the info grid at the top, the tabbed question table and chart in the centre and the
     * three buttons at the bottom, then hooks double-click and Enter to onRowActivated and
     * installs the status renderers.
     */
    private void initLayout()
    {
        this.setBackground(Color.white);
        this.setLayout(new BorderLayout());

        JPanel infoPanel = buildInfoPanel();
        infoPanel.setBackground(Color.white);
        this.add(infoPanel, BorderLayout.NORTH);

        questionTable.setBackground(Color.white);
        questionTable.setAutoCreateColumnsFromModel(true);
        // With auto-resize off, the preferred widths set by restoreColumnWidths are kept as given,
        // and the scroll pane scrolls sideways instead of squeezing the eight columns into the
        // view.
        questionTable.setAutoResizeMode(BaseTable.AUTO_RESIZE_OFF);
        rowMapper.setTableHeader(questionTable.getTableHeader());

        questionTable.setBackground(Color.white);
        restoreColumnWidths();
        tableScroll.getViewport().setBackground(Color.white);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(continueButton);
        buttonPanel.add(pauseButton);
        buttonPanel.add(evaluateButton);
        buttonPanel.setBackground(Color.white);

        // Tab 0 is the question table. Tab 1, added below, is the one that update and evaluateTest
        // enable or disable by index, so the order of these adds matters.
        tabbedPane.add("Test Details", tableScroll);

        JPanel tempPanel = new JPanel();
        tempPanel.setBackground(Color.white);
        tempPanel.setLayout(new BorderLayout());
        tempPanel.add(UiFactory.createScrollPane(performanceChart));
        tempPanel.add(UiFactory
                                  .createLabel("<HTML><BODY><center><b>Exam Objective wise Progress Report</b></center>This chart shows your strong and weak areas. To score well in the real exam, you must study for all the exam objectives.</BODY></HTML>"),
                BorderLayout.SOUTH);
        tabbedPane.add("Performance Report", tempPanel);

        // Added without a constraint, so BorderLayout places the tabs in the CENTER region between
        // the info grid and the buttons.
        this.add(tabbedPane);

        this.add(buttonPanel, BorderLayout.SOUTH);

        questionTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // The first click of a double-click has already selected the row, so
                // onRowActivated can read the clicked row through getSelectedRow.
                if (e.getClickCount() == 2)
                {
                    TestRunPanel.this.onRowActivated();
                }
            }
        });

        questionTable.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e) // before the table's Enter binding moves the selection
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    TestRunPanel.this.onRowActivated();
                    e.consume();
                }
            }
        });

        setColumnRenderers();
    }

    /**
     * Looks the columns up by header name, so these strings must match colNames in TestTableModel,
     * or getColumn throws. The Integer-valued S No column keeps the default renderer.
     */
    private void setColumnRenderers()
    {
        questionTable.getColumn("Result").setCellRenderer(statusRenderer);
        questionTable.getColumn("Marked").setCellRenderer(statusRenderer);
        questionTable.getColumn("Attempt").setCellRenderer(statusRenderer);
    }

    /**
     * Builds a four-row grid with label/value pairs in columns 0-1 and 3-4: Name/Status,
     * remaining/Total Questions, remaining time/Total Time, Start/Finish. On the first row, blank
     * spacer labels in columns 2 and 5 carry weightx 1.0, so extra width goes there rather than
     * into the values.
     */
    private JPanel buildInfoPanel()
    {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints;

        gridBagConstraints = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("<html><b>Name</b></html>"), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(nameLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("   "), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("<html><b>Status</b></html>"), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(statusLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("   "), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The captions in rows 1 and 2 are the field labels rather than fresh ones, because
        // refreshView rewrites their text when the test is finished.
        infoPanel.add(questionsRemainingLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(correctCountLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("<html><b>Total Questions</b></html>"), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(totalQuestionsLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(timeRemainingLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(timeValueLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("<html><b>Total Time</b></html>"), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(totalTimeLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("<html><b>Start Time</b></html>"), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(startTimeLabel, gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(UiFactory.createLabel("<html><b>Finish/Pause Time</b></html>"), gridBagConstraints);

        gridBagConstraints = UiFactory.gridConstraintsCopy(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoPanel.add(finishTimeLabel, gridBagConstraints);

        infoPanel.setBackground(Color.white);
        return infoPanel;
    }

    /**
     * Takes the attempt from an ActionRequest's data; arg is not used. A finished attempt fills
     * the chart from its section-wise reports and enables tab 1; an unfinished one disables that
     * tab. Either way, the labels and table are then refreshed.
     */
    public void update(Observable o, Object arg)
    {
        currentTest = (QuizAttempt) ((ActionRequest) o).getData();
        if (currentTest.isFinished())
        {
            tabbedPane.setEnabledAt(1, true);
            performanceChart.populateByRatio((int) currentTest.getPasspercent(), currentTest.getSectionwiseReportsNew(bank));
        }
        else
        {
            tabbedPane.setEnabledAt(1, false);
        }
        this.refreshView();
    }

    /**
     * Rebuilds every header label from currentTest, sets which buttons are enabled, refreshes the
     * table and then restores the selected row.
     */
    private void refreshView()
    {
        nameLabel.setText(currentTest.getName());
        // Finished attempts show Passed or Failed with the score, for example a passed score of 80
        // gives "Passed 80%". Unfinished ones show Not Started when there is no start time, Paused
        // when a finish time is set, and In Progress otherwise.
        statusLabel.setText(currentTest.isFinished() ? (currentTest.isPassed() ? "Passed " : "Failed ")
                                                               + currentTest.getScore() + "%" : (currentTest
                .getStarttime() == null ? "Not Started" : (currentTest.getFinishtime() != null ? "Paused" : "In Progress")));
        int totalQuestions = currentTest.getTotalnoq();
        int attempted = currentTest.getNoattempted();
        totalQuestionsLabel.setText("" + totalQuestions);
        if (currentTest.getStarttime() == null)
        {
            startTimeLabel.setText(" - ");
        }
        else
        {
            startTimeLabel.setText(dateFormat.format(currentTest.getStarttime()));
        }
        // While the test is unfinished, a finish time means it is paused, so Pause stays disabled
        // until startTest clears that time.
        if (currentTest.getFinishtime() == null)
        {
            finishTimeLabel.setText(" - ");
            pauseButton.setEnabled(true);
        }
        else
        {
            finishTimeLabel.setText(dateFormat.format(currentTest.getFinishtime()));
            pauseButton.setEnabled(false);
        }
        totalTimeLabel.setText(TestRunPanel.formatSeconds(currentTest.getTotalsecs()));
        // For a finished attempt the two swappable captions become Correct Answers and Time Taken,
        // and Continue is relabelled View Questions, since startTest then only reopens the
        // questions.
        if (currentTest.isFinished())
        {
            pauseButton.setEnabled(false);
            evaluateButton.setEnabled(false);
            questionsRemainingLabel.setText("<html><b>Correct Answers</b></html>");
            timeRemainingLabel.setText("<html><b>Time Taken</b></html>");
            correctCountLabel.setText("" + currentTest.getNocorrect());
            timeValueLabel.setText(TestRunPanel.formatSeconds(currentTest.getSecondstaken()));
            continueButton.setText("View Questions");
        }
        else
        {
            evaluateButton.setEnabled(true);
            questionsRemainingLabel.setText("<html><b>Questions Remaining</b></html>");
            timeRemainingLabel.setText("<html><b>Time Remaining</b></html>");
            // Questions remaining is total minus attempted: for example, 60 questions with 45
            // attempted shows 15.
            correctCountLabel.setText("" + (totalQuestions - attempted));
            // Before the first start there is no running clock, so a dash replaces the remaining
            // time.
            if (currentTest.getStarttime() == null)
                timeValueLabel.setText(" - ");
            else
                timeValueLabel.setText(TestRunPanel.formatSeconds(currentTest.getSecondsremaining()));

            continueButton.setText("Continue Test");
        }
        tableModel.fireTableDataChanged();

        //Restore the row selection after the table data has changed.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                int ci;
                ci = TestRunPanel.this.currentIndex;
                // Runs later on the event thread, after the table has processed the data change,
                // and reads currentIndex at that moment, so any change to currentIndex made before
                // then is the row that gets selected.
                TestRunPanel.this.questionTable.setRowSelectionInterval(ci, ci);
            }
        });
    }

    /**
     * Continue (View Questions once finished) goes to startTest and Pause to pauseTest. Evaluate
     * runs only after a Yes in the confirmation dialog; No or closing the dialog leaves the
     * attempt as it is.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == continueButton)
        {
            startTest();
        }
        else if (e.getSource() == pauseButton)
        {
            pauseTest();
        }
        else if (e.getSource() == evaluateButton)
        {
            if (JOptionPane.showConfirmDialog(this, "Are you sure you want to finish the test?", "Exam Alert",
                                                     JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                evaluateTest();
            }
        }
    }

    /**
     * For a finished test, opens the selected row directly. For an unfinished test, it asks first:
     * Yes jumps to the selected row, No resumes from the saved question with pendingRow cleared,
     * and Cancel or closing the dialog does nothing. If no row is selected, Yes and the finished
     * case do nothing.
     */
    public void onRowActivated()
    {
        if (currentTest.isFinished())
        {
            int row = questionTable.getSelectedRow();
            if (row != -1)
            {
                currentIndex = row;
                // pendingRow carries the chosen view row into startTest, which applies it and then
                // clears it.
                pendingRow = currentIndex;
                startTest();
            }
        }
        else
        {
            int retVal = JOptionPane.showConfirmDialog(this,
                                                              "<html>This test is still in progress.<br>"
                                                                      + "Click YES to continue the test from the selected question, or <br>"
                                                                      + "NO to continue the test from where you left it last.",
                                                              "Exam Alert", JOptionPane.YES_NO_CANCEL_OPTION);

            if (retVal == JOptionPane.YES_OPTION)
            {
                int row = questionTable.getSelectedRow();
                if (row != -1)
                {
                    currentIndex = row;
                    pendingRow = currentIndex;
                    startTest();
                }
            }
            else if (retVal == JOptionPane.NO_OPTION)
            {
                pendingRow = -1;
                this.startTest();
            }
        }
    }

    /**
     * Finishes the attempt. It stamps the times, lets the attempt grade itself, records missed
     * qids and Leitner changes, publishes model-update events, adds a progress-report entry, and
     * then refreshes the view and announces TESTFINISHED. A failed save only shows an error
     * dialog, and the later steps still run.
     */
    public void evaluateTest()
    {
        // An attempt finished without ever being started still gets a start time, so both times
        // exist for the report and the labels.
        if (currentTest.getStarttime() == null)
        {
            currentTest.setStarttime(new Date());
        }
        currentTest.setFinishtime(new Date());

        //Find the question that were answered incorrectly and update missed questions info
        ArrayList wrongQids = currentTest.evaluate();
        MissedQuestions missed = store.getMissedQuestions();
        // The wrong qids go into the store's in-memory missed list before the save, so that list
        // is updated even if writing it fails.
        missed.getQids().addAll(wrongQids);
        try
        {
            store.save(missed);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Unable to store missed questions due to File System issue : "
                                                        + ex.getMessage(), "Exam Alert", JOptionPane.ERROR_MESSAGE);
        }

        // Stopped once the attempt is graded, so no later tick decrements its clock or rewrites
        // the dialog title.
        if (timer != null)
        {
            timer.stop();
            timer = null;
        }

        //Reset the Leitner level of missed questions and raise it for correctly answered ones.
        LeitnerData leitnerData = store.getLeitnerData();
        String qid;
        for (Object wrongQid : wrongQids)
        {
            qid = (String) wrongQid;
            leitnerData.resetLeitnerLevel(qid);
            leitnerData.incrementMissedCount(qid);
        }
        // For example, with qids A, B and C where B was wrong, B was reset and its missed count
        // raised above, while A and C each get increaseLeitnerLevel if isAnsweredRight reports
        // them correct.
        for (String testQid : currentTest.getQids())
        {
            qid = testQid;
            if (currentTest.isAnsweredRight(qid))
                leitnerData.increaseLeitnerLevel(qid);
        }
        try
        {
            store.save(leitnerData);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Unable to store Leitner levels due to File System issue : "
                                                        + ex.getMessage(), "Exam Alert", JOptionPane.ERROR_MESSAGE);
        }

        // One MODEL_UPDATED event each for the Leitner, missed and marked question data, each
        // carrying the attempt, so listeners for those node kinds can reload.
        dispatch(new ViewEvent(ViewEvent.EventType.MODEL_UPDATED, NodeKind.LEITNERDATA, this, null, null, currentTest));
        dispatch(new ViewEvent(ViewEvent.EventType.MODEL_UPDATED, NodeKind.MISSEDQUESTIONS, this, null, null, currentTest));
        dispatch(new ViewEvent(ViewEvent.EventType.MODEL_UPDATED, NodeKind.MARKEDQUESTIONS, this, null, null, currentTest));

        //Now store the result.
        ProgressReport report = store.getProgressReport();
        // Answering No still records a report entry, but with -1 in place of the real score.
        int response = JOptionPane.showConfirmDialog(this,
                                                            "Would you like to include this test in your overall performance report?",
                                                            "Exam Alert", JOptionPane.YES_NO_OPTION);
        // Computed once and used for both the report entry and the chart below.
        Map sectionwiseReports = currentTest.getSectionwiseReportsNew(bank);
        if (response == JOptionPane.YES_OPTION)
            report
                    .addScoreNew(currentTest.getFinishtime(),
                                        sectionwiseReports,
                                        currentTest.getScore(),
                                        currentTest.getEnvname(),
                                        currentTest.getCrtname(),
                                        currentTest.getName());
        else
            report
                    .addScoreNew(currentTest.getFinishtime(),
                                        sectionwiseReports,
                                        -1,
                                        currentTest.getEnvname(),
                                        currentTest.getCrtname(),
                                        currentTest.getName());
        try
        {
            store.save(report);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Unable to store results due to File System issue : "
                                                        + ex.getMessage(), "Exam Alert", JOptionPane.ERROR_MESSAGE);
        }

        tabbedPane.setEnabledAt(1, true);
        performanceChart.populateByRatio((int) currentTest.getPasspercent(), sectionwiseReports);
        this.refreshView();
        // Dispatched last, after the chart and labels already show the finished state.
        dispatch(new ViewEvent(ViewEvent.EventType.TESTFINISHED, NodeKind.TESTRUN, this, null, null, currentTest));
    }

    /**
     * Acts only while a timer is running. It records a finish time, which refreshView reads as
     * Paused, and stores the current question as a model index, so the position stays correct
     * however the table is later sorted.
     */
    public void pauseTest()
    {
        if (timer != null)
        {
            timer.stop();
            timer = null;
            currentTest.setFinishtime(new Date());
            // For example, if sorting has put model row 7 at view row 0 and currentIndex is 0, the
            // attempt stores 7 as its current question.
            currentTest.setCurrentquestion(rowMapper.toModelIndex(currentIndex));
            statusLabel.setText("Paused");
            pauseButton.setEnabled(false);
        }
    }

    /**
     * Has two paths. A first start sets the times and the countdown; a resume works out which
     * question to open. Both dispatch CONTINUETEST with the attempt, so whatever shows the
     * questions can open it, and both start a one-second timer unless the attempt is finished.
     */
    public void startTest()
    {
        if (currentTest.getStarttime() == null)
        {
            currentTest.setStarttime(new Date());
            currentTest.setFinishtime(null);
            // The countdown starts at the full allotted seconds, and TimerListener decrements it
            // on every tick.
            currentTest.setSecondsremaining(currentTest.getTotalsecs());
            // A chosen view row is stored as a model index. Without one, the saved model index is
            // turned into the view row to select instead.
            if (this.pendingRow != -1)
            {
                currentTest.setCurrentquestion(rowMapper.toModelIndex(pendingRow));
            }
            else
            {
                currentIndex = rowMapper.toViewIndex(currentTest.getCurrentquestion());
            }
            this.pendingRow = -1;
            dispatch(new ViewEvent(ViewEvent.EventType.CONTINUETEST, NodeKind.TESTRUN, this, null, null, currentTest));
            timer = new Timer(1000, timerListener);
            timer.start();
        }
        else
        {
            // A chosen row wins. Otherwise, a currentIndex of 0 with a saved question means the
            // saved question is selected, which restores a paused position after a reload. Any
            // other non-negative currentIndex is saved as the current question.
            if (this.pendingRow != -1)
            {
                currentIndex = pendingRow;
                currentTest.setCurrentquestion(rowMapper.toModelIndex(currentIndex));
            }
            else if (currentIndex == 0 && currentTest.getCurrentquestion() > -1)
            {
                currentIndex = rowMapper.toViewIndex(currentTest.getCurrentquestion());
            }
            else if (currentIndex > -1)
            {
                currentTest.setCurrentquestion(rowMapper.toModelIndex(currentIndex));
            }
            else if (currentTest.getCurrentquestion() <= -1)
            {
                // Reached only when currentIndex is negative and there is no saved question; in
                // that case the first row is used.
                if (currentIndex < 0)
                {
                    if (this.pendingRow != -1)
                    {
                        currentIndex = pendingRow;
                    }
                    else
                    {
                        currentIndex = 0;
                    }
                }
                currentTest.setCurrentquestion(rowMapper.toModelIndex(currentIndex));
            }
            // Clamps the current question so a negative value is never carried into CONTINUETEST.
            if (currentTest.getCurrentquestion() < 0)
            {
                currentTest.setCurrentquestion(0);
            }
            pendingRow = -1;
            // Clearing the finish time marks a resumed test as in progress again; a finished test
            // keeps its finish time, so reopening it is only a review.
            if (!currentTest.isFinished())
            {
                currentTest.setFinishtime(null);
            }
            dispatch(new ViewEvent(ViewEvent.EventType.CONTINUETEST, NodeKind.TESTRUN, this, null, null, currentTest));

            if (!currentTest.isFinished())
            {
                // Creates a timer only when none is running, so repeated Continue clicks during a
                // running test don't start a second one.
                if (timer == null)
                {
                    timer = new Timer(1000, timerListener);
                    timer.start();
                }
            }
        }
    }

    /**
     * Reads eight comma-separated widths from the preference key r_trp_cw, defaulting to the
     * built-in list. Any parse problem, such as a non-number or fewer than eight entries, restores
     * all the defaults, and entries after the eighth are ignored. The widths are applied to
     * columns by position.
     */
    private void restoreColumnWidths()
    {
        String trp_cw = AppPreferences2.getInstance().preferences.get("r_trp_cw", "40,70,70,120,160,120,340,240");
        int[] cw = {40, 70, 70, 120, 160, 120, 340, 240};
        if (trp_cw != null && trp_cw.trim().length() > 0)
        {
            try
            {
                String[] cws = trp_cw.split(",");
                for (int j = 0; j < cw.length; j++)
                {
                    cw[j] = Integer.parseInt(cws[j].trim());
                }
            }
            catch (Exception ex)
            {
                cw = new int[]{40, 70, 70, 120, 160, 120, 340, 240};
                System.out.println("Exception in getting trp_cw " + ex);
            }
        }

        TableColumnModel tcm = questionTable.getColumnModel();
        tcm.getColumn(0).setPreferredWidth(cw[0]);
        tcm.getColumn(1).setPreferredWidth(cw[1]);
        tcm.getColumn(2).setPreferredWidth(cw[2]);
        tcm.getColumn(3).setPreferredWidth(cw[3]);
        tcm.getColumn(4).setPreferredWidth(cw[4]);
        tcm.getColumn(5).setPreferredWidth(cw[5]);
        tcm.getColumn(6).setPreferredWidth(cw[6]);
        tcm.getColumn(7).setPreferredWidth(cw[7]);
    }

    /**
     * Collects each visible column's current width into its model-column slot, so a reordered
     * table still saves widths in model order. If any width is zero, nothing is stored.
     */
    public void saveColumnWidths()
    {
        try
        {
            int vColIndex, mColIndex, width, j;
            TableColumn column = null;
            TableColumnModel tcm = questionTable.getColumnModel();
            int[] cws = new int[8];
            boolean diderror = false;
            for (vColIndex = 0; vColIndex < 8; vColIndex++)
            {
                column = tcm.getColumn(vColIndex);
                mColIndex = column.getModelIndex();
                width = column.getWidth();
                cws[mColIndex] = width;
                if (cws[mColIndex] == 0)
                    diderror = true;
            }
            if (!diderror)
            {
                StringBuilder cw = new StringBuilder();
                for (j = 0; j < cws.length; j++)
                {
                    cw.append(cws[j] + ",");
                    // The stored value ends with a comma, for example
                    // "40,70,70,120,160,120,340,240,", and String.split drops the trailing empty
                    // entry when restoreColumnWidths reads it back.
                    AppPreferences2.getInstance().preferences.put("r_trp_cw", cw.toString());
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("Exception in storing trp_cw " + ex);
        }
    }

    public void onTick()
    {
    }

    /**
     * Keeps the part of the title before the word Time and appends the remaining time. For
     * example, "Quiz   Time Left - 00:00:05" becomes "Quiz   Time Left - 00:00:04". At zero or
     * below it switches to OVER LIMIT and shows the overrun as a positive time, so -75 gives OVER
     * LIMIT 00:01:15.
     */
    public void updateTimerTitle()
    {
        if (timer != null)
        {
            int secondsRemaining = currentTest.getSecondsremaining();
            String currTitle = parentDialog.getTitle();
            int pos = currTitle.indexOf("Time");
            if (pos > -1)
            {
                currTitle = currTitle.substring(0, pos).trim();
            }
            if (secondsRemaining <= 0)
            {
                parentDialog.setTitle(currTitle + "   Time Left - OVER LIMIT "
                                              + TestRunPanel.formatSeconds(-secondsRemaining));
            }
            else
            {
                parentDialog.setTitle(currTitle + "   Time Left - "
                                              + TestRunPanel.formatSeconds(secondsRemaining));
            }
        }
    }

    /**
     * Moves currentIndex one view row down, selects that row and returns its question, looked up
     * by model row and then qid. On the last row it returns null without moving.
     */
    public Object getNext()
    {
    	if(rowMapper.getRowCount() <= currentIndex + 1)
    	{
    		return null;
    	}
    	
    	currentIndex++;
        int row = rowMapper.toModelIndex(currentIndex);
        this.questionTable.setRowSelectionInterval(currentIndex, currentIndex);
        return questionsById.get(this.currentTest.getQids()[row]);
    }

    /**
     * Mirror of getNext: at row 0 it returns null; otherwise it moves up one view row, selects it
     * and returns that question.
     */
    public Object getPrevious()
    {
    	if(0 > currentIndex - 1)
    	{
    		return null;
    	}
    	
    	currentIndex--;
        int row = rowMapper.toModelIndex(currentIndex);
        this.questionTable.setRowSelectionInterval(currentIndex, currentIndex);
        return questionsById.get(this.currentTest.getQids()[row]);
    }

    public boolean hasNext()
    {
        //Report true only if there is another question, which truly exists.
        return (rowMapper.getRowCount() > currentIndex + 1);
    }

    public boolean hasPrevious()
    {
        //Report true only if there is another question, which truly exists.
        return (this.currentIndex != 0);
    }

    /**
     * A negative index, or one at or past the row count, returns null and leaves the current row
     * unchanged. Otherwise it selects that view row and returns its question, untyped.
     */
    public Object get(int index)
    {
    	if(!(rowMapper.getRowCount() > index) || !(index >= 0))
    	{
    		return null;
    	}
    	
    	this.currentIndex = index;
        int row = rowMapper.toModelIndex(currentIndex);
        this.questionTable.setRowSelectionInterval(currentIndex, currentIndex);
        return questionsById.get(this.currentTest.getQids()[row]);
    }

    /**
     * Same selection as get, but an out-of-range index throws a RuntimeException naming the index
     * and row count, and the result is typed as Question.
     */
    public Question setCurrentIndex(int index)
    {
    	if(!(rowMapper.getRowCount() > index) || !(index >= 0))
    	{
    		throw new RuntimeException("Invalid index to setCurrentIndex "
                    + index
                    + " row count "
                    + rowMapper.getRowCount());
    	}
    	
    	this.currentIndex = index;
        int row = rowMapper.toModelIndex(currentIndex);
        this.questionTable.setRowSelectionInterval(currentIndex, currentIndex);
        return (Question) questionsById.get(this.currentTest.getQids()[row]);
    }

    /**
     * Searches the attempt's qids in turn for the question's qid and returns the view row of the
     * match, or -1 when the question is not in this attempt. o must be a Question, or the cast
     * throws.
     */
    public int getIndex(Object o)
    {
        String qid = ((Question) o).getQid();
        int index = -1;
        String qids[] = this.currentTest.getQids();
        for (int i = 0; i < qids.length; i++)
        {
            if (qid.equals(qids[i]))
            {
                return rowMapper.toViewIndex(i);
            }
        }
        return index;
    }

    /**
     * Counts the attempt's qids, or zero when the attempt has no qid array.
     */
    public int getCount()
    {
        if (this.currentTest.getQids() == null)
        {
            return 0;
        }
        else
        {
            return this.currentTest.getQids().length;
        }
    }

    /**
     * Reselects currentIndex in the table as a side effect before returning its question.
     */
    public Object getCurrentObject()
    {
        this.questionTable.setRowSelectionInterval(currentIndex, currentIndex);
        return questionsById.get(this.currentTest.getQids()[rowMapper.toModelIndex(currentIndex)]);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Shared by the Marked, Attempt and Result columns. It draws no text, only an icon chosen by
     * the Integer code the model returns: 10 and 20 get the plain tick, 19 the incomplete tick, 30
     * the right tick and 31 the wrong tick, and every other code is blank.
     */
    public class StatusCellRenderer extends DefaultTableCellRenderer
    {
        public StatusCellRenderer()
        {
            super();
            super.setHorizontalAlignment(SwingConstants.CENTER);
        }

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
            JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                                                                               value,
                                                                               isSelected,
                                                                               hasFocus,
                                                                               row,
                                                                               column);
            // The same label is reused for every cell, so text and icon are cleared each time;
            // otherwise a code that sets no icon would show the previous cell's icon.
            label.setText("");
            label.setIcon(null);
            
            // A value that is not an Integer, such as the empty string for a missing question,
            // leaves status at 0 and falls to the blank default.
            int status = 0;
            try
            {
                status = ((Integer) value).intValue();
            }
            catch (Exception ex)
            {
            }

            switch (status)
            {
            case 10:// marked
                label.setIcon(tickIcon);
                break;
            case 11:// unmarked
                break;
            case 19:// incomplete
                label.setIcon(incompleteTickIcon);
                break;
            case 20:// complete
                label.setIcon(tickIcon);
                break;
            case 21:// unanswered
                break;
            case 30:// correct answer
                label.setIcon(rightTickIcon);
                break;
            case 31:// wrong answer
                label.setIcon(wrongTickIcon);
                break;
            case 32:// Pending evaluation
                break;
            default:
                break;
            }

            return label;
        }
    }

    public static void showDemoFrame(String args[]) throws Exception
    {
        JFrame frame = new JFrame();
        frame.setTitle("asdf");
        frame.setSize(400, 400);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new TestRunPanel(null, null));
        frame.setVisible(true);

    }
    
    /**
     * Runs on the Swing event thread once a second. It decrements the attempt's remaining seconds
     * and rewrites the dialog title. The alert appears on the tick where decrementSecondsremaining
     * returns 0, and the timer keeps running afterwards, with updateTimerTitle showing any
     * overrun.
     */
    private class TimerListener implements ActionListener
    {
        public void actionPerformed(ActionEvent actionevent)
        {
            if (TestRunPanel.this.currentTest.decrementSecondsremaining() == 0)
            {
                JOptionPane.showMessageDialog(TestRunPanel.this, "Time is over. Ideally, you should stop working on the test!!!", "Exam Alert", JOptionPane.INFORMATION_MESSAGE);
            }
            TestRunPanel.this.updateTimerTitle();
        }
    }

    /**
     * Eight columns, each computed per cell from currentTest, the store and the bank. Columns 1 to
     * 3 return the Integer codes below, which StatusCellRenderer turns into icons.
     */
    private class TestTableModel extends BaseTableModel
    {
        /**
         * The Marked column uses 10 and 11, Attempt uses 19, 20 and 21, and Result uses 30, 31 and
         * 32. The renderer's switch and statusTextByValue depend on these exact numbers.
         */
        public Integer markedValue = new Integer(10);
        public Integer unmarkedValue = new Integer(11);
        public Integer incompleteValue = new Integer(19);
        public Integer completeValue = new Integer(20);
        public Integer notAnsweredValue = new Integer(21);
        public Integer correctValue = new Integer(30);
        public Integer wrongValue = new Integer(31);
        public Integer pendingValue = new Integer(32);

        /**
         * These names are also the lookup keys in setColumnRenderers, and each name's position is
         * its model column index.
         */
        String colNames[] = {"S No", "Marked", "Attempt", "Result", "Exam Objective", "Difficulty Level", "Problem Statement", "Note"};

        /**
         * Every model instance writes the same three entries into the shared static tooltip map,
         * so creating more panels overwrites them with identical text.
         */
        public TestTableModel()
        {
            statusTextByValue.put(incompleteValue, "Incomplete");
            statusTextByValue.put(completeValue, "Complete");
            statusTextByValue.put(notAnsweredValue, "Not Answered");
        }

        /**
         * Columns 0 to 3 are declared Integer, the type getValueAt returns for them; the rest are
         * text.
         */
        public Class getColumnClass(int c)
        {
            if (c <= 3)
            {
                return Integer.class;
            }
            return String.class;
        }

        public String getColumnName(int column)
        {
            return colNames[column];
        }

        /**
         * Zero before update() has run or when the attempt has no qid array, so the table can
         * render empty.
         */
        public int getRowCount()
        {
            if (currentTest == null || currentTest.getQids() == null)
            {
                return 0;
            }
            else
            {
                return currentTest.getQids().length;
            }
        }

        public int getColumnCount()
        {
            return colNames.length;
        }

        /**
         * row is a model row; currentTest.get(row) supplies its question, and when that is null
         * every column shows an empty string.
         */
        public Object getValueAt(int row, int col)
        {
            Question q = (Question) currentTest.get(row);
            if (q == null)
                return "";
            Boolean b;
            String sectionName;
            Object userResponsesObj;
            boolean userRespArray[];
            boolean userRespArray2D[][];
            OptionQuestion singleQuestion;
            HashMap pmqResponses;
            Set pmqKeys;
            Map.Entry pmqEntry;
            String tmp;
            tmp = "";
            int cntr1,cntr2;
            Note n;
            List sections;
            Object ret[];
            String bankid;
            switch (col)
            {
            case 0: // serial number
                // Returns the 1-based position of this question's qid in the attempt, so the third
                // qid gives 3; -1 if it is not found.
                for (int k = 0; k < currentTest.getQids().length; k++)
                {
                    if (currentTest.getQids()[k].equals(q.getQid()))
                    {
                        return k + 1;
                    }
                }
                return -1;
            case 1: // Marked
            	// Read from the store on each paint, so a question marked elsewhere shows its tick
            	// after the next table refresh.
            	return store.getMarkedQuestions().isMarked(q.getQid())?this.markedValue:this.unmarkedValue;
            case 2: // Attempted?
                // Classifies the stored response by its runtime type. No response is Not Answered.
                // Boolean arrays count chosen options, a String counts if it is not blank, and a
                // HashMap counts if any value is non-blank text. Any other type is Complete.
                userResponsesObj = currentTest.getUserresponse(q.getQid());
                if (userResponsesObj == null)
                {
                    return notAnsweredValue;
                }
                else
                {
                    userRespArray = new boolean[0];
                    userRespArray2D = new boolean[0][];
                    if (userResponsesObj instanceof boolean[][])
                    {
                        cntr1 = 0;
                        // Counts the inner arrays whose first flag is set; only index 0 of each
                        // inner array is read.
                        for (boolean[] chosenOptions : (boolean[][]) userResponsesObj)
                        {
                            if (chosenOptions[0] == true)
                            {
                                cntr1++;
                            }
                        }

                        
                        if (cntr1 > 0)
                        {
                            // Complete only when as many options are chosen as there are correct ones.
                            if(!currentTest.isShownoc())
                            {
                            	return completeValue;
                            }
                            // When the attempt shows the number of correct options, the chosen
                            // count must equal the question's correct count. For example, 2 chosen
                            // where 3 are correct gives Incomplete, 3 chosen gives Complete, and
                            // choosing more than 3 is also Incomplete.
                            try
                            {
                                singleQuestion = (OptionQuestion) q.getSpecificPart();
                                cntr2 = 0;
                                for (ChoiceOption option : (List<ChoiceOption>) singleQuestion.getOptions())
                                {
                                    if (option.isCorrect())
                                    {
                                        cntr2++;
                                    }
                                }

                                if (cntr1 == cntr2)
                                {
                                    return completeValue;
                                }
                                return incompleteValue;
                            }
                            catch (Exception ex)
                            {
                                // If the question is not an OptionQuestion, or reading its options
                                // fails, the stack trace is printed and the answer counts as
                                // Complete.
                                ex.printStackTrace();
                                return completeValue;
                            }
                        }
                        return notAnsweredValue;
                    }
                    else if (userResponsesObj instanceof boolean[])
                    {
                        cntr1 = 0;
                        // Single-level flags follow the same rule: each true entry counts as one
                        // chosen option.
                        for (boolean chosenOption : (boolean[]) userResponsesObj)
                        {
                            if (chosenOption)
                            {
                                cntr1++;
                            }
                        }

                        if(cntr1 > 0)
                        {
                        	if(!currentTest.isShownoc())
                        	{
                        		return completeValue;
                        	}
                            
                            try
                            {
                                singleQuestion = (OptionQuestion) q.getSpecificPart();
                                cntr2 = 0;
                                for (ChoiceOption option : (List<ChoiceOption>) singleQuestion.getOptions())
                                {
                                    if (option.isCorrect())
                                    {
                                        cntr2++;
                                    }
                                }

                                if (cntr1 == cntr2)
                                {
                                    return completeValue;
                                }
                                return incompleteValue;
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                return completeValue;
                            }
                        }
                        return notAnsweredValue;
                    }
                    else if (userResponsesObj instanceof String)
                    {
                        tmp = (String) userResponsesObj;
                        // Whitespace-only text counts as Not Answered.
                        if (tmp.trim().length() > 0)
                        {
                            return completeValue;
                        }
                        else
                        {
                            return notAnsweredValue;
                        }
                    }
                    else if (userResponsesObj instanceof HashMap)
                    {
                        // Answered when at least one entry holds non-blank text.
                        pmqResponses = (HashMap) userResponsesObj;
                        pmqKeys = pmqResponses.entrySet();
                        b = new Boolean(false);
                        tmp = "";
                        for (Object pmqKey : pmqKeys)
                        {
                            pmqEntry = (Map.Entry) pmqKey;
                            // Only String values are considered; a non-String or null value never
                            // makes the question count as answered.
                            if (pmqEntry.getValue() != null && pmqEntry.getValue() instanceof String
                                    && ((String) pmqEntry.getValue()).trim().length() > 0)
                            {
                                b = new Boolean(true);
                                break;
                            }
                        }

                        if (b)
                        {
                            return completeValue;
                        }
                        else
                        {
                            return notAnsweredValue;
                        }
                    }
                    else
                    {
                        return completeValue;
                    }
                }
            case 3: // Correct?
                // Graded only once the attempt is finished. Before that, every row returns Pending
                // (32), which the renderer leaves blank.
                if (currentTest.isFinished())
                {
                    if (currentTest.isAnsweredRight(q.getQid()))
                    {
                        return correctValue;
                    }
                    else
                    {
                        return wrongValue;
                    }
                }
                else
                {
                    return pendingValue;
                }
            case 4: // Section
                // Uses the first section the bank lists for the question, or Miscellaneous when
                // there is none.
                sectionName = "Miscellaneous";
                sections = bank.getSectionsForQuestion(q);
                if (sections != null && sections.size() != 0)
                {
                    sectionName = ((Section) sections.get(0)).getName();
                }
                return sectionName;
            case 5: // Level
                // A toughness value with no level in the map shows "Not Specified".
                ToughnessLevel level = (ToughnessLevel)toughnessLevels.get(q.getToughness());
                if (level == null)
                	return "Not Specified";
                else
                	return level.getName();
            case 6: // Problem Statement
                ret = null;
                tmp = ""; //problem statement
                // Plain-text statements go through App.toHtml with the bank id. When its first
                // element is TRUE, the second element is wrapped in html and body tags; otherwise
                // the raw text is used. This text is also the column's tooltip.
                if (!q.isHTML())
                {
                    bankid = ((AppConfig) bank.getBankMetaData().getValue()).getBankid();
                    ret = App.toHtml(bankid, q.getProblemstatement());
                    if (Boolean.TRUE.equals(ret[0]))
                    {
                        tmp = "<html><body>" + ret[1] + "</body></html>";
                    }
                    else
                    {
                        tmp = q.getProblemstatement();
                    }
                }
                else
                {
                    tmp = q.getProblemstatement();
                    // HTML statements are wrapped only when neither lower-case nor upper-case html
                    // tag appears, so Swing renders them as HTML.
                    if (tmp.indexOf("<html>") <= -1 && tmp.indexOf("<HTML>") <= -1)
                    {
                        tmp = "<html><body>" + tmp + "</body></html>";
                    }
                }
                return tmp;
            case 7: // Note
                tmp = "";
                n = store.getNote(q.getQid());
                if (n != null)
                    tmp = n.getTitle() + ":" + n.getValue();
                return tmp;
            }
            return "asdf";
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, each padded to at least two
     * digits. For example, 3725 is 1 hour, 2 minutes and 5 seconds, giving 01:02:05, and 360000
     * gives 100:00:00.
     */
    private static String formatSeconds(int secondsRemaining)
    {
        int hr = secondsRemaining / 3600;
        int min = (secondsRemaining - hr * 60 * 60) / 60;
        int sec = (secondsRemaining - hr * 60 * 60 - min * 60);
        return (hr < 10 ? "0" + hr : "" + hr) + ":" + (min < 10 ? "0" + min : "" + min) + ":"
                      + (sec < 10 ? "0" + sec : "" + sec);
    }

}
