package app.quiz.ui;

import app.bank.BankManager;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.UiFactory;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import javax.swing.JScrollPane;

/**
 * The Leitner Mode tab: the bank's questions sorted into their Leitner boxes (a QuestionTable).
 */
public class LeitnerPanel extends BasePanel implements Navigable {
	BankManager bank;
	QuestionTable questionTable;
	ActionRequest questionModel = new ActionRequest();

	public LeitnerPanel(BankManager bank, StudyDataStore userData) {
		this.bank = bank;
		questionTable = new QuestionTable(this, bank, userData);
		questionModel.addObserver(questionTable);
		setLayout(new BorderLayout());
		JScrollPane pane = UiFactory.createScrollPane(questionTable);
		pane.getViewport().setBackground(Color.white);
		add(pane, BorderLayout.CENTER);
	}

	@Override
	public void setHandler(Session c) {
		super.setHandler(c);
		questionTable.setSession(c);
		c.getRequest(NodeKind.LEITNERDATA, null).addObserver(this);
	}

	/** the boxes are filled again whenever the Leitner data changes */
	public void update(Observable o, Object arg) {
		questionModel.setData(new ArrayList(((HashMap) bank.getQuestions().getMap()).values()), NodeKind.QUESTIONS);
		questionModel.notifyObservers();
	}

	public boolean hasNext() { return questionTable.hasNext(); }
	public boolean hasPrevious() { return questionTable.hasPrevious(); }
	public Object getNext() { return questionTable.getNext(); }
	public Object getPrevious() { return questionTable.getPrevious(); }
	public Object get(int i) { return questionTable.get(i); }
	public int getIndex(Object o) { return questionTable.getIndex(o); }
	public int getCount() { return questionTable.getCount(); }
	public Object getCurrentObject() { return questionTable.getCurrentObject(); }
	public int getCurrentIndex() { return questionTable.getCurrentIndex(); }
}
