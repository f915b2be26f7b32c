/*
 * Lists the user's marked questions in a QuestionPane and lets the user remove entries from that
 * list. The constructor makes a private questionList request the pane's data source. setHandler
 * then replaces markedList with the session's MARKEDQUESTIONS request and observes it. Each time
 * that request notifies, update rebuilds questionList from the data store's marked ids and pushes
 * the result to the pane. Removing rows edits the stored id set, saves it and notifies markedList,
 * which leads back to that rebuild. The Navigable calls are forwarded to the pane.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.bank.Question;
import app.security.App;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.UiFactory;
import study.storage.MarkedQuestions;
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

public class QuestionPanel extends BasePanel
    implements ActionListener, Navigable {

  BankManager bank;
  QuestionPane view;
  /**
   * Data source for the pane: the constructor registers the view as its observer, and
   * refreshMarked fills it with Question objects.
   */
  ActionRequest questionList = new ActionRequest();
  /**
   * Only a local request until setHandler replaces it with the session's MARKEDQUESTIONS request,
   * and this panel observes it only from then on.
   */
  ActionRequest markedList = new ActionRequest();
  HashMap toughnessLevels;
  /**
   * Maps a qid to its Question; refreshMarked uses it to turn stored marked ids into displayable
   * questions.
   */
  HashMap questionsById;
  JScrollPane scrollPane; 
  StudyDataStore dataStore;
  private JPanel topPanel;
  private JPanel bottomPanel;

  public QuestionPanel(BankManager bank, StudyDataStore dataStore) {
    setBorder(null);
    this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, UiFactory.defaultForwardKeys);
    this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, UiFactory.defaultBackwardKeys);

    setBank(bank);
    this.dataStore = dataStore;
    // The pane must exist before initLayout, which wraps it in the scroll pane added to the
    // centre.
    view = new QuestionPane(this, bank, dataStore);
    initLayout();
    // Starts empty, so the pane shows no rows until the first update.
    questionList.setData(new ArrayList(), NodeKind.QUESTIONS);
    questionList.addObserver(view);
    view.openItem.setEnabled(true);
    view.removeItem.setEnabled(true);
    view.removeItem.addActionListener(this);
  }
  
  @Override
  public void setHandler(Session session) {
    super.setHandler(session);
    view.setController(session);
    // The session's request is fetched first and then observed, so later notifications on it call
    // update here.
    markedList = session.getRequest(NodeKind.MARKEDQUESTIONS, null);
    markedList.addObserver(this);
  }

  private void initLayout() {
    this.view.setBackground(Color.white);
    BorderLayout borderLayout = new BorderLayout();
    borderLayout.setVgap(5);
    setLayout(borderLayout);
    JScrollPane pane = UiFactory.createScrollPane(view);
    pane.getViewport().setBackground(Color.white);
    add(pane, BorderLayout.CENTER);
  }

  private JPanel createPanel() {
    return new JPanel();
  }

  public void setBank(BankManager bank) {
    this.bank = bank;
    // Both bank values are cast to HashMap, so the bank must hold map values here.
    this.toughnessLevels = (HashMap)bank.getToughnessLevels().getValue();
    this.questionsById = (HashMap)bank.getQuestions().getValue();
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == view.removeItem) {
      // Selected rows are view indices. The pane's sorter maps each one to a model index so that
      // view.questions returns the question the user actually sees; for example, view row 0 of a
      // reversed three-row list maps to model row 2.
      int[] rows = view.getSelectedRows();
      int[] modelRows = new int[rows.length];
      for (int i = 0; i < rows.length; ++i) {
        modelRows[i] = view.sorter.toModelIndex(rows[i]);
      }
      ArrayList remove = new ArrayList(modelRows.length);
      for (int i = 0; i < modelRows.length; ++i) {
        Question q = (Question) view.questions.get(modelRows[i]);
        remove.add(q.getQid());
      }
      // removeAll drops every stored occurrence of each selected qid.
      dataStore.getMarkedQuestions().getQids().removeAll(remove);
      try {
        dataStore.save(dataStore.getMarkedQuestions());
      }
      catch(Exception ex) {
        JOptionPane.showMessageDialog(this, "Unable to save Marked Questions List due to I/O problem : " + ex.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
      }
      // This panel observes markedList from setHandler on, so the notification is meant to reach
      // update and rebuild the visible list.
      markedList.notifyObservers();
    }
  }

  private void refreshMarked() {
    MarkedQuestions markedQuestions= dataStore.getMarkedQuestions();
      // Marked ids with no question in the bank are skipped. The list can therefore be shorter
      // than the stored id set.
      ArrayList all = new ArrayList(markedQuestions.getQids().size());
      for (Iterator iter = markedQuestions.getQids().iterator(); iter.hasNext(); ) {
        String qid =(String) iter.next();
        Question q = (Question)questionsById.get(qid);
        if (q != null) {
          all.add(q);
        }
      }
    ArrayList good = new ArrayList(all);
    // The pane is an observer of questionList, so setting data and notifying makes it redisplay.
    questionList.setData(good, NodeKind.QUESTIONS);
    questionList.notifyObservers();
  }

  public void update(Observable o, Object arg) {
    // The observable and its argument are ignored, and every notification causes a full rebuild
    // from the data store.
    refreshMarked();
  }

  public static void main(String[] args) throws Exception {
    BankManager bank = new BankManager("c:\\temp\\scmad.ets", false, null, 2, 0);
    App.settings = AppPreferences2.getInstance();
    JFrame frame = new JFrame();
    frame.setTitle("asdf");
    frame.setSize(400, 400);
    StudyDataStore store = new StudyDataStore(bank);
    store.setUserDataDir("c:\\temp\\empty");
    QuestionPanel panel = new QuestionPanel(bank, store);
    // The first call fills the panel without a session, since update reads only the data store and
    // the bank.
    panel.update(null, bank);
    frame.add(panel, BorderLayout.CENTER);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JButton crap = new JButton("asdf");
    frame.add(crap, BorderLayout.SOUTH);
    crap.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      }
    });
    frame.setVisible(true);
  }

  @Override
  public boolean hasNext() {
    return view.hasNext();
  }

  @Override
  public boolean hasPrevious() {
    return view.hasPrevious();
  }

  @Override
  public Object getNext() {
    return view.getNext();
  }

  @Override
  public Object getPrevious() {
   return view.getPrevious();
  }

  @Override
  public Object get(int index) {
    return view.get(index);
  }

  @Override
  public int getIndex(Object data) {
    return view.getIndex(data);
  }

  @Override
  public int getCount() {
    return view.getCount();
  }

  @Override
  public Object getCurrentObject() {
   return view.getCurrentObject();
  }

  @Override
  public int getCurrentIndex() {
    return view.getCurrentIndex();
  }

  @Override
  public void reset() {
    // Reset only saves the pane's current column layout. The marked list itself is left unchanged.
    view.saveColumnLayout();
  }
}
