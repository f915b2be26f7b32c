/*
 * Shows the user's stored list of missed questions in a sortable QuestionPane table and lets the
 * user remove selected entries from that list. The constructor caches the bank's id-to-question
 * map, builds the table and subscribes it to questionModel. setHandler then subscribes this panel
 * to the session's MISSEDQUESTIONS request, so each notification runs update. update calls
 * loadMissedQuestions, which resolves stored ids to Question objects and pushes them into
 * questionModel for the table to redraw. Removal edits the stored id list, saves it and reloads
 * through the same path, and all Navigable methods delegate to the table.
 */
package app.quiz.ui;

import app.ui.BasePanel;
import app.ui.Navigable;
import app.ui.ActionRequest;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.UiFactory;
import app.bank.BankManager;
import app.bank.Question;
import app.security.App;
import study.storage.MissedQuestions;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MissedQuestionsPanel extends BasePanel implements ActionListener, Navigable {
	BankManager questionBank;		
	QuestionPane questionTable;
	
	ActionRequest questionModel = new ActionRequest();
	ActionRequest missedModel = new ActionRequest();
	HashMap toughnessLevels;
	/**
	 * Keyed by question id; loadMissedQuestions looks up stored ids here, so it must be filled
	 * before any reload.
	 */
	HashMap questionsById; 
	JScrollPane scrollPane;
	StudyDataStore userData;
	private JPanel buttonPanel;
	private JPanel filterPanel;

	
	
	/**
	 * The table must exist before initLayout, which wraps it in a scroll pane. The model starts
	 * with an empty list, so the table stays empty until the first update.
	 */
	public MissedQuestionsPanel(BankManager questionBank, StudyDataStore userData) {
		setBorder(null);
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, UiFactory.defaultForwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, UiFactory.defaultBackwardKeys);
		setQuestionBank(questionBank);
		this.userData = userData;
    questionTable=new QuestionPane(this, questionBank, userData);
    initLayout();
    questionModel.setData(new ArrayList(), NodeKind.QUESTIONS);
	  questionModel.addObserver(questionTable);
	  questionTable.openItem.setEnabled(true);
	  questionTable.removeItem.setEnabled(true);
	  questionTable.removeItem.addActionListener(this);
  }
	
	@Override
	public void setHandler(Session c) {
		super.setHandler(c);
		questionTable.setController(c);
		missedModel = c.getRequest(NodeKind.MISSEDQUESTIONS, null);
		missedModel.addObserver(this);
  }
	
  private void initLayout() {
  	questionTable.setBackground(Color.white);
  	BorderLayout bl = new BorderLayout();
  	bl.setVgap(5);
  	setLayout(bl);
    JScrollPane pane = UiFactory.createScrollPane(questionTable);
    pane.getViewport().setBackground(Color.white);
    add(pane, BorderLayout.CENTER);
  }
  

  
  
  private JPanel createPanel() {
  	JPanel panel = new JPanel();
  	return panel;
  }
  
 
  
  public void setQuestionBank(BankManager questionBank) {
  	this.questionBank = questionBank;
  	// The casts rely on getMap returning HashMap instances; any other Map type would throw
  	// ClassCastException here.
  	toughnessLevels = (HashMap)questionBank.getToughnessLevels().getMap();
  	questionsById = (HashMap)questionBank.getQuestions().getMap(); 
  }
  
  
	 /**
	  * Only the table's remove menu item is handled here; events from any other source are
	  * ignored.
	  */
	 public void actionPerformed(ActionEvent e) {
	  	if (e.getSource() == questionTable.removeItem) {
	      int selectedRows[] = questionTable.getSelectedRows(); //selected positions
	      int modelRows[] = new int[selectedRows.length];
	      for(int i = 0; i < selectedRows.length; i++) {
	        // Selected rows are view positions, and the sorter may reorder them. For example, view
	        // row 0 can be model row 3, so the index is converted before questionTable.questions
	        // is read.
	        modelRows[i] = questionTable.sorter.toModelIndex(selectedRows[i]);
	      }
	      ArrayList removedQids = new ArrayList(modelRows.length);
	      for(int i = 0; i < modelRows.length; i++) {
	      	removedQids.add(((Question) questionTable.questions.get(modelRows[i])).getQid());        	
        }
	      // removeAll drops every occurrence of each selected id from the stored list.
	      userData.getMissedQuestions().getQids().removeAll(removedQids);
	      try {
	        // If saving fails, the ids are still removed in memory and the table is still reloaded
	        // below, so the view matches memory rather than disk.
	        userData.save(userData.getMissedQuestions());
        } catch (Exception ex) {
	        JOptionPane.showMessageDialog(this, "Unable to save Missed Questions List due to I/O problem : " + ex.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }
	      
	      // Reloads the table from the edited list.
	      update(null, null);
  	} 
	}
	

  
  //remove non-existent questions
	private void loadMissedQuestions() {
    // Entries are kept in stored order. Ids with no matching question in the bank are skipped for
    // display only; the stored list itself is left unchanged.
    MissedQuestions mq = userData.getMissedQuestions();
    ArrayList al = new ArrayList(mq.getQids().size());
    for(Iterator iter = mq.getQids().iterator(); iter.hasNext();) {
      String qid = (String) iter.next();
      Question q = (Question) questionsById.get(qid);
      if (q != null) al.add(q); 
    }    
		questionModel.setData(new ArrayList(al), NodeKind.QUESTIONS);
		questionModel.notifyObservers();
  }

	
	
	/**
	 * Both arguments are ignored, so any notification causes a full reload.
	 */
	public void update(Observable o, Object arg) { 
    loadMissedQuestions();
  }


	/**
	 * Builds a standalone frame around the panel with a fixed bank file and data directory, then
	 * loads it once through update. The south button's listener does nothing.
	 */
	public static void showDemo(String args[]) throws Exception {
		BankManager bm = new BankManager("c:\\temp\\scmad.ets", false, null, 2, 
  	    0);
    App.settings = AppPreferences2.getInstance();
		final JFrame infoFrame = new JFrame();
		infoFrame.setTitle("asdf");
		infoFrame.setSize(400,400);
		StudyDataStore store = new StudyDataStore(bm);
		store.setUserDataDir("c:\\temp\\empty");
		final MissedQuestionsPanel panel = new MissedQuestionsPanel(bm, store);
		panel.update(null, bm);
		infoFrame.add(panel, BorderLayout.CENTER);
		infoFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JButton ok = new JButton("asdf");
		infoFrame.add(ok, BorderLayout.SOUTH);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
			}	
		});
    
    infoFrame.setVisible(true);
	}


  /**
   * This method and the Navigable methods below pass straight through to the table, so navigation
   * follows the table's rows.
   */
  public boolean hasNext() {
    return questionTable.hasNext();
  }

  public boolean hasPrevious() {
    return questionTable.hasPrevious();
  }

  public Object getNext() {
    return questionTable.getNext();
  }

  public Object getPrevious() {
    return questionTable.getPrevious();
  }

  public Object get(int i) {
    return questionTable.get(i);
  }

  public int getIndex(Object o) {
    return questionTable.getIndex(o);
  }

	public int getCount() {
		return questionTable.getCount();
	} 

  public Object getCurrentObject() {
    return questionTable.getCurrentObject();
  }

  public int getCurrentIndex() {
    return questionTable.getCurrentIndex();
  }
  
  /**
   * Resetting only stores the table's current column layout.
   */
  @Override
  public void reset() {
  	questionTable.saveColumnLayout();
  } 
 
	
}
