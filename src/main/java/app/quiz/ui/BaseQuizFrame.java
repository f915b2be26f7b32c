/*
 * Builds the quiz window that shows one question at a time from a question bank, or the overview
 * table of a test attempt, and records answers, marks, notes and Leitner results into a study
 * store. BaseQuizFrame stacks inner panels (header, problem, images, options, explanation, notes)
 * inside a scroll pane with a navigation bar beneath it, and switchView swaps that stack for the
 * TestRunPanel overview. Callers enter through showQuestion, showQuestionAt or startTest, which
 * set the shared fields currentTest, currentQuestion and currentIndex. refreshView then has every
 * inner panel redraw itself from those fields. Button clicks and Enter in the number field come
 * back to actionPerformed, which first stores the answer and mark for the question being left and
 * then moves or evaluates. Timed attempts run a one-second Swing timer that counts down in the
 * attempt and in the window title.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.Question;
import app.bank.SelectManyQuestion;
import app.bank.SelectOneQuestion;
import app.bank.ChoiceOption;
import app.bank.DragDropQuestion;
import app.bank.ImageInfo;
import app.bank.OptionQuestion;
import app.bank.Section;
import app.bank.SingleChoicePart;
import app.bank.ToughnessLevel;
import app.security.App;
import app.security.Platform;
import app.ui.ActionRequest;
import app.ui.BookmarkPanel;
import app.ui.BasePanel;
import app.ui.DataPanel;
import app.ui.DialogHelper;
import app.ui.DndDialog2;
import app.ui.EscapeCloseDialog;
import app.ui.EventForwarder;
import app.ui.NodeKind;
import app.ui.Navigable;
import app.ui.PrintLabel;
import app.ui.Session;
import app.ui.TextPanel;
import app.ui.TextUtil;
import app.ui.UiFactory;
import app.ui.ViewEvent;
import study.storage.LeitnerData;
import study.storage.Note;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;
import app.bank.SerializableBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Abstract base for the quiz window, and create picks the concrete subclass by platform. All inner
 * panels are inner classes that read the frame's current question and test fields directly, so
 * those fields must be set before any panel is refreshed.
 */
public abstract class BaseQuizFrame extends EventForwarder implements KeyListener, ActionListener, Session {

   /**
    * Inner panels stacked top to bottom in outermostPanel; each is built in the constructor before
    * layoutPanels adds it.
    */
   final HeaderPanel  headerPanel;
   final AbstractProblemPanel problemPanel;
   final OptionsPanel optionsPanel;
   final NavigationPanel navigationPanel;
   final ExplanationPanel explanationPanel;
   final NotePanel notePanel;
   final ImagePanel imagePanel;   
   final PrintLabel printLabel;

   volatile GridBagConstraints optionsConstraints, explConstraints, noteConstraints;
   
   /**
    * Scrollable column holding every question panel; it tracks the viewport width, so long text
    * wraps instead of scrolling sideways.
    */
   final JPanel outermostPanel;
   final BankManager bank;
   /**
    * Stores attempts, marks, notes and Leitner data. It may be null, in which case marks read as
    * unmarked and the note refresh is skipped outside attempts.
    */
   final StudyDataStore testStore;
   /**
    * Maps a toughness value, as an Integer key, to its ToughnessLevel, taken from the bank;
    * updateTitle reads it.
    */
   final HashMap toughnessLevels;
   /**
    * Maps an image id to its ImageInfo, taken from the bank; ImagePanel looks up each id a
    * question lists.
    */
   final HashMap imagesById;
   final JScrollPane contentScroll;
   /**
    * Overview table of a test attempt. It keeps its own current row, and next and previous follow
    * that row for non-Leitner attempts.
    */
   final TestRunPanel navigator;
   final AppConfig bankInfo;
   /**
    * Discussion server base, or null when the bank's value is null or blank; the Discuss button
    * does nothing while it is null.
    */
   final String serverUrl;
   /**
    * Shared by every quiz window; applyColors pushes a changed value to the panels.
    */
   public static volatile Color backgroundColor = Color.white;
   volatile Dimension windowSize = new Dimension(670,500);

   
   static {
      // Reads the bgcolor system property as a decimal RGB integer, so 16777215 gives white; a
      // missing or unparsable value keeps white.
      try {
         if( System.getProperty("bgcolor") != null ) {
            backgroundColor = new Color ( Integer.parseInt(System.getProperty("bgcolor")) );
         }
      }
      catch(Exception e) {}
   }

   /**
    * Question shown now; every inner panel reads it when it refreshes.
    */
   volatile Question currentQuestion;
   /**
    * currentIndex is zero-based within currentTest and is shown to the user plus one;
    * questionCount feeds the 'of N' label.
    */
   volatile int questionCount=1, currentIndex=0;
   /**
    * Reused carrier that hands the store's notes to NotePanel.update.
    */
   final ActionRequest noteObservable = new ActionRequest();
   
   /**
    * Question source being shown: null for a single question, a QuizAttempt for tests and Leitner
    * practice, or another Navigable.
    */
   volatile Navigable currentTest = null;
   /**
    * Reused carrier that hands currentTest to the overview table in showOverview.
    */
   final ActionRequest updateObservable = new ActionRequest();

   /**
    * Minimum size given to the problem view on macOS when the question has a statement.
    */
   static final Dimension osxMinSize = new Dimension(100, 10);

   // resize needs to trigger validate
   Runnable resizeRunnable = new Runnable()
   {
      public void run() {
         outermostPanel.scrollRectToVisible(visibleRect);
         int hmax = contentScroll.getHorizontalScrollBar().getMaximum();
         int vmax = contentScroll.getViewport().getExtentSize().width;
         int vheight = contentScroll.getVerticalScrollBar().getMaximum();
         if( hmax > vmax  && vmax != 0) {
           Dimension dim = new Dimension(vmax, -1);
	   outermostPanel.setSize(dim);
	   outermostPanel.setMaximumSize(dim);
	   outermostPanel.setPreferredSize(dim);
           outermostPanel.validate();
         }
      }
   };
   /**
    * Posted after each refresh so a newly shown question starts scrolled to the top-left corner.
    */
   final Runnable scrollRunnable = new Runnable()
   {
      public void run()
      {
         outermostPanel.scrollRectToVisible(visibleRect);
      }
   };
   
   /**
    * The 10x10 rectangle at the origin that both runnables scroll into view, which is the top of
    * the content.
    */
   final Rectangle visibleRect = new Rectangle(0, 0, 10, 10);

   private static final int LINE_BREAK_CODE = 174;
   /**
    * Put in place of each <br> before LegacyProblemPanel.copyToClipboard renders HTML to plain
    * text, then turned into CRLF afterwards.
    */
   final private static String lineBreakMarker = "\u00ae";  //marker to inject in htmldoc/text instead of newline that cannot be changed

   /**
    * Drag-and-drop dialog opened from OptionsPanel; its answers are read back when it fires
    * DNDVIEW_OK.
    */
   volatile DndDialog2 dragDropFrame;
   /**
    * Set after a Leitner evaluation and cleared whenever another question is shown.
    */
   private volatile boolean answerEvaluated = false;

   /**
    * Lazy DOTALL groups, so each <java> or <code> block ends at its nearest closing tag and may
    * span lines; the tags match in any letter case.
    */
   private static final Pattern javaTagPattern = Pattern.compile("<java>(.*?)</java>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
   private static final Pattern codeTagPattern = Pattern.compile("<code>(.*?)</code>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
   /**
    * Returned by expandJavaTags for null input, with flag "false" and empty text; that one array
    * is shared by every such call.
    */
   public static String[] notExpanded = new String[]{"false", ""};

   /**
    * Counts down a timed attempt; startTimer creates it and hiding the window stops it.
    */
   Timer countdownTimer;
    
   /**
    * Built once and reused for each showing, so its check box keeps its state between showings.
    */
   private DragDropWarningPanel dndWarningPanel = new DragDropWarningPanel();

   /**
    * macOS gets QuizWindowMac2 and every other platform gets QuizWindow.
    */
   public static BaseQuizFrame create(JFrame parent, BankManager bank, final StudyDataStore testStore) {
      if( Platform.isMac() ) {
         return  new QuizWindowMac2(parent, bank, testStore);
      }
      return new QuizWindow(parent, bank, testStore);
   }
   
   /**
    * Field order matters. bank and bankInfo must be set before HeaderPanel and ExplanationPanel
    * are built, because their constructors read the bank labels and the bank id. printLabel must
    * exist before HeaderPanel adds it to its row.
    */
   protected BaseQuizFrame(JFrame parent, BankManager bank, 
	   final StudyDataStore testStore) {
	   
	   super(parent);
      this.bank = bank;
      this.testStore = testStore;
      // The bank metadata value is cast to AppConfig; its bank id keys note and explanation
      // rendering.
      this.bankInfo = (AppConfig) this.bank.getBankMetaData().getValue();
      String surl = this.bankInfo.getServerurl();
      // A blank server URL becomes null, so later checks need only test for null.
      this.serverUrl = (surl == null || surl.trim().length() == 0) ? null : surl.trim();
      
      this.navigator = new TestRunPanel(bank, testStore);
      this.imagesById = (HashMap)(bank.getImgs().getValue());
      // The overview table sends its events back to handleEvent.
      navigator.setHandler(this);

      outermostPanel = new ScrollableContentPanel();
      outermostPanel.setName("outermost_scrollablejpanel");
      printLabel = new PrintLabel(outermostPanel);
      headerPanel = new HeaderPanel();
      headerPanel.setName("headerPanel");

      // macOS shows the problem in an HTML label; other platforms use an editor pane or a text
      // area.
      problemPanel = Platform.isMac() ? new ModernProblemPanel():new LegacyProblemPanel();

      problemPanel.setName("probPanel");
      imagePanel = new ImagePanel();
      imagePanel.setName("imgPanel");
      
      optionsPanel = new OptionsPanel();
      optionsPanel.setName("opsPanel");
      explanationPanel = new ExplanationPanel();
      explanationPanel.setName("explPanel");
      // Gives the explanation viewer the bank's local image cache so explanation HTML can show
      // bank images.
      explanationPanel.setExplanationData(bank.getLocalImageCache().getCache());
      notePanel = new NotePanel();
      notePanel.setName("qnotepanel");
      navigationPanel = new NavigationPanel();
      navigationPanel.setName("butPanel");

      // contentScroll must exist before layoutPanels, which sets its scroll policies and colors.
      contentScroll = new JScrollPane(outermostPanel);
      contentScroll.setName("jsp over outermostPanel");
      toughnessLevels = (HashMap)(bank.getToughnessLevels().getValue());

      UiFactory.installScrollKeys(contentScroll.getVerticalScrollBar());
      
      layoutPanels();

      navigator.parentDialog = this;

      // Closing the window only hides it. setVisible(false) then saves state, so the same frame
      // can be shown again.
      addWindowListener(new WindowAdapter() {
	     @Override
	     public void windowClosing(WindowEvent evt) {
	  	  setVisible(false);
	     }
      });   
      printLabel.setTarget( outermostPanel );
   }
   
   @Override
   public void setVisible(boolean visible) {
      try {
         if (visible) {
            int h = App.settings.preferences.getInt(
               "r_qd_h", 500);
            int w = App.settings.preferences.getInt(
               "r_qd_w", 750);

            if (h <= 0) {
               h = 500;
            }

            if (w <= 0) {
               w = 750;
            }

            windowSize = new Dimension(w, h);

            setSize(windowSize);
            setLocationRelativeTo(MainWindow.frame);
	         outermostPanel.revalidate();
	         problemPanel.revalidate();
	         problemPanel.repaint();
            outermostPanel.repaint();
         }
         else {
            // Saves state only on a real change from visible to hidden, not on repeated hide
            // calls.
            if (isVisible()) { // closed by the window's close box or by Escape
         saveMarkedState();
         // Only attempts are paused and saved here; a plain question or another source has nothing
         // to save.
         if( currentTest instanceof QuizAttempt ) {
            try {
               QuizAttempt qa = ((QuizAttempt)currentTest);
               navigator.saveColumnWidths();
               // Leitner practice is not saved as an attempt here; its results are stored at
               // evaluation time.
               if( qa.getTestenv() != null && qa.getTestenv().isLeitner() ) {
                  if( countdownTimer != null ) countdownTimer.stop();
               }
               else {
                  if( countdownTimer != null ) countdownTimer.stop();
				   navigator.pauseTest();
                  testStore.save(currentTest);
               }
            }
            catch(Exception e) { e.printStackTrace(); }
         }
            }
            App.settings.preferences.putInt(
               "r_qd_h", getSize().height);
            App.settings.preferences.putInt(
               "r_qd_w", getSize().width);
            App.settings.preferences.putInt(
               "r_qd_x", getLocation().x);
            App.settings.preferences.putInt(
               "r_qd_y", getLocation().y);
         }
      } catch (Exception wpe) {
         System.out.println(
            "Warning - Exception in storing window size preferences. Please log in as administrator.");
      }

      super.setVisible(visible);
   }
   
   /**
    * Stacks the panels vertically in add order: header, problem, images, options, explanation,
    * notes. The scroll pane always shows a vertical bar and shows a horizontal one only when
    * needed.
    */
   protected void layoutPanels() {
      outermostPanel.setLayout(new BoxLayout(outermostPanel, BoxLayout.Y_AXIS));
      outermostPanel.setBackground(backgroundColor);

      GridBagConstraints gbc = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);

            gbc.anchor = GridBagConstraints.NORTHWEST;
      outermostPanel.add(headerPanel);

      gbc = UiFactory.gridConstraintsCopy(0, 1, 1, 1, 0, 1, GridBagConstraints.BOTH);

            gbc.anchor = GridBagConstraints.NORTHWEST;
            outermostPanel.add(problemPanel);
      gbc = UiFactory.gridConstraintsCopy(0, 2, 1, 1, 1, 0, GridBagConstraints.BOTH);

            gbc.anchor = GridBagConstraints.NORTHWEST;
            outermostPanel.add(imagePanel);
            imagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);


      optionsConstraints = UiFactory.gridConstraintsCopy(0, 3, 1, 1, 0, 1, GridBagConstraints.BOTH);

            optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
            outermostPanel.add(optionsPanel);
      explConstraints = UiFactory.gridConstraintsCopy(0, 4, 1, 1, 0, 0, GridBagConstraints.BOTH);

            explConstraints.anchor = GridBagConstraints.NORTHWEST;
            outermostPanel.add(explanationPanel);
      noteConstraints = UiFactory.gridConstraintsCopy(0, 5, 1, 1, 0, 0, GridBagConstraints.BOTH);

            noteConstraints.anchor = GridBagConstraints.NORTHWEST;
            outermostPanel.add(notePanel);
      gbc = UiFactory.gridConstraintsCopy(0, 6, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);

            gbc.anchor = GridBagConstraints.SOUTHWEST;

      contentScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      contentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      contentScroll.setWheelScrollingEnabled(true);
      contentScroll.setBorder(null);
      contentScroll.setBackground(backgroundColor);
      contentScroll.getViewport().setBackground(backgroundColor);
   }
   
   /**
    * Removes all three views before adding the chosen ones, so calling it twice in a row never
    * adds a component twice. The navigator view fills the content pane alone; the question view
    * puts the navigation bar at the bottom.
    */
   protected void switchView(boolean navigatorView) {
      getContentPane().remove(contentScroll);
      getContentPane().remove(navigationPanel);
      getContentPane().remove(navigator);

      if (navigatorView) {
         getContentPane().add(navigator);
         navigator.validate();

         // validateTree must run while holding the component tree lock.
         synchronized (getTreeLock()) {
		    validateTree();
         }
      }
      else {
         getContentPane().add(contentScroll);
         getContentPane().add(navigationPanel, BorderLayout.SOUTH);
         contentScroll.validate();
         synchronized (getTreeLock()) {
		    validateTree();
         }
      }

      getContentPane().validate();
      getContentPane().repaint();
   }
   
   /**
    * Loads currentTest into the overview table and titles the window; questionCount follows the
    * attempt.
    */
   private void showOverview() {
      updateObservable.setData(currentTest, NodeKind.TESTRUN);
      navigator.update(updateObservable, null);
      questionCount = currentTest.getCount();
      setTitle("Test Overview");
      navigator.refresh();
   }
   
   /**
    * A non-Leitner QuizAttempt opens on its overview table, and anything else shows q at once.
    * With no source the question counts as 1 of 1.
    */
   public void showQuestion(Question q, Navigable ro) {
      currentTest = ro;
      // Leitner attempts behave like quiz mode and show the question directly.
      if( ro instanceof QuizAttempt && !((QuizAttempt) ro).isLeitner() ) { //we are showing an attempt, activate navigator
         showOverview();
         switchView(true);
      }
      else { //we are in quiz mode
         currentQuestion = q;
         if (ro != null) {
            currentIndex = currentTest.getIndex(q);
            questionCount = currentTest.getCount();
         }
         else {
            currentIndex = 0;
            questionCount = 1;
         }
         
         refreshView();
         switchView(false);
      }
   }
   
   /**
    * Starts an attempt at its first question, starts the countdown, then shows the question view.
    * currentTest must be a QuizAttempt with a test environment, because startTimer reads it.
    */
   public void startTest(QuizAttempt attempt) {
   	currentTest = attempt;
   	currentIndex=0;
	currentQuestion = (Question)currentTest.get(currentIndex);
    questionCount = currentTest.getCount();
    
    startTimer();
    
    refreshView();
    switchView(false);
   }
   
   @Override
   public void handleEvent(ViewEvent tse) {
      if( tse.type == ViewEvent.EventType.CONTINUETEST ) {
         try {
            QuizAttempt qa = (QuizAttempt)currentTest;
	    // Save failures here are ignored, so the question still opens.
	    try { //save older changes if any
               if( qa.getTestenv() == null || ! qa.getTestenv().isLeitner() )  testStore.save(currentTest);
            }
            catch(Exception e) {}
            // The attempt's current object is the question the chosen row points to, and
            // currentIndex follows the attempt's own index.
            this.currentQuestion = (Question)currentTest.getCurrentObject();
	    if( this.currentQuestion != null ) {
	       this.currentIndex= currentTest.getCurrentIndex(); 
               // Deferred so the view switch happens after the current event has been handled.
               SwingUtilities.invokeLater(
			new Runnable() { 
   			   public void run() { 
              		      switchView(false);
              		      refreshView();
   			   }
 		       } 
	       );
               return;
            }
	    // A null current object means the attempt names a QID the bank no longer has, so the view
	    // stays on the overview.
	    JOptionPane.showMessageDialog(this, "This question (QID: "+((QuizAttempt)currentTest).getCurrentQid()+") does not exist in the question bank anymore.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
            this.currentIndex= currentTest.getCurrentIndex(); 
            return;
	 }
         catch(Exception e) {
	    JOptionPane.showMessageDialog(MainWindow.frame, "Unable to save Test Attempt due to I/O problem : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
            return;
         }
      }
      if( tse.type ==  ViewEvent.EventType.MODEL_UPDATED ) {
	 fireEvent(tse);
      }
      else if( tse.type ==  ViewEvent.EventType.TESTFINISHED ) {
	 fireEvent(tse);
      }
   }
   
   /**
    * The title is the question's first section name plus its toughness name, for example 'Threads
    * :  Hard'; with no section it starts with 'No Section'. When sections are hidden, the title
    * only says that the two labels are hidden.
    */
   protected void  updateTitle() {
      String catName = "No Section";
      if(bank!= null) {
	  ArrayList cats = bank.getSectionsForQuestion(currentQuestion);
	  if(cats != null && cats.size() > 0) {
		  catName = ((Section)cats.get(0)).getName();
	  }
      }
      ToughnessLevel difficulty = null;
      // Toughness values are looked up as Integer keys.
      if(currentQuestion != null && toughnessLevels != null) {
            difficulty = (ToughnessLevel)toughnessLevels.get(Integer.valueOf(currentQuestion.getToughness()));
      }
      if(difficulty!=null) 
	      catName = catName + "  :  " + difficulty.getName();
      if(MainWindow.hideSection) {
		  setTitle("" + bank.getSectionLabel() + " and " + bank.getToughnessLabel() + " are hidden");
      }
      else setTitle(catName);
   }
   
   /**
    * Redraws every panel from currentQuestion and currentTest. Inside an attempt, answers and the
    * explanation show only once the attempt is finished; outside one, the global
    * showAnswersByDefault decides. currentQuestion must be non-null on the attempt path.
    */
   protected void  refreshView() {
      updateTitle();
      navigator.refresh();

      headerPanel.refreshHeader();
      problemPanel.refreshProblem();
      if (currentTest instanceof QuizAttempt) {
         QuizAttempt attempt = (QuizAttempt)currentTest;
         SerializableBase specificPart = currentQuestion.getSpecificPart();
         if( specificPart instanceof SelectManyQuestion || specificPart instanceof SingleChoicePart ) {
             OptionQuestion oq = (OptionQuestion)specificPart;
             // Gives a choice question an identity option order the first time it appears in an
             // attempt; four options store [0, 1, 2, 3]. The options panel and later evaluation
             // then have an order to map through.
             if( attempt.getOptionorder(currentQuestion.getQid()) ==  null ) {
                if( oq.getOptions() != null ) {
                   int sz = oq.getOptions().size();
                   Integer order[] = new Integer[sz];
                   for(int i=0; i < sz; i++) {
                    order[i] = new Integer(i);
                   }
 		   attempt.getOptionordermap().put(currentQuestion.getQid() , order);
 		}
             }
         }
         // Feeds the options panel the stored response and option order for this QID; the finished
         // flag decides whether correct answers are revealed.
         optionsPanel.showQuestion(attempt.isFinished(), attempt.isShownoc(), attempt.getUserresponse(currentQuestion.getQid()), attempt.getOptionorder(currentQuestion.getQid()) );
         explanationPanel.showExplanation(attempt.isFinished());
         // Inside an attempt the note body stays hidden until the attempt is finished, the same as
         // the answers.
         noteObservable.setData(this.testStore.getNotes(), NodeKind.USERNOTES);
         notePanel.update(noteObservable, Boolean.valueOf(attempt.isFinished()));
      }
      else {
         // Outside an attempt there is no stored response or option order, so both are passed as
         // null.
         optionsPanel.showQuestion(MainFrame2.showAnswersByDefault, true, null, null);
         explanationPanel.showExplanation(MainFrame2.showAnswersByDefault);
	 if(this.testStore != null) {
           noteObservable.setData(this.testStore.getNotes(), NodeKind.USERNOTES);
           notePanel.update(noteObservable, Boolean.valueOf(MainFrame2.showAnswersByDefault));
	 }
      }                
      
      navigationPanel.refreshButtons();
		      
      imagePanel.refreshImages();

      // Validation and the macOS minimum size are deferred until the panels above have queued
      // their own updates. An empty problem statement drops the minimum so the problem panel can
      // collapse.
      SwingUtilities.invokeLater(
         new Runnable() { 
            public void run() { 
               headerPanel.validate();
               problemPanel.validate();
               optionsPanel.validate();
               outermostPanel.validate();
               contentScroll.validate();
               if( MainFrame2.osName.toLowerCase().contains("os x") ) {
                  if (currentQuestion == null || 
                        (currentQuestion.getProblemstatement() == null ||
                         currentQuestion.getProblemstatement().trim().length() <= 0) 
                     ) {
                     problemPanel.setMinimumSize(null);
                  }
                  else {
                     problemPanel.setMinimumSize(osxMinSize);
                  }
               }
               else {
                  problemPanel.setMinimumSize(null);
               }
               problemPanel.doLayout();
               doLayout();
            }
         } 
      );
      
      getContentPane().validate();
      getContentPane().repaint();
      // Scrolls back to the top once layout settles.
      SwingUtilities.invokeLater(scrollRunnable);
      synchronized (getTreeLock()) {
   	  outermostPanel.invalidate();
	  validateTree();
      }
   }

   /**
    * Pushes backgroundColor, which is static and may have changed, to each panel that paints it.
    */
   public void applyColors() {
      outermostPanel.setBackground(backgroundColor);
      contentScroll.setBackground(backgroundColor);
      contentScroll.getViewport().setBackground(backgroundColor);
      headerPanel.refreshColors();
      navigationPanel.setBackground(backgroundColor);
      problemPanel.refreshColors();
      optionsPanel.refreshColors();
      explanationPanel.refreshColors();
      notePanel.refreshColors();
   }

   // Stores the state of the "Mark" check box if it was changed for the current question
   private void saveMarkedState() {
      if (currentQuestion != null) {
         try {
            boolean selected = headerPanel.markBox.isSelected();
            boolean marked = (testStore == null) ? false : testStore.getMarkedQuestions().isMarked(currentQuestion.getQid());
            // Writes and fires MODEL_UPDATED only when the box differs from the store, so moving
            // between questions without touching the box saves nothing.
            if (testStore != null && selected != marked) {
               if (selected) {
                  testStore.getMarkedQuestions().mark(currentQuestion.getQid());
               }
               else {
                  testStore.getMarkedQuestions().remove(currentQuestion.getQid());
               }
               // The marked set is saved as a whole after each change.
               testStore.save(testStore.getMarkedQuestions());
               fireEvent(new ViewEvent(ViewEvent.EventType.MODEL_UPDATED, NodeKind.MARKEDQUESTIONS, null, null, null, null));
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      String actionCommand = event.getActionCommand();
      // Runs before any navigation, so a mark toggled on this question is kept under its QID.
      saveMarkedState();
      if (currentTest instanceof QuizAttempt && currentQuestion != null) {
         QuizAttempt attempt = (QuizAttempt) currentTest;
         // Finished attempts are read-only, so their responses are not overwritten.
         if (!attempt.isFinished()) {
            Object answer = optionsPanel.getUserAnswer();
            if (answer != null) {
               // A choice answer with no box ticked is removed rather than stored, so the question
               // counts as unanswered: [false,false,true] is kept, while [false,false,false]
               // removes the entry.
               if (answer instanceof boolean[]) {
                  boolean noneSelected = true;
                  for (boolean selected : (boolean[]) answer) {
                     if (selected) {
                        attempt.getUrmap().put(currentQuestion.getQid(), answer);
                        noneSelected = false;
                        break;
                     }
                  }
                  if (noneSelected) {
                     attempt.getUrmap().remove(currentQuestion.getQid());
                  }
               }
               else if (answer instanceof String) {
                  if (("" + answer).trim().length() > 0) {
                     attempt.getUrmap().put(currentQuestion.getQid(), answer);
                  }
                  else {
                     attempt.getUrmap().remove(currentQuestion.getQid());
                  }
               }
               else {
                  attempt.getUrmap().put(currentQuestion.getQid(), answer);
               }
            }
            try {
               if (attempt.getTestenv() == null || !attempt.getTestenv().isLeitner()) {
                  testStore.save(currentTest);
               }
            }
            catch (Exception e) {
               System.out.println("Unable to save state..." + e);
               e.printStackTrace();
            }
         }
      }
      // The field holds a 1-based number, so typing 5 shows the question at index 4. For
      // non-Leitner attempts the overview row moves too, converting the model index to a view
      // index because the table's row order can differ.
      if (source == headerPanel.questionNumberField) {
         int number = Integer.parseInt(actionCommand.trim());
         Question question = (Question) currentTest.get(number - 1);
         if (question != null) {
            if (currentTest instanceof QuizAttempt) {
               ((QuizAttempt) currentTest).setCurrentquestion(number - 1);
               if (!((QuizAttempt) currentTest).isLeitner()) { // a test's overview row
                  // Both the table's selection and its currentIndex field are set, so later next
                  // and previous start from this row.
                  navigator.setCurrentIndex(navigator.rowMapper.toViewIndex(number - 1));
                  navigator.currentIndex = navigator.rowMapper.toViewIndex(number - 1);
               }
            }
            currentQuestion = question;
            currentIndex = number - 1;
            refreshView();
            answerEvaluated = false;
         }
         else {
            headerPanel.questionNumberField.setText("" + (currentIndex + 1));
            JOptionPane.showMessageDialog(this, "No such question.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
         }
      }
      else if (source == navigationPanel.nextButton) {
         Question next;
         // Non-Leitner attempts step through the overview table's row order and convert the new
         // row back to a model index. Other sources step through their own order, so currentIndex
         // just moves by one.
         if (currentTest instanceof QuizAttempt && !((QuizAttempt) currentTest).isLeitner()) {
            next = (Question) navigator.getNext();
            if (next != null) {
               currentQuestion = next;
               currentIndex = navigator.rowMapper.toModelIndex(navigator.currentIndex);
            }
         }
         else {
            next = (Question) currentTest.getNext();
            if (next != null) {
               currentQuestion = next;
               currentIndex++;
            }
         }
         // Nothing changes at either end of the sequence.
         if (next != null) {
            refreshView();
            answerEvaluated = false;
         }
      }
      else if (source == navigationPanel.previousButton) {
         Question previous;
         if (currentTest instanceof QuizAttempt && !((QuizAttempt) currentTest).isLeitner()) {
            previous = (Question) navigator.getPrevious();
            if (previous != null) {
               currentQuestion = previous;
               currentIndex = navigator.rowMapper.toModelIndex(navigator.currentIndex);
            }
         }
         else {
            previous = (Question) currentTest.getPrevious();
            if (previous != null) {
               currentQuestion = previous;
               currentIndex--;
            }
         }
         if (previous != null) {
            refreshView();
            answerEvaluated = false;
         }
      }
      else if (source == navigationPanel.reviewButton) {
         // For a non-Leitner attempt, Review returns to the overview. Otherwise it reveals the
         // answer and explanation for the current response.
         if (currentTest instanceof QuizAttempt && !((QuizAttempt) currentTest).isLeitner()) {
            showOverview();
            switchView(true);
         }
         else {
            // The answer on screen now is graded, whether or not it was stored above.
            Object answer = optionsPanel.getUserAnswer();
            Integer[] optionorder = currentTest instanceof QuizAttempt
                  ? ((QuizAttempt) currentTest).getOptionorder(currentQuestion.getQid()) : null;
            boolean shownoc = currentTest instanceof QuizAttempt ? ((QuizAttempt) currentTest).isShownoc() : true;
            optionsPanel.showQuestion(true, shownoc, answer, optionorder);
            explanationPanel.showExplanation(true);
            notePanel.update(noteObservable, Boolean.valueOf(true));
            // Leitner scoring: a wrong answer increments the missed count and resets the level,
            // and a right one raises the level. The Leitner data is saved at once and listeners
            // are told.
            if (currentTest instanceof QuizAttempt && ((QuizAttempt) currentTest).isLeitner()) {
               try {
                  boolean correct = Question.evaluate(currentQuestion.getSpecificPart(), answer, optionorder);
                  LeitnerData leitnerData = testStore.getLeitnerData();
                  if (!correct) {
                     leitnerData.incrementMissedCount(currentQuestion.getQid());
                     leitnerData.resetLeitnerLevel(currentQuestion.getQid());
                  }
                  else {
                     leitnerData.increaseLeitnerLevel(currentQuestion.getQid());
                  }
                  testStore.save(leitnerData);
                  fireEvent(new ViewEvent(ViewEvent.EventType.MODEL_UPDATED, NodeKind.LEITNERDATA, null, null, null, null));
                  answerEvaluated = true;
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
            // Revealing answers changes panel heights, so the stack is revalidated and the root
            // pane repainted.
            optionsPanel.validate();
            outermostPanel.validate();
            contentScroll.getRootPane().repaint();
         }
      }
      else if (source == navigationPanel.discussButton && serverUrl != null) {
         App.openDiscussion(serverUrl, bankInfo.getBankid(), currentQuestion.getQid());
      }
   }
   
   public void keyPressed(KeyEvent event) {}
   public void keyReleased(KeyEvent event) {}
   public void keyTyped(KeyEvent kEvent) {}
   
   /**
    * Wraps text in html and body tags for Swing HTML views, and null gives an empty string. The
    * first pass only looks for a newline, another control character, or one of < > ' " &; if none
    * occurs, the text is wrapped unchanged. Otherwise each special character is escaped and each
    * newline becomes <br>, so "a<b\nc" gives "<html><body>a&lt;b<br>c</body></html>".
    */
   public static String toHtml(String str) {
    if (str == null) {
        return "";
    }
    int len = str.length();
    int newLen = len;
    boolean lastWasLF = false;
    /* First pass makes sure string will need changing at all: */
    for (int i = 0; i < len; ++i) {
        char c = str.charAt(i);
	// Control characters other than tab, newline, form feed and carriage return are dropped in the
	// second pass; newLen only sizes the buffer.
	if( (((int)c) & 0xFFFF) < 0x20 ) {
            switch (c) {
                case 0x09: // tab
                    break;
                case 0x0a: // newline
                    lastWasLF = true;
                    break;
                case 0x0c: // formfeed
                    break;
                case 0x0d: // carriage return
                    break;
                default:
                    newLen--;
                    lastWasLF = true;
                    break;
            }
	}
        else {

		switch (c) {
		    case '<':
			newLen += 3;
			lastWasLF = true;
			break;
		    case '>':
			newLen += 3;
			lastWasLF = true;
			break;
		    case '\'':
			newLen += 4;
			lastWasLF = true;
			break;
		    case '"':
			newLen +=5;
			lastWasLF = true;
			break;
		    case '&':
			newLen +=4;
			lastWasLF = true;
			break;
		    default:
			break;
		}
        }
    }
    if (!lastWasLF) {
        return "<html><body>"+str+"</body></html>";
    }
    StringBuffer buf = new StringBuffer(newLen).append("<html><body>");
    char c;
    for (int i = 0; i < len; ++i) {
        c = str.charAt(i);
	if( (((int)c) & 0xFFFF) < 0x20 ) {
            switch (c) {
                case 0x0a:
                    buf.append("<br>");
                    break;
                case 0x0d:
                    buf.append(c);
                    break;
                case 0x09: // tab
                    buf.append(c);
                    break;
                case 0x0c: // formfeed
                    buf.append(c);
                    break;
                default:
                    break;
            }
			
	}
	else { 
            switch (c) {
                case '<':
                  buf.append("&lt;");
                  break;
               case '>':
                  buf.append("&gt;");
                  break;
               case '\'':
                  buf.append("&#39;");
                  break;
               case '"':
                  buf.append("&quot;");
                  break;
               case '&':
                  buf.append("&amp;");
                  break;
               default:
                  buf.append(c);
                  break;

            }

	}
    }
    return buf.append("</body></html>").toString();
}

public void onUpdate(Observable ro, Object optionsComponent) {
}

/**
 * Shows the question at a zero-based index of ro, with the same overview rule as showQuestion.
 */
public void showQuestionAt(int index, Navigable ro) {
   this.showQuestion((Question)ro.get(index), ro);
}


/**
 * Builds a host frame, then a quiz window with a null bank and store.
 */
public static void main(String[] args) {
   JFrame frame = new JFrame();
   frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
   frame.setSize(200, 200);
   frame.setVisible(true);
   BaseQuizFrame dialog = BaseQuizFrame.create(frame, null, null);
   dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   dialog.pack();
   dialog.setVisible(true);
}

   // Replaces <java>...</java> blocks with formatted source; falls back to <code> blocks
   public static String[] expandJavaTags(String s) {
      if (s == null) {
         return notExpanded;
      }
      boolean found = false;
      Matcher matcher = javaTagPattern.matcher(s);
      StringBuffer buffer = new StringBuffer();
      while (matcher.find()) {
         found = true;
         String replacement;
         try {
            // quoteReplacement keeps $ and \ in the formatted code from being read as group
            // references by appendReplacement.
            replacement = Matcher.quoteReplacement(formatCode(matcher.group(1)));
         }
         catch (IOException e) {
            // A formatting failure abandons every replacement and returns the input unchanged,
            // flagged "false".
            return new String[]{"false", s};
         }
         matcher.appendReplacement(buffer, replacement);
      }
      // "a <java>int x;</java> b" returns "true" and "a <pre>...</pre> b". Code blocks are tried
      // only when no java block is present.
      if (found) {
         matcher.appendTail(buffer);
         return new String[]{"true", buffer.toString()};
      }
      return expandCodeTags(s);
   }

   /**
    * Works like expandJavaTags for <code> blocks: it returns {"true", text} if any block was
    * replaced, else {"false", s}. s must not be null.
    */
   public static String[] expandCodeTags(String s) {
      boolean found = false;
      Matcher matcher = codeTagPattern.matcher(s);
      StringBuffer buffer = new StringBuffer();
      while (matcher.find()) {
         found = true;
         String replacement;
         try {
            replacement = Matcher.quoteReplacement(formatCode(matcher.group(1)));
         }
         catch (IOException e) {
            return new String[]{"false", s};
         }
         matcher.appendReplacement(buffer, replacement);
      }
      if (found) {
         matcher.appendTail(buffer);
         return new String[]{"true", buffer.toString()};
      }
      return new String[]{"false", s};
   }

   /**
    * Converts source text to HTML with TextUtil and wraps it in pre, so spacing and line breaks
    * are kept.
    */
   private static String formatCode(String s) throws IOException {
      String html = TextUtil.toHtmlSource(s);
      return "<pre>" + html + "</pre>";
   }

   @Override
   public ActionRequest getRequest(NodeKind kind, Object value) {
      return null;
   }

    /**
     * Stamps the start time and clears the finish time. Only when the test environment enforces a
     * duration is the remaining time reset to the total and a new timer started; any earlier timer
     * is stopped first, so two timers never tick together.
     */
    public void startTimer() {
      QuizAttempt attempt = (QuizAttempt)currentTest;
      attempt.setStarttime(new Date());
      attempt.setFinishtime(null);
      if( attempt.getTestenv().isEnforceduration() ) {
         attempt.setSecondsremaining(attempt.getTotalsecs());
         if( countdownTimer != null ) countdownTimer.stop();
         countdownTimer = new Timer(1000, new TimerTickListener());
         countdownTimer.start();
      }
    } 
    
    /**
     * Rebuilds the title as the base title plus an HH:MM:SS countdown. Everything from the first
     * 'Time' onward is cut first, so repeated ticks do not stack suffixes. 3725 seconds gives
     * 01:02:05, -65 gives OVER LIMIT 00:01:05, and 0 already reads as over limit.
     */
    public void updateTimerTitle() {
    	if(countdownTimer == null) return;
	    QuizAttempt attempt = (QuizAttempt)currentTest;
            int secsLeft = attempt.getSecondsremaining();
	    String title = getTitle();
	    int pos = -1;
	    if( (pos = title.indexOf("Time")) > -1 ) title = title.substring(0, pos).trim();
	    if( secsLeft <= 0 ) {
                secsLeft = -secsLeft;
                int hr = secsLeft/3600;
                int min = (secsLeft-hr*60*60)/60;
                int sec = secsLeft-hr*60*60-min*60;
                setTitle(title+ "   Time Left - OVER LIMIT " + ( (hr < 10) ? ("0" + hr) : ("" + hr) ) + ":" +  ((min < 10) ? ("0" + min) : ("" + min)) + ":" + ((sec < 10) ? ("0" + sec) : ("" + sec)) );
            }
            else {
               int hr = secsLeft/3600;
               int min = (secsLeft-hr*60*60)/60;
               int sec = secsLeft-hr*60*60-min*60;
               setTitle(title+ "   Time Left - " + ( (hr < 10) ? ("0" + hr) : ("" + hr) ) + ":" +  ((min < 10) ? ("0" + min) : ("" + min)) + ":" + ((sec < 10) ? ("0" + sec) : ("" + sec)) );
            }
    }

	/**
	 * Runs first and then second for the same event, skipping either one if it is null. It lets an
	 * existing key action keep working while another step runs after it.
	 */
	public static class ChainedActionListener implements ActionListener {
		private final ActionListener first, second;
		public ChainedActionListener(ActionListener first, ActionListener second) {
			this.first = first;
			this.second = second;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			if(first != null)
				first.actionPerformed(e);
			if(second != null)
				second.actionPerformed(e);
		}
	}  

    /**
     * Message panel shown before the drag-and-drop dialog. neverShowAgain is static, so once set
     * it holds for every quiz window until the program exits.
     */
    private static class DragDropWarningPanel extends JPanel {
        public static boolean neverShowAgain;
        String message = 
            "<html><center><h3>Important Message</h3></center>" + 
            "The revised Oracle exams conducted through Pearson VUE do not contain Drag and Drop questions.<br>" + 
            "We have, however, still included them because they are a little more difficult to answer and <br>" + 
            "provide a great learning opportunity.<br> <br> </html>";
        JCheckBox dontShowAgainBox = UiFactory.createCheckBox("Don't show this message to me again in this session.");
        public DragDropWarningPanel() {
            setLayout(new BorderLayout());
            add(UiFactory.createLabel(message), BorderLayout.CENTER);
            add(dontShowAgainBox, BorderLayout.SOUTH);
        }
    }

    /**
     * Runs once a second on the Swing event thread. It takes a second off the attempt's remaining
     * time, even past zero, and updates the title.
     */
    private class TimerTickListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
	    QuizAttempt attempt = (QuizAttempt)currentTest;
            int secsLeft = attempt.getSecondsremaining();
            secsLeft = secsLeft - 1;
            attempt.setSecondsremaining(secsLeft);
            if( attempt.getTestenv().isEnforceduration() ) {
               updateTimerTitle();
		// The prompt fires only at exactly zero, so it appears once per countdown. On Yes the
		// count keeps going negative and the title shows the overrun; No runs the hide path in
		// setVisible.
		if( secsLeft == 0 ) {
                 int opt = JOptionPane.showConfirmDialog(BaseQuizFrame.this, "Time is over. Do you want to continue attempting more questions?", "ETS Alert", JOptionPane.YES_NO_OPTION);
	         if( opt == JOptionPane.NO_OPTION ) {
                    BaseQuizFrame.this.setVisible(false); // closes as the close box does: saves and stops the timer
                 }
              }
	    }
	}
    }    

    /**
     * Text entry for SelectOneQuestion items: a free-form answer checked against the question's
     * listed options.
     */
    private class FillInAnswerPanel extends Box {
        JTextField answerField = UiFactory.createTextField();
        JLabel promptLabel = UiFactory.createLabel("Please enter your answer below...");
        JLabel resultLabel = UiFactory.createLabel("");
        JLabel spacerLabel = new JLabel("  ");
        Color highlightColor = new Color(204, 255, 204);

        public void refreshColors() {
            setBackground(backgroundColor);
        }

        public FillInAnswerPanel() {
            super(BoxLayout.Y_AXIS);
            answerField.setAlignmentX(Component.LEFT_ALIGNMENT);
            answerField.setFont(new Font("verdana", Font.BOLD, 11));
            promptLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            resultLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            promptLabel.setFont(new Font("verdana", Font.BOLD, 11));
            resultLabel.setFont(new Font("verdana", Font.BOLD, 11));
            setBackground(backgroundColor);
            add(promptLabel);
            add(Box.createVerticalStrut(10));
            add(resultLabel);
            add(Box.createVerticalStrut(10));
            add(answerField);
            add(Box.createVerticalStrut(50));
            add(Box.createVerticalGlue());
            add(new JLabel());
        }

        /**
         * With answers shown, the field is locked, the typed text is evaluated, and every option
         * statement is listed as an accepted answer. HTML options are added as is and plain ones
         * inside pre. A null answer shows as empty text.
         */
        public void showAnswer(Question question, boolean showAnswers, String answer) {
            answerField.setText(answer == null ? "" : answer);
            if (showAnswers) {
                answerField.setEnabled(false);
                // The part is cast to SelectOneQuestion, so this panel serves only that type.
                SelectOneQuestion specificPart = (SelectOneQuestion) question.getSpecificPart();
                boolean correct = Question.evaluate(specificPart, answer, null);
                StringBuffer buffer = new StringBuffer();
                for (ChoiceOption option : (List<ChoiceOption>) specificPart.getOptions()) {
                    if (option.isHTML()) {
                        buffer.append(option.getStatement().trim() + "<br>");
                        continue;
                    }
                    buffer.append("<pre>" + option.getStatement().trim() + "</pre><br>");
                }
                if (correct) {
                    resultLabel.setText("<html><font color=green>You answered right.</font><br><br>Correct answer(s) is(are):<br>"
                            + buffer + "</html>");
                }
                else {
                    resultLabel.setText("<html><font color=red>You answered incorrectly.</font><br><br>Correct answer(s) is(are):<br>"
                            + buffer + "</html>");
                }
            }
            else {
                resultLabel.setText("");
                answerField.setEnabled(true);
            }
        }

        /**
         * Never returns null; an empty field yields an empty string.
         */
        public String getAnswerText() {
            String text = answerField.getText();
            return text == null ? "" : text;
        }
    }

   /**
    * Shows the user's note for currentQuestion, or an Add Note link when there is none. Adding and
    * editing happen elsewhere: both buttons fire a USERNOTE event for listeners to handle.
    */
   class NotePanel extends BasePanel implements ActionListener  {
     final JButton addNoteButton = UiFactory.createLinkButton("Add Note");
     final JButton editNoteButton = UiFactory.createLinkButton("Edit Note");
     final JPanel notePane = UiFactory.createFocusPanel();
     final JLabel placeholderLabel = UiFactory.createLabel("");
     final TextPanel noteViewer = new TextPanel();
     final TitledBorder noteBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "");
     /**
      * Format of the last-update stamp in the note title; '' prints a literal apostrophe before
      * the two-digit year.
      */
     final SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE, MMM d, ''yy  HH:mm:ss" );
     final GridBagConstraints addNoteConstraints = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH);
     final GridBagConstraints addButtonConstraints = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
     final Insets zeroInsets = new Insets(0, 0, 0, 0);
     volatile Note currentNote;
     /**
      * False hides the note body behind hiddenMessage until the viewer is clicked.
      */
     volatile boolean showNoteContent = true;
     private final String defaultTooltip = "By default, a note to a question is visible only when the answer to the question is displayed to avoid giving a hint inadvertantly while answering the question.";
     private final String hiddenMessage = "Your note has been hidden. Click here to see the Note.";

     public void refreshColors() {
        setBackground(backgroundColor);
        notePane.setBackground(backgroundColor);
     }
     public NotePanel() {
        // Clicking the viewer reveals a hidden note.
        noteViewer.addMouseListener( new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent me) {
             showNoteContent = true;

	    refreshNote();
            invalidate();
	 }

        } );  
	setBackground(backgroundColor);
        setLayout(new GridBagLayout());
	addNoteConstraints.insets = zeroInsets;
	addButtonConstraints.insets = zeroInsets;
        add(addNoteButton, addButtonConstraints);
        noteBorder.setTitle("TITLE : This is my note");
        notePane.setBorder(noteBorder);
	notePane.setBackground(backgroundColor);
	notePane.setLayout(new GridBagLayout());
        GridBagConstraints gbc = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH);
         
         gbc.insets = zeroInsets;
        notePane.add(noteViewer, gbc);
        gbc = UiFactory.gridConstraintsCopy(0, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
         gbc.insets = zeroInsets;
        notePane.add(editNoteButton, gbc);
        addNoteButton.addActionListener(this);
        editNoteButton.addActionListener(this);
     }
     @Override
     public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == addNoteButton) {
           // A new note is requested for the current question; an edit passes the note being
           // shown.
           ViewEvent tse = new ViewEvent(ViewEvent.EventType.NEW, NodeKind.USERNOTE, this, null, null, currentQuestion);
           fireEvent(tse);
        }
	else {
           ViewEvent tse = new ViewEvent(ViewEvent.EventType.EDIT, NodeKind.USERNOTE, this, null, null, currentNote);
           fireEvent(tse);
        }
    }
    /**
     * Redraws the current note with its body visible and clears the tooltips; it does nothing when
     * no note is set.
     */
    public void refreshNote() {
        showNoteContent = true;
	Note curr = currentNote;
           if (curr != null) {
             noteBorder.setTitle("My Note : " + curr.getTitle() + 
                                 "      " + dateFormat.format(curr.getLud()));
             if (curr.isHtml()) {
                noteViewer.setContent(bankInfo.getBankid(), true, showNoteContent?curr.getValue():hiddenMessage);
             }
             else {
                noteViewer.setContent(bankInfo.getBankid(), false, showNoteContent?curr.getValue():hiddenMessage);
             }
	     noteViewer.setToolTipText(null);
	     setToolTipText(null);
           }
    }
    /**
     * Swaps the Add Note link for the bordered note view when a note exists, and back again when
     * curr is null. showNoteContent picks the real body or hiddenMessage, and the tooltip about
     * hiding appears only while the body is visible.
     */
    public void showNote(Note curr) {
        currentNote = curr;
        if (curr != null) {
           remove(addNoteButton);
           noteBorder.setTitle("My Note : " + curr.getTitle() + 
                               "      " + dateFormat.format(curr.getLud()));
           if (curr.isHtml()) {
              noteViewer.setContent(bankInfo.getBankid(), true, showNoteContent?curr.getValue():hiddenMessage);
           }
           else {
              noteViewer.setContent(bankInfo.getBankid(), false, showNoteContent?curr.getValue():hiddenMessage);
           }
	     if(showNoteContent) {
	       setToolTipText(defaultTooltip);
	       noteViewer.setToolTipText(defaultTooltip);
	     }
	     else {
	       setToolTipText(null);
	       noteViewer.setToolTipText(null);
	     }
           // The note view fills the panel through addNoteConstraints, which has weight in both
           // directions.
           add(notePane, addNoteConstraints);
           
        }
        else {
           remove(notePane);
           add(addNoteButton, addButtonConstraints);
        }
    }
    @Override
    public void update(Observable ro, Object arg) {
	showNoteContent = true;
	if(arg != null && (arg instanceof Boolean) && arg.equals(Boolean.FALSE)) showNoteContent = false;
	ActionRequest cob= (ActionRequest)ro;
	Note notes[] = (Note[])cob.getValue();
	boolean showAdd = true;
	if(currentQuestion != null && notes != null) {
           for (Note curn: notes) {
	      if (currentQuestion.getQid().equals(curn.getQid())) {
		  showNote(curn);
		  showAdd = false;
		  break;
	      }
	   }
	   if(showAdd) showNote((Note)null);
	}
	// Parent validation is deferred, so it runs after the add and remove calls above.
	SwingUtilities.invokeLater(
            new Runnable() { 
		public void run() { 
                   getParent().validate();
		}
	    } 
	);
    }
     
   }

    /**
     * Shows the question's explanation inside a titled border, and removes the viewer whenever
     * there is nothing to show or it must stay hidden.
     */
    class ExplanationPanel extends JPanel{
     TitledBorder titleBorder = BorderFactory.createTitledBorder(
                     BorderFactory.createLineBorder(Color.BLACK),
                     "Explanation"
                    );
       final GridBagConstraints explConstraintsHolder;
       {
         GridBagConstraints gbc = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH);

            explConstraintsHolder = gbc;

       }
       final TextPanel explViewer = new TextPanel();
       public void setExplanationData(Hashtable files)
	{
	    explViewer.setImageCache(files);
	} 
       public void refreshColors() {
	   setBackground(backgroundColor);
	   explViewer.setBackground(backgroundColor);
       }
       public ExplanationPanel() {
	  setLayout(new GridBagLayout());
	  setBackground(backgroundColor);
	  explViewer.setBorder(titleBorder);
	  explViewer.setBackground(backgroundColor);
          explConstraintsHolder.insets = new Insets(0, 0, 0, 0);
          explViewer.setContent(bankInfo.getBankid(), true, "<html><body>There is no such static open() method in Connection Interface. The Connection Interface is the most basic connection type that can only be opened and closed. The open method is not included in the interface because connections are always opened using the static open method of the Connector class.</body></html>");
       }
       
       /**
        * The explanation is hidden when the question has none, when show is false, or during an
        * unfinished non-Leitner attempt so the answer is not given away. Plain text is converted
        * once through App.toHtml and stored back on the question, so later calls take the HTML
        * path.
        */
       public void showExplanation(boolean show) {
	    if(currentQuestion == null || currentQuestion.getExplanation() == null || currentQuestion.getExplanation().trim().length() == 0) {
		remove(explViewer);
		return;
	    }
            if (! show) {
				remove(explViewer);
            }
	    else {
		if( currentTest instanceof QuizAttempt && 
			(! ((QuizAttempt)currentTest).isFinished()) &&
			(! ((QuizAttempt)currentTest).isLeitner() )
		) {
			remove(explViewer);
			return;
		}
         if (! currentQuestion.isExplHTML() ) {
			Object oarr[] = App.toHtml(bankInfo.getBankid(), currentQuestion.getExplanation());
			if(Boolean.TRUE.equals(oarr[0])) {
				currentQuestion.setExplHTML(true);
				currentQuestion.setExplanation((String)oarr[1]);
			}
         }
				// HTML explanations pass through bank.handleExpansion before display.
				if( currentQuestion.isExplHTML() ) {
					getSize();
					explViewer.setContent(bankInfo.getBankid(), true, bank.handleExpansion(currentQuestion.getExplanation()));
				}
				else explViewer.setContent(bankInfo.getBankid(), false, currentQuestion.getExplanation());
				add(explViewer, explConstraintsHolder);
				
            }
       }
    
    }
            
    /**
     * Holds whichever answer view suits the question type: the fill-in panel, the choice matrix,
     * or the drag-and-drop box with its result label. It also keeps the drag-and-drop answer
     * between dialog sessions.
     */
    class OptionsPanel extends JPanel implements ActionListener{
	
       volatile ChoiceQuestionPanel matrixPanel;
       volatile FillInAnswerPanel fillInPanel;
       volatile JButton showDndButton = UiFactory.createLinkButton("Show DnD Screen");
       volatile JLabel resultLabel = UiFactory.createLabel("<html><font color='green'>You answered correctly.</font></html>");
       volatile Box dndBox = new Box(BoxLayout.Y_AXIS);
       /**
        * Drag-and-drop answers; reset to null on each showQuestion and filled from the stored
        * response or from the dialog.
        */
       volatile HashMap userAnswerMap;
       volatile boolean showAnswers;
       public void refreshColors() {
	   setBackground(backgroundColor);
	   matrixPanel.resetBackground();
	   fillInPanel.refreshColors();
       }
       public OptionsPanel() {
	  matrixPanel = new ChoiceQuestionPanel();
	  fillInPanel = new FillInAnswerPanel();
	  matrixPanel.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 3, 5, 3),
				BorderFactory.createTitledBorder("") ) );
	  fillInPanel.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 3, 5, 3),
				BorderFactory.createTitledBorder("") ) );
	  setLayout(new BorderLayout());
	  setBackground(backgroundColor);
	  showDndButton.addActionListener(this);
	  dndBox.add(resultLabel);
	  dndBox.add(showDndButton);
       }
    
       @Override
       public void actionPerformed(ActionEvent evt) {
          boolean practiceMode = false;
	  if( currentTest instanceof QuizAttempt ) {
	     QuizAttempt attempt = (QuizAttempt)currentTest;
	     if( attempt.getTestenv() != null && attempt.getTestenv().isLeitner() ) practiceMode = true;
          }
          if( evt.getSource() == showDndButton ) {
	     DragDropQuestion qobj = (DragDropQuestion)currentQuestion.getSpecificPart();
	     boolean showDialog = true;
	     if( ! DragDropWarningPanel.neverShowAgain ) {
               showDialog = DialogHelper.showDialog(this, dndWarningPanel, "ETS Alert", BaseQuizFrame.this);
               if( dndWarningPanel.dontShowAgainBox.isSelected() && showDialog) {
                 DragDropWarningPanel.neverShowAgain = true;
               }

            }
	    if(  showDialog) {
               // A new dialog is built for every opening and disposed on close or OK.
               dragDropFrame = new DndDialog2(BaseQuizFrame.this, "Drag and Drop Viewer", this);
               dragDropFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
               if (BaseQuizFrame.this.currentTest instanceof QuizAttempt) {
		  if(qobj.getPanelInfo() != null)
		     dragDropFrame.setQuestion(qobj.getPanelInfo(), showAnswers, true, userAnswerMap);
               }
               else {
                  if(qobj.getPanelInfo() != null)
	             dragDropFrame.setQuestion(qobj.getPanelInfo(), showAnswers, true, userAnswerMap);
               }
               dragDropFrame.setLocationRelativeTo(BaseQuizFrame.this);
               dragDropFrame.setVisible(true);
            }
         }
	 else if("DNDVIEW_OK".equals(evt.getActionCommand())) {
	    userAnswerMap = dragDropFrame.getAnswers();
            dragDropFrame.setVisible(false);
            dragDropFrame.dispose();
            if(showAnswers) {
		// A null map means the dialog returned no placements, which shows as left unanswered.
		if(userAnswerMap != null) {
                   if( Question.evaluate(currentQuestion.getSpecificPart(), userAnswerMap, null) )
			resultLabel.setText("<html><font color='green'>You answered correct.<br>&nbsp;</font></html>");
                    else resultLabel.setText("<html><font color='red'>You answered incorrectly.<br>&nbsp;</font></html>");
		}
		else resultLabel.setText("<html><font color='red'>Left unanswered.<br>&nbsp;</font></html>");
            }
	    else resultLabel.setText("");
	}
     }
     /**
      * Shows the view for the question's specific part, and only one of the three views is in the
      * panel at a time: each branch removes the other two before adding its own. userAnswer must
      * match the type: String for fill-in, boolean[] or boolean[][] for choices, HashMap for
      * drag-and-drop. A mismatched value prints a trace and is treated as no answer.
      */
     public void showQuestion(boolean showAnswers, boolean showNoc, Object userAnswer, Integer[] optionorder) {
         SerializableBase specificPart = currentQuestion.getSpecificPart();
	 userAnswerMap = null;
	 this.showAnswers = showAnswers;
         // Tested before OptionQuestion, so a part that matches both takes the fill-in view.
         if( specificPart instanceof SelectOneQuestion ) {
            String ans = null;
            try { ans = (String) userAnswer; } catch(Exception e) { e.printStackTrace(); }
            fillInPanel.showAnswer(currentQuestion, showAnswers, ans);
	    remove(dndBox);	    
	    remove(matrixPanel);
	    add(fillInPanel, BorderLayout.NORTH);
         }
         else if( specificPart instanceof OptionQuestion ) {
            try {
	       boolean studentAnswer[] = new boolean[0];
               boolean studentAnswer2[][] = new boolean[0][];
               // A two-dimensional answer uses the pairs display, and anything else goes to the
               // single-list display.
               if( userAnswer instanceof boolean[][] ) {
                  studentAnswer2 = (boolean[][]) userAnswer; 
		  matrixPanel.displayPairs(currentQuestion, showAnswers, showNoc, studentAnswer2, optionorder, bank);
               }
	       else {
                   try { studentAnswer = (boolean[]) userAnswer; } catch(Exception e) { e.printStackTrace(); }
		   matrixPanel.display(currentQuestion, showAnswers, showNoc, studentAnswer, optionorder, bank);
               }
	       remove(dndBox);
               remove(fillInPanel);
	       add(matrixPanel);
               validate();
               repaint();
            }
            catch(Exception e) {
               System.out.println("Exception while showing cqoptions");
               e.printStackTrace();
            }
         }
         else if( specificPart instanceof DragDropQuestion ) {
	    // Drag-and-drop is graded here only to set the result label; the placements themselves are
	    // viewed in the dialog.
	    if( showAnswers ) {
		if( userAnswer != null ) {
                    if( Question.evaluate(currentQuestion.getSpecificPart(), userAnswer, null) )
			resultLabel.setText("<html><font color='green'>You answered correctly.<br>&nbsp;</font></html>");
                    else resultLabel.setText("<html><font color='red'>You answered incorrectly.<br>&nbsp;</font></html>");
	        }
		else resultLabel.setText("<html><font color='red'>Left unanswered.<br>&nbsp;</font></html>");
            }
            else resultLabel.setText("");
	    try { userAnswerMap =  (HashMap) userAnswer; } catch(Exception e) { e.printStackTrace(); }
	    remove(matrixPanel);
            remove(fillInPanel);
	    add(dndBox, BorderLayout.NORTH);
         }
		  
      }
           
     /**
      * Returns the answer in the form actionPerformed stores: the drag-and-drop map (which may be
      * null), the typed text, or the matrix selection state.
      */
     public Object getUserAnswer() {
        Object retval = null;
        if( currentQuestion.getSpecificPart() instanceof  DragDropQuestion   ) {
       	   retval = userAnswerMap;  
        }
        else if( currentQuestion.getSpecificPart() instanceof  SelectOneQuestion   ) {
       	   retval = fillInPanel.getAnswerText();  
        }
     	else retval = matrixPanel.getSelectionState();
        return retval;
     }
    }

/**
 * Problem view used on macOS. A JLabel renders the statement as HTML, a right-click menu copies
 * it, and an Exhibit link appears when the question has an exhibit.
 */
class ModernProblemPanel extends AbstractProblemPanel implements ActionListener {
   final JButton exhibitButton = UiFactory.createLinkButton("Exhibit"); //button to display exhibit
   final JPanel exhibitBar = new JPanel();   
   final JEditorPane exhibitHtmlPane = UiFactory.createHtmlEditorPane();
   final JScrollPane exhibitHtmlScroll = new JScrollPane(exhibitHtmlPane);
   final JTextArea exhibitTextArea = UiFactory.createTextArea();
   final JScrollPane exhibitTextScroll = new JScrollPane(exhibitTextArea);
   final JLabel problemLabel = UiFactory.createLabel("");
   final JPopupMenu popupMenu = new JPopupMenu();
   final JMenuItem copySourceItem = new JMenuItem("Copy source text");
   final JMenuItem copyViewItem = new JMenuItem("Copy view text");
   /**
    * Off-screen pane that turns the label's HTML into the plain text a reader sees.
    */
   JTextPane htmlPane = new JTextPane();
   HTMLEditorKit htmlKit = new HTMLEditorKit();

  @Override
  public void refreshColors() {
	     setBackground(backgroundColor); 
	      exhibitBar.setBackground(backgroundColor); 
  }
 
  public ModernProblemPanel() {
     super();
     problemLabel.setToolTipText("Right click to copy");
     popupMenu.add(copyViewItem);
     popupMenu.add(copySourceItem);
     copyViewItem.addActionListener(this);
     copySourceItem.addActionListener(this);
     htmlPane.setEditorKit(htmlKit);
     Document doc = htmlKit.createDefaultDocument();
     htmlPane.setDocument(doc);
     htmlPane.setContentType("text/html");
     this.setBackground(backgroundColor); 
     this.setLayout(new BorderLayout());
     exhibitButton.addActionListener(this);
     exhibitBar.setBackground(backgroundColor); 
     exhibitBar.add(exhibitButton);
     setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 3, 5, 3),
				BorderFactory.createTitledBorder("") ) );
     // The popup trigger comes on press on some platforms and on release on others, so all three
     // mouse events are checked.
     problemLabel.addMouseListener(new MouseAdapter() {
	@Override
	public void mousePressed(MouseEvent e) {
		if(e.isPopupTrigger()) showPopup(e);
	}
	@Override
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) showPopup(e);
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		if(e.isPopupTrigger()) showPopup(e);
	}

	public void showPopup(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		popupMenu.show(ModernProblemPanel.this, x, y);
	}
     });
  }
  @Override
  public void actionPerformed(ActionEvent ae) {
    if( ae.getSource() == copyViewItem ) {
       try {
          String s = "";
          if( currentQuestion.isHTML() ) {
             String labelText = problemLabel.getText();
             htmlPane.setText(labelText);
             s = htmlPane.getDocument().getText(0, htmlPane.getDocument().getLength());
          }
          else {
             s = problemLabel.getText(); 
          }
   for(int i=0; i < s.length(); i++) {
      System.out.println(s.charAt(i) + " " + Integer.toHexString(s.charAt(i)));
   }
          // Non-breaking spaces from HTML rendering become plain spaces, so pasted text has
          // ordinary spacing.
          String s1 = s.replace('\u00a0', ' ');
          StringSelection st = new StringSelection(s1);
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(st, null);
       }
       catch(Exception e) {
          JOptionPane.showMessageDialog(this, "Unable to copy text to clipboard because of exception : " + e.getClass().getName() + " " + e.getMessage());
          e.printStackTrace();
       }
    }
    else if( ae.getSource() == copySourceItem ) {
       try {
          String s = problemLabel.getText();
          StringSelection st = new StringSelection(s);
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(st, null);
       }
       catch(Exception e) {
          JOptionPane.showMessageDialog(this, "Unable to copy text to clipboard because of exception : " + e.getClass().getName() + " " + e.getMessage());
          e.printStackTrace();
       }
    }
    else {
      // Modal exhibit dialog that reopens where it was last closed, kept on screen, with any
      // explicit size scaled.
      JDialog dlgExd = new EscapeCloseDialog(BaseQuizFrame.this, "Exhibit", true) {
	       @Override
	       public void setVisible(boolean visible) {
            if (visible) {
               setLocation(UiFactory.clampToScreen(App.settings.preferences.getInt(
                     "r_ExhibitDialog_x", 10), App.settings.preferences.getInt(
                     "r_ExhibitDialog_y", 10), BaseQuizFrame.this));
            } else {
               App.settings.preferences.putInt("r_ExhibitDialog_x", getLocation().x);
               App.settings.preferences.putInt( "r_ExhibitDialog_y", getLocation().y);
            }
            super.setVisible(visible);
         }
	 @Override
	 public void setSize(int w, int h) { super.setSize(UiFactory.scale(w), UiFactory.scale(h)); }
      };
      // A plain exhibit with <java> or <code> blocks is converted once and stored back on the
      // question as HTML.
      if( ! currentQuestion.isExhibitHTML()) {
          String[] expansionRes = expandJavaTags(currentQuestion.getExhibit());
          if( "true".equals(expansionRes[0]) ) {
             currentQuestion.setExhibitHTML(true);
             currentQuestion.setExhibit(expansionRes[1]);
          }
      }
      if( currentQuestion.isExhibitHTML() ) {
         exhibitHtmlPane.setContentType("text/html");                         
         exhibitHtmlPane.setText(currentQuestion.getExhibit());
         exhibitHtmlPane.setEditable(false);
         dlgExd.getContentPane().add(exhibitHtmlScroll, BorderLayout.CENTER);
      }
      else {
         exhibitTextArea.setText(currentQuestion.getExhibit());
         exhibitTextArea.setEditable(false);
         dlgExd.getContentPane().add(exhibitTextScroll, BorderLayout.CENTER);
      }
      dlgExd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      // The question's exhibit size is used only when both width and height are non-zero;
      // otherwise the dialog packs to its content.
      if(currentQuestion.getExhibitSizeH() != 0 && currentQuestion.getExhibitSizeW() != 0)
         dlgExd.setSize(currentQuestion.getExhibitSizeW(), currentQuestion.getExhibitSizeH());
      else dlgExd.pack();
      dlgExd.setVisible(true);
    }
  }
  @Override
  public void refreshProblem() {
     problemLabel.setText("");
     if( currentQuestion == null || 
         ( (currentQuestion.getProblemstatement() == null || currentQuestion.getProblemstatement().trim().length() == 0 ) &&
             ( ! (currentQuestion.getSpecificPart() instanceof DragDropQuestion) ) ) ) {
        // Removing a component that is not present does nothing, so each case removes what it does
        // not use.
        remove(problemLabel); 
 	remove(exhibitBar);
     }
     else if( (currentQuestion.getProblemstatement() == null ||
	     currentQuestion.getProblemstatement().trim().length() == 0 ) &&
             (currentQuestion.getSpecificPart() instanceof DragDropQuestion) ) {
            problemLabel.setText("This is a Drag and Drop type question. Please click on 'Show DnD Screen' to see the question.");
            add(problemLabel);
	    if( currentQuestion.getExhibit() == null || currentQuestion.getExhibit().trim().length() <= 0 ) remove(exhibitBar);
	    else add(exhibitBar, BorderLayout.SOUTH);
     }
     else {
        remove(problemLabel);
        // A plain statement is converted with App.toHtml; if that does not produce HTML and the
        // text lacks <html>, it is escaped and wrapped instead. In both cases the question is
        // flagged HTML and keeps the converted text, so the work is done once.
        if (! currentQuestion.isHTML() ) {
	   Object oarr[] = App.toHtml(bankInfo.getBankid(), currentQuestion.getProblemstatement());
		if(Boolean.TRUE.equals(oarr[0])) {
			currentQuestion.setHTML(true);
			currentQuestion.setProblemstatement("<html><body>" + oarr[1] + "</body></html>");
		}
		else if(oarr[1]!=null && ((String)oarr[1]).toLowerCase().indexOf("<html>")==-1) {
			currentQuestion.setHTML(true);
			currentQuestion.setProblemstatement("<html><body>" + App.escapeHtml((String)oarr[1]) + "</body></html>");
		}
        }
        else {
           // JLabel renders markup only when its text begins with <html>, so an HTML statement
           // without the tag is wrapped.
           if( currentQuestion.getProblemstatement().toLowerCase().indexOf("<html>") == -1 ) {
		currentQuestion.setHTML(true);
		currentQuestion.setProblemstatement("<html><body>" + currentQuestion.getProblemstatement() + "</body></html>");
            }
         }
         problemLabel.setText(currentQuestion.getProblemstatement());
	 add(problemLabel);
	 if( currentQuestion.getExhibit() == null || currentQuestion.getExhibit().trim().length() <= 0 ) remove(exhibitBar);
	 else add(exhibitBar, BorderLayout.SOUTH);
      }
      validate();
      repaint();
    }

  public void mouseEntered(MouseEvent e) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}

/**
 * Problem view used off macOS. HTML statements go in a read-only editor pane and plain ones in a
 * text area, with the same copy menu and Exhibit dialog as ModernProblemPanel and a Ctrl+C that
 * replaces non-breaking spaces.
 */
class LegacyProblemPanel extends AbstractProblemPanel implements ActionListener {
   final JEditorPane htmlProblemPane = UiFactory.createHtmlEditorPane();
   final JTextArea textProblemArea = UiFactory.createTextArea();
   final JButton exhibitButton = UiFactory.createLinkButton("Exhibit"); //button to display exhibit
   final JPanel exhibitBar = new JPanel();   
   final JEditorPane exhibitHtmlPane = UiFactory.createHtmlEditorPane();
   final JScrollPane exhibitHtmlScroll = new JScrollPane(exhibitHtmlPane);
   final JTextArea exhibitTextArea = UiFactory.createTextArea();
   final JScrollPane exhibitTextScroll = new JScrollPane(exhibitTextArea);
   final JPopupMenu popupMenu = new JPopupMenu();
   final JMenuItem copySourceItem = new JMenuItem("Copy source text");
   final JMenuItem copyViewItem = new JMenuItem("Copy view text");
   JTextPane htmlPane = new JTextPane();

   HTMLEditorKit htmlKit = new HTMLEditorKit();
  
   @Override
   public void refreshColors() {
      setBackground(backgroundColor);
      exhibitBar.setBackground(backgroundColor); 
      htmlProblemPane.setBackground(backgroundColor); 
      textProblemArea.setBackground(backgroundColor); 
   }
  
   public LegacyProblemPanel() {
      super();
      this.setBackground(backgroundColor); 
      this.setLayout(new BorderLayout());
      exhibitButton.addActionListener(this);
      exhibitBar.setBackground(backgroundColor); 
      exhibitBar.add(exhibitButton);
      setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 3, 5, 3),
				BorderFactory.createTitledBorder("") ) );


	popupMenu.add(copyViewItem);
	popupMenu.add(copySourceItem);
	copyViewItem.addActionListener(this);
	copySourceItem.addActionListener(this);

    htmlPane.setEditorKit(htmlKit);

    Document doc = htmlKit.createDefaultDocument();
    htmlPane.setDocument(doc);
    htmlPane.setContentType("text/html");

    // Ctrl+C copies as usual, then replaces non-breaking spaces in the clipboard text
    KeyStroke ctrlCKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
	  // The pane's existing Ctrl+C action runs first and fills the clipboard. The added listener
	  // then reads the clipboard text back and replaces each non-breaking space with a space.
	  ActionListener previousActionForCtrlC = htmlProblemPane.getActionForKeyStroke(ctrlCKeyStroke);
	  htmlProblemPane.registerKeyboardAction(new ChainedActionListener(previousActionForCtrlC,
                                                new ActionListener() {
													           public void actionPerformed(ActionEvent e) {
                                                                 Toolkit t = Toolkit.getDefaultToolkit();
    
                                                       Clipboard clpbrd = t.getSystemClipboard();
    
                                                          try {
                                                             String s = (String)clpbrd.getData(DataFlavor.stringFlavor);
                                                             s = s.replace('\u00a0', ' ');
                                                             StringSelection st = new StringSelection(s);
                                                             clpbrd.setContents(st, null);
                                                          }
                                                          catch (Exception ex) {
                                                             ex.printStackTrace();
                                                          }
													           }
                                                }),
								  ctrlCKeyStroke, javax.swing.JComponent.WHEN_FOCUSED);  
      htmlProblemPane.setBackground(backgroundColor); 
      textProblemArea.setBackground(backgroundColor);
      

    htmlProblemPane.addMouseListener(new MouseAdapter() {
	public void mousePressed(MouseEvent e) {
		if(e.isPopupTrigger()) copyToClipboard(e);
		
	}
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) copyToClipboard(e);
		
	}
	public void mouseClicked(MouseEvent e) {
		if(e.isPopupTrigger()) copyToClipboard(e);
		
	}

	public void copyToClipboard(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		popupMenu.show(LegacyProblemPanel.this, x, y);
	}
	});
   }
   
   /**
    * For HTML, each <br>, <br/> or <BR> is replaced with lineBreakMarker before rendering, the
    * rendered text is read back, and every marker becomes CRLF, so a <br> in the source becomes a
    * line break in the copied text. Non-HTML text is copied as it is.
    */
   private void copyToClipboard(String s, boolean isHtml) throws BadLocationException {
   	String text = null;
        if(isHtml) {
		s = s.replace('\u00a0', ' '); //handle nbsp
		s = s.replaceAll("<br>", lineBreakMarker);
		s = s.replaceAll("<br/>", lineBreakMarker);
		s = s.replaceAll("<BR>", lineBreakMarker);
		htmlPane.setText(s);
		text = htmlPane.getDocument().getText(0, htmlPane.getDocument().getLength());
		char cc[] = text.toCharArray();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(text.length());
		for( char ca: cc ) {
			if( ca == lineBreakMarker.charAt(0) ) {
				baos.write('\r');
				baos.write('\n');
			}
			else if( ca  == '\u00A0' ) baos.write(' ');
			else baos.write(ca);
		}
		StringSelection st = new StringSelection(baos.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(st, null);
		return;
        }
	else {
		text = s;
        StringSelection st = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(st, null);
        return;
	}
        }	
	@Override
	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource() == copyViewItem) {
		   try {
			String s = null;
			if(s == null || s.length() == 0)
					s = htmlProblemPane.getText();
			copyToClipboard(s, true);
		   }
                   catch(Exception e) {
			JOptionPane.showMessageDialog(this, "Unable to copy formatted text to clipboard because of exception : " + e.getClass().getName() + " " + e.getMessage());
			e.printStackTrace();
	           }
		}
		else if(ae.getSource() == copySourceItem) {
		   try {
			String s = null;
			if(s == null || s.length() == 0)
					s = htmlProblemPane.getText();
			copyToClipboard(s, false);
		   }
                   catch(Exception e) {
			JOptionPane.showMessageDialog(this, "Unable to copy source text to clipboard because of exception : " + e.getClass().getName() + " " + e.getMessage());
			e.printStackTrace();
	           }
		}
		else {
			JDialog dlgExd = new EscapeCloseDialog(BaseQuizFrame.this, "Exhibit", true) {
			@Override
			public void setVisible(boolean visible) {
				if (visible) {
					setLocation(UiFactory.clampToScreen(App.settings.preferences.getInt("r_ExhibitDialog_x", 10), App.settings.preferences.getInt("r_ExhibitDialog_y", 10), BaseQuizFrame.this));
				}
				else {
					App.settings.preferences.putInt("r_ExhibitDialog_x", getLocation().x);
					App.settings.preferences.putInt("r_ExhibitDialog_y", getLocation().y);
				}
				super.setVisible(visible);
			}  
			@Override
			public void setSize(int w, int h) { super.setSize(UiFactory.scale(w), UiFactory.scale(h)); }  
		   };
                   if( ! currentQuestion.isExhibitHTML()) {
                      String[] expansionRes = expandJavaTags(currentQuestion.getExhibit());
                      if( "true".equals(expansionRes[0]) ) {
                         currentQuestion.setExhibitHTML(true);
                         currentQuestion.setExhibit(expansionRes[1]);
                      }
                   }
                      if( currentQuestion.isExhibitHTML() ) {
	                  exhibitHtmlPane.setContentType("text/html");                         
	                  exhibitHtmlPane.setText(currentQuestion.getExhibit());
	                  exhibitHtmlPane.setEditable(false);
	                  dlgExd.getContentPane().add(exhibitHtmlScroll, BorderLayout.CENTER);
		      }
                      else {
                         exhibitTextArea.setText(currentQuestion.getExhibit());
                         exhibitTextArea.setEditable(false);
	                 dlgExd.getContentPane().add(exhibitTextScroll, BorderLayout.CENTER);
                      }
		   dlgExd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		   if(currentQuestion.getExhibitSizeH() != 0 && currentQuestion.getExhibitSizeW() != 0)
			dlgExd.setSize(currentQuestion.getExhibitSizeW(), currentQuestion.getExhibitSizeH());
		   else dlgExd.pack();
		   dlgExd.setVisible(true);
		}
	}
	
    @Override
    public void refreshProblem() {
       textProblemArea.setText("");
       htmlProblemPane.setText("");
      if( currentQuestion == null || 
	  ( (currentQuestion.getProblemstatement() == null ||
	     currentQuestion.getProblemstatement().trim().length() == 0 ) &&
             ( ! (currentQuestion.getSpecificPart() instanceof DragDropQuestion) ) ) 
	) {
	  remove(htmlProblemPane);
          remove(textProblemArea);
 	  remove(exhibitBar);
      }
      else if( (currentQuestion.getProblemstatement() == null ||
	     currentQuestion.getProblemstatement().trim().length() == 0 ) &&
             (currentQuestion.getSpecificPart() instanceof DragDropQuestion) ) {
            remove(htmlProblemPane);
            textProblemArea.setEditable(false);
            textProblemArea.setText("This is a Drag and Drop type question. Please click on 'Show DnD Screen' to see the question.");
            add(textProblemArea);
	    if( currentQuestion.getExhibit() == null || currentQuestion.getExhibit().trim().length() <= 0 ) remove(exhibitBar);
	    else add(exhibitBar, BorderLayout.SOUTH);
      }
      else {
	remove(textProblemArea);
        if (! currentQuestion.isHTML() ) {
		Object oarr[] = App.toHtml(bankInfo.getBankid(), currentQuestion.getProblemstatement());
		if(Boolean.TRUE.equals(oarr[0])) {
			currentQuestion.setHTML(true);
			currentQuestion.setProblemstatement("<html><body>" + oarr[1] + "</body></html>");
		}
        }
	 if(currentQuestion.isHTML()) {
                // The content type is set before setText, so the text is parsed as HTML.
                htmlProblemPane.setContentType("text/html; charset=UTF-8");                         
		htmlProblemPane.setEditable(false);
                htmlProblemPane.setText(currentQuestion.getProblemstatement());
                EditorKit editorKit = htmlProblemPane.getEditorKit();
                try {
		    HTMLEditorKit kit = (HTMLEditorKit)editorKit;
                }
                catch(Exception e) { e.printStackTrace(); }
		add(htmlProblemPane);
	 }
	 else {
		remove(htmlProblemPane);
                textProblemArea.setEditable(false);
                textProblemArea.setText(currentQuestion.getProblemstatement());
		add(textProblemArea);
	 }
         if( Platform.isMac() ) {
            try {
               textProblemArea.setMinimumSize(osxMinSize);
               textProblemArea.doLayout();
            }
            catch(Exception e) {}
            try {
               htmlProblemPane.setMinimumSize(osxMinSize);
               htmlProblemPane.doLayout();
            }
            catch(Exception e) {}
         }
         else {
            textProblemArea.setMinimumSize(null); 
            htmlProblemPane.setMinimumSize(null); 
         }
	 if( currentQuestion.getExhibit() == null || currentQuestion.getExhibit().trim().length() <= 0 ) remove(exhibitBar);
	 else add(exhibitBar, BorderLayout.SOUTH);
      }
      validate();
      repaint();
   }
}

   /**
    * Common type for the two problem views, so the frame can refresh and recolor whichever one it
    * built.
    */
   abstract class AbstractProblemPanel extends JPanel implements ActionListener {
      public abstract void refreshProblem();
      public abstract void refreshColors();
   }
   
class ImagePanel extends Box {
   public ImagePanel() {
      super(BoxLayout.Y_AXIS);
      setMaximumSize(new Dimension(Short.MAX_VALUE, 0));
   }
   
   /**
    * Rebuilds the image column for currentQuestion with one bordered label per image id found in
    * imagesById; ids with no entry are skipped. A 1-pixel strut is added first, so the box is
    * never empty.
    */
   public void refreshImages() {
      ImageInfo iinfo;
      int imglist[] = null;
      
      removeAll();
      add( Box.createVerticalStrut(1) ); 
      // Without a question, or with no image ids, only the strut remains.
      if( currentQuestion == null ) return;
      
      imglist = currentQuestion.getImgs();
      
      if( imglist == null )  return;
      
      if( imglist.length <= 0 ) return;
      
      for(int img: imglist) {
         iinfo = (ImageInfo)imagesById.get(img);
         if( iinfo != null ) {            
            ImageIcon imageIcon = new ImageIcon(iinfo.getData(), iinfo.getName());
            JLabel imgLabel = new JLabel(imageIcon);
            imgLabel.setBorder(BorderFactory.createTitledBorder("")); 
            add(imgLabel);
            imgLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
         }
      }
      // Only add the border after all images are added
      setBorder(BorderFactory.createEmptyBorder(0,3,0,3)); 
   }
}
   
   /**
    * Previous, Next, Review/Evaluate and Discuss links; all clicks go to the frame's
    * actionPerformed.
    */
   class NavigationPanel extends JPanel{
      JButton nextButton = UiFactory.createLinkButton("Next");
      JButton previousButton = UiFactory.createLinkButton("Previous");
      JButton reviewButton = UiFactory.createLinkButton("Review");
      JButton discussButton = UiFactory.createLinkButtonAlt("Discuss");
      
      public NavigationPanel() {
	 setBackground(backgroundColor);
	 ((FlowLayout)getLayout()).setVgap(0);
	 ((FlowLayout)getLayout()).setHgap(10);
         add(previousButton);
         add(nextButton);
         add(reviewButton);
         add(discussButton);
         
         previousButton.addActionListener(BaseQuizFrame.this);
         nextButton.addActionListener(BaseQuizFrame.this);
         reviewButton.addActionListener(BaseQuizFrame.this);
         discussButton.addActionListener(BaseQuizFrame.this);
      }
      /**
       * Discuss shows an asterisk for discussed questions. With no test, stepping is off and
       * Review reads Evaluate. Leitner and non-attempt sources report next and previous
       * themselves, while non-Leitner attempts ask the overview table because stepping follows its
       * rows. Review reads Review only for non-Leitner attempts.
       */
      public void refreshButtons() {
    if( currentQuestion != null && currentQuestion.isHasBeenDiscussed()) {
                  discussButton.setText("<html>Discuss<b>*</b></html>");
                  discussButton.setToolTipText("This question has been discussed on the forum. Click here to see the discssion in a browser window");
    	}
	        else {
                  discussButton.setText("<html>Discuss</html>");
                  discussButton.setToolTipText("Click here to clarify any doubt about this question in a browser window");
		}
	 if (currentTest == null) {
		nextButton.setEnabled(false);
		previousButton.setEnabled(false);
		reviewButton.setText("Evaluate");
	 }
         else {
               if( !(currentTest instanceof QuizAttempt) || ((QuizAttempt)currentTest).isLeitner() ) {
                  if (currentTest.hasNext() ) {
				         nextButton.setEnabled(true);
			         }
			         else {
				         nextButton.setEnabled(false);
			         }
                  if (currentTest.hasPrevious() ) {
				         previousButton.setEnabled(true);
			         }
			         else {
				         previousButton.setEnabled(false);
			         }
               }
               else {
                  if (navigator.hasNext() ) {
				         nextButton.setEnabled(true);
			         }
			         else {
				         nextButton.setEnabled(false);
			         }
                  if (navigator.hasPrevious() ) {
				         previousButton.setEnabled(true);
			         }
			         else {
				         previousButton.setEnabled(false);
			         }
               }
            if( currentTest instanceof QuizAttempt ) {
               if( (((QuizAttempt)currentTest).isLeitner()) ) {
                  reviewButton.setText("Evaluate");
               }
               else {
                  reviewButton.setText("Review");
               }
            }
            else {
               reviewButton.setText("Evaluate");
            }

	 }
      }
   }
   	
    /**
     * Top row: question number entry, 'of N' count, QID, hide-sections box, Mark box, and the
     * bookmark, print and timer controls.
     */
    class HeaderPanel extends JPanel {
       final JTextField questionNumberField = new DataPanel(2);
       final JCheckBox markBox = UiFactory.createCheckBox("Mark");
       final JLabel ofCountLabel = UiFactory.createLabel("");
       final BookmarkPanel bookmarkPanel;
       final JLabel topicLabel = UiFactory.createLabel("section on this topic is very good to learn");
       final JLabel difficultyLabel = UiFactory.createLabel("Very Easy");
       final JTextField qidField = UiFactory.createTextField();
       final JCheckBox hideSectionBox = UiFactory.createCheckBox("Hide " + bank.getSectionLabel() + "/" + bank.getToughnessLabel() + "");
       final TimerPanel timerPanel;
       Box rowBox = new Box(BoxLayout.X_AXIS);
       JPanel qidRowPanel = new JPanel();

       public void refreshColors() {
         setBackground(backgroundColor);
         markBox.setBackground(backgroundColor);
         rowBox.setBackground(backgroundColor);
         qidRowPanel.setBackground(backgroundColor);
         qidField.setBackground(backgroundColor);
         questionNumberField.setBackground(backgroundColor);
         hideSectionBox.setBackground(backgroundColor);
      }
       
       public HeaderPanel() {
setBackground(backgroundColor);
           markBox.setToolTipText("Check to mark this question");
markBox.setBackground(backgroundColor);
           // The hide setting persists in preferences and is shared through MainWindow; changing
           // the box updates the title straight away.
           MainWindow.hideSection  = App.settings.preferences.getBoolean(
               "r_qd_hideSection", false);
           hideSectionBox.setSelected(MainWindow.hideSection);
	   hideSectionBox.addItemListener(new ItemListener() {
		   public void itemStateChanged(ItemEvent ie) {
			MainWindow.hideSection = hideSectionBox.isSelected();
                        App.settings.preferences.putBoolean(
               "r_qd_hideSection", MainWindow.hideSection);
                        updateTitle();
		   }
	   });
           bookmarkPanel = new BookmarkPanel(BaseQuizFrame.this);
           timerPanel = new TimerPanel(BaseQuizFrame.this);
           setLayout(new GridLayout(0,1));
           rowBox.setBackground(backgroundColor);
           qidRowPanel.setBackground(backgroundColor);
               questionNumberField.setColumns(2);
               ofCountLabel.setText("of 10");
               qidField.setEditable(false);
               qidField.setText("com.ew.sdf.com.sd.1.33456765765765");
               qidField.setBackground(backgroundColor);

               questionNumberField.setToolTipText("Type the question number and click ENTER to go to that question");
               questionNumberField.setBackground(backgroundColor);
               ((FlowLayout)qidRowPanel.getLayout()).setAlignment(FlowLayout.LEFT);
           qidRowPanel.add(UiFactory.createLabel("Q "));
           qidRowPanel.add(questionNumberField);
           qidRowPanel.add(ofCountLabel);
           rowBox.add(Box.createHorizontalStrut(15));
           qidRowPanel.add(UiFactory.createLabel("QID : "));
           qidRowPanel.add(qidField);
           qidRowPanel.add(Box.createHorizontalGlue());
           rowBox.add(qidRowPanel);
           rowBox.add(Box.createHorizontalGlue());
           
           rowBox.add(Box.createHorizontalStrut(5));
           hideSectionBox.setToolTipText("Check to hide " + bank.getSectionLabel() + " and " + bank.getToughnessLabel() + ". Real exam does NOT show this information.");
           hideSectionBox.setBackground(backgroundColor);
           rowBox.add(hideSectionBox);
           
          rowBox.add(Box.createHorizontalStrut(5));
           rowBox.add(markBox);
           
          rowBox.add(Box.createHorizontalStrut(5));
           rowBox.add(bookmarkPanel);
          rowBox.add(Box.createHorizontalStrut(5));
           
           rowBox.add(printLabel);
           rowBox.add(Box.createHorizontalStrut(5));
           rowBox.add(timerPanel);
            
           rowBox.add(Box.createHorizontalStrut(5));
           
           add(rowBox);
           // Enter in the number field sends an ActionEvent to the frame, which jumps to that
           // question.
           questionNumberField.addActionListener(BaseQuizFrame.this);
           setMinimumSize(new Dimension(100, 34));
	}
        /**
         * With no test, the number reads 1 of 1 and cannot be edited. The Mark box is set from the
         * store for the current QID, or false without a store, and saveMarkedState later compares
         * against it.
         */
        public void refreshHeader() {
            if( currentTest == null ) {
               questionNumberField.setText("1");
               ofCountLabel.setText("of " + "1");
               questionNumberField.setEditable(false);                     
            }
            else {
               questionNumberField.setText("" +  (currentIndex + 1));
               ofCountLabel.setText("of " + questionCount);
               questionNumberField.setEditable(true);                     
            }
            if( currentQuestion != null && currentQuestion.getQid() != null )
	       qidField.setText(currentQuestion.getQid());
               markBox.setEnabled(true);
               boolean marked = false;
               marked = (testStore == null ) ? false : testStore.getMarkedQuestions().isMarked(currentQuestion.getQid());
               markBox.setSelected(marked);
               if( currentTest instanceof QuizAttempt ) {
               }
               this.doLayout();
        }
       
    }

   /**
    * Scroll view of the question stack. Tracking the viewport width makes content wrap to the
    * window width, while not tracking the height lets it grow and scroll vertically. Wheel and
    * arrow steps move 50 pixels and page steps move 100.
    */
   class ScrollableContentPanel extends JPanel implements Scrollable {
      @Override
      public Dimension getPreferredScrollableViewportSize() {
         return getPreferredSize();
      }
      
      @Override
      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
         return 100;
      }
      
      @Override
      public boolean getScrollableTracksViewportHeight() {
         return false;
      }   
      
      @Override
      public boolean getScrollableTracksViewportWidth() {
         return true;
      }      
      
      @Override
      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
         return 50;
      }      
   }

}
