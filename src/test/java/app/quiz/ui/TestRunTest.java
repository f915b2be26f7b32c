package app.quiz.ui;

import static app.quiz.ui.ViewerStartTest.find;
import static app.quiz.ui.ViewerStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bank.BankManager;
import app.bank.ChoiceOption;
import app.bank.DragDropQuestion;
import app.bank.OptionQuestion;
import app.bank.Question;
import app.bank.SampleBank;
import app.bank.SelectManyQuestion;
import app.bank.SelectOneQuestion;
import app.bank.SingleChoicePart;
import app.bank.TestSpec;
import app.ui.DataView;
import app.ui.DndDialog2;
import app.ui.NodeKind;
import app.ui.ViewEvent;
import study.storage.LeitnerData;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

/**
 * Tests taken as a user takes them in the viewer that MainR starts: the test tree's commands, the question window's
 * own panels and buttons, the test overview. Modal dialogs are answered by a watcher (Yes or OK; the "include in the
 * performance report" question as {@link #include} says; an input dialog gets {@link #typeIn} if set).
 */
public class TestRunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> messages = new ArrayList<String>();
	volatile boolean watching = true;
	volatile String include = "Yes";
	volatile String typeIn;
	MainFrame2 frame;
	QuestionBankFrame bw;

	@Before
	public void setUp() throws Exception {
		System.setProperty("ets.updateurl", "http://127.0.0.1:9/ETSServlet");
		AppPreferences2.getInstance().preferences.remove(AppPreferences2.USER_DATA_DIR_KEY + "_" + SampleBank.BANKID);
		ViewerStartTest.watch(TestRunTest.this::answerDialogs, () -> watching, 200);
		MainFrame2.instance = null;
		Class.forName("MainR").getMethod("main", String[].class).invoke(null, (Object) new String[] { sampleBank() });
		frame = (MainFrame2) MainFrame2.instance;
		bw = waitFor(() -> {
			JInternalFrame[] fs = ((JDesktopPane) frame.getContentPane()).getAllFrames();
			QuestionBankFrame f = fs.length == 1 ? (QuestionBankFrame) fs[0] : null;
			return f != null && f.controller != null ? f : null;
		});
	}

	@After
	public void tearDown() throws Exception {
		watching = false;
		MainFrame2.showAnswersByDefault = false;
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && !(w instanceof BaseQuizFrame) && !(w instanceof DndDialog2)) {
				JOptionPane pane = find(w, JOptionPane.class, null);
				String text = pane == null ? "" : String.valueOf(pane.getMessage());
				synchronized (messages) {
					messages.add(text);
				}
				JTextField field = find(w, JTextField.class, null);
				if (field != null && typeIn != null) field.setText(typeIn);
				AbstractButton b = find(w, AbstractButton.class, text.contains("performance report") ? include : "OK");
				if (b == null) b = find(w, AbstractButton.class, "Yes");
				if (b != null) b.doClick();
			}
		}
	}

	String message(String part) throws Exception {
		return ViewerStartTest.message(messages, part);
	}

	String sampleBank() throws Exception {
		String path = new File(tmp.getRoot(), "sample.ets").getPath();
		SampleBank.create(path);
		return path;
	}

	static Question question(BankManager bm, Class part) {
		for (Object q : ((Map) bm.getQuestions().getValue()).values()) {
			if (part.isInstance(((Question) q).getSpecificPart())) return (Question) q;
		}
		return null;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	DefaultMutableTreeNode node(String name) throws Exception {
		return waitFor(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) bw.topicNavigator.testView.tree.getModel().getRoot();
			for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				Object o = n.getUserObject();
				if (o instanceof TestSpec && ((TestSpec) o).getName().equals(name) || o instanceof QuizAttempt && ((QuizAttempt) o).getName().equals(name)) return n;
			}
			return null;
		});
	}

	/** clicks the item of the test tree's popup on the named node */
	void popup(String name, AbstractButton item) throws Exception {
		DefaultMutableTreeNode n = node(name);
		SwingUtilities.invokeLater(() -> {
			bw.topicNavigator.testView.tree.setSelectionPath(new TreePath(n.getPath()));
			bw.topicNavigator.testView.getPopupMenu((TestTreeNode) n); // sets which items are enabled
			item.doClick();
		});
	}

	static BaseQuizFrame quizWindow() throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) if (w instanceof BaseQuizFrame && w.isShowing()) return (BaseQuizFrame) w;
			return null;
		});
	}

	/** Continue Test in the overview; the question window then shows the test's current question */
	static void continueTest(BaseQuizFrame w) throws Exception {
		onEdt(() -> w.navigator.continueButton.doClick());
		assertNotNull(waitFor(() -> w.contentScroll.isShowing() && w.currentQuestion != null));
		onEdt(() -> {});
	}

	/** answers the shown question as a user does, rightly or wrongly */
	static void answer(BaseQuizFrame w, boolean right) throws Exception {
		Question q = w.currentQuestion;
		if (q.getSpecificPart() instanceof SelectOneQuestion) {
			onEdt(() -> find(w.optionsPanel, JTextField.class, null).setText(right ? "new" : "old"));
		} else if (q.getSpecificPart() instanceof DragDropQuestion) {
			SwingUtilities.invokeLater(() -> w.optionsPanel.showDndButton.doClick());
			DndDialog2 d = waitFor(() -> w.dragDropFrame != null && w.dragDropFrame.isShowing() ? w.dragDropFrame : null);
			DataView v = find(d, DataView.class, null);
			onEdt(() -> {
				drop(v, "M1", right ? "T1" : "T2");
				drop(v, "M2", right ? "T2" : "T1");
				find(d, AbstractButton.class, "OK").doClick();
			});
		} else {
			List options = ((OptionQuestion) q.getSpecificPart()).getOptions();
			onEdt(() -> {
				ChoiceQuestionPanel p = w.optionsPanel.matrixPanel;
				boolean struck = false;
				for (int i = 0; i < options.size(); i++) {
					boolean correct = ((ChoiceOption) options.get(i)).isCorrect();
					if (correct == right && (right || !((JToggleButton) p.selectors.get(i)).isSelected())) {
						((JToggleButton) p.selectors.get(i)).doClick();
						if (!right) break;
					} else if (!correct && !struck) { // strike a wrong option out with the right mouse button
						Component c = (Component) p.statementViews.get(i);
						c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON3));
						struck = true;
					}
				}
			});
		}
	}

	/** drags the piece onto the target of the drag-and-drop canvas */
	static void drop(DataView v, String piece, String target) {
		Component p = null, t = null;
		for (Component c : v.getComponents()) {
			if (piece.equals(c.getName()) && c.isVisible()) p = c;
			if (target.equals(c.getName())) t = c;
		}
		Point to = new Point(t.getX() + 2 - p.getX(), t.getY() + 2 - p.getY());
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
		p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false));
	}

	static void click(AbstractButton b) throws Exception {
		onEdt(b::doClick);
	}

	/** Evaluate Test in the overview, confirmed; waits for the score */
	void evaluate(BaseQuizFrame w) throws Exception {
		SwingUtilities.invokeLater(() -> w.navigator.evaluateButton.doClick());
		QuizAttempt a = (QuizAttempt) w.currentTest;
		assertNotNull(waitFor(() -> a.isFinished() && !w.navigator.evaluateButton.isEnabled()));
	}

	static void escape(BaseQuizFrame w) throws Exception {
		onEdt(() -> w.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
				.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, null)));
		assertNotNull(waitFor(() -> !w.isShowing()));
	}

	/** the runs as a new store reads them from the work folder */
	List<QuizAttempt> savedRuns() throws Exception {
		StudyDataStore s = new StudyDataStore(bw.controller.bank);
		s.setUserDataDir(new File(tmp.getRoot(), "ETSWF_sample_bank").getPath());
		return s.getAllTestRuns();
	}

	/** the question's number in the run, as the header's "Q [n]" field takes it */
	void goTo(BaseQuizFrame w, Class part) throws Exception {
		QuizAttempt a = (QuizAttempt) w.currentTest;
		String qid = question(bw.controller.bank, part).getQid();
		onEdt(() -> {
			w.headerPanel.questionNumberField.setText("" + (java.util.Arrays.asList(a.getQids()).indexOf(qid) + 1));
			((JTextField) w.headerPanel.questionNumberField).postActionEvent();
		});
	}

	/** takes the Random Test (the tree's Take This Test) and starts it */
	BaseQuizFrame startTest() throws Exception {
		popup(SampleBank.RANDOM, bw.topicNavigator.testView.takeTestItem);
		BaseQuizFrame w = quizWindow();
		continueTest(w);
		return w;
	}

	@Test
	public void testTakenFromTheCriteriaIsAnsweredEvaluatedSavedOnEscapeAndReopened() throws Exception {
		typeIn = "First";
		popup(SampleBank.RANDOM, bw.topicNavigator.testView.takeTestItem);
		BaseQuizFrame w = quizWindow();
		QuizAttempt a = (QuizAttempt) w.currentTest;
		assertEquals("First", a.getName());
		assertNotNull("not under Test View", node("First"));
		continueTest(w);
		for (int i = 0; i < 4; i++) {
			answer(w, !(w.currentQuestion.getSpecificPart() instanceof SingleChoicePart));
			click(i < 3 ? w.navigationPanel.nextButton : w.navigationPanel.reviewButton);
		}
		evaluate(w);

		BankManager bank = bw.controller.bank;
		String scq = question(bank, SingleChoicePart.class).getQid();
		assertEquals(75, a.getScore());
		assertEquals("Passed 75%", w.navigator.statusLabel.getText());
		for (int r = 0; r < 4; r++) { // the overview's Result column: 30 right, 31 wrong
			String qid = a.getQids()[(Integer) w.navigator.questionTable.getValueAt(r, 0) - 1];
			assertEquals(qid, qid.equals(scq) ? 31 : 30, w.navigator.questionTable.getValueAt(r, 3));
		}
		StudyDataStore store = bw.controller.dataStore;
		assertEquals(java.util.Collections.singletonList(scq), new ArrayList(store.getMissedQuestions().getQids()));
		LeitnerData ld = store.getLeitnerData();
		assertEquals(Integer.valueOf(0), ld.getLeitnerBox(scq));
		assertEquals(Integer.valueOf(1), ld.getMissedCount(scq));
		assertEquals(Integer.valueOf(1), ld.getLeitnerBox(question(bank, DragDropQuestion.class).getQid()));
		assertTrue(store.getProgressReport().isAlreadyAdded(a.getFinishtime()));

		escape(w);
		QuizAttempt saved = savedRuns().get(0);
		assertTrue(saved.isFinished());
		assertEquals(75, saved.getScore());
		assertEquals("new", saved.getUserresponse(question(bank, SelectOneQuestion.class).getQid()));

		popup("First", bw.topicNavigator.testView.openItem);
		w = quizWindow();
		assertEquals("Passed 75%", w.navigator.statusLabel.getText());
		continueTest(w);
		goTo(w, SelectManyQuestion.class);
		ChoiceQuestionPanel p = w.optionsPanel.matrixPanel;
		assertNotNull(waitFor(() -> p.resultLabel.getText().equals("You answered correctly")));
		assertTrue(((JToggleButton) p.selectors.get(0)).isSelected() && ((JToggleButton) p.selectors.get(2)).isSelected());
		assertTrue("String not struck out", p.struck[1]);
	}

	@Test
	public void escapeInATestPausesAndSavesIt_reopenedItContinuesWhereItWasLeft() throws Exception {
		DefaultMutableTreeNode criteria = node(SampleBank.RANDOM);
		onEdt(() -> bw.topicNavigator.testView.tree.setSelectionPath(new TreePath(criteria.getPath())));
		bw.actionPerformed(new ActionEvent(frame, 0, "New")); // File > New on the selected criteria
		BaseQuizFrame w = quizWindow();
		QuizAttempt a = (QuizAttempt) w.currentTest;
		continueTest(w);
		String first = w.currentQuestion.getQid();
		answer(w, false);
		click(w.navigationPanel.nextButton);
		click(w.headerPanel.markBox);
		escape(w);

		assertNotNull("not paused", a.getFinishtime());
		assertNull(w.navigator.timer);
		assertTrue(bw.controller.dataStore.getMarkedQuestions().isMarked(a.getQids()[1]));
		QuizAttempt saved = savedRuns().get(0);
		assertNotNull(saved.getUserresponse(first));
		assertEquals(1, saved.getCurrentquestion());
		assertEquals(a.getSecondsremaining(), saved.getSecondsremaining());

		popup(a.getName(), bw.topicNavigator.testView.openItem);
		w = quizWindow();
		assertEquals("Paused", w.navigator.statusLabel.getText());
		continueTest(w);
		assertEquals(a.getQids()[1], w.currentQuestion.getQid());
		assertTrue(w.headerPanel.markBox.isSelected());
	}

	@Test
	public void wrongAnswersOfEachTypeAndAClearedFillInAreScored_aTestKeptOutOfTheReport() throws Exception {
		Object criteria = node(SampleBank.RANDOM).getUserObject();
		SwingUtilities.invokeLater(() -> bw.controller.handleEvent(new ViewEvent(ViewEvent.EventType.NEW, NodeKind.TESTCRITERIA,
				bw.topicNavigator.testView, null, null, criteria))); // as a double click on the criteria sends it
		BaseQuizFrame w = quizWindow();
		QuizAttempt a = (QuizAttempt) w.currentTest;
		continueTest(w);
		goTo(w, SelectOneQuestion.class);
		answer(w, true);
		click(w.navigationPanel.reviewButton); // stored
		String fib = question(bw.controller.bank, SelectOneQuestion.class).getQid();
		assertEquals("new", a.getUserresponse(fib));
		continueTest(w);
		onEdt(() -> find(w.optionsPanel, JTextField.class, null).setText(" "));
		click(w.navigationPanel.reviewButton);
		assertNull("cleared answer kept", a.getUserresponse(fib));
		continueTest(w);
		for (Class part : new Class[] { SelectManyQuestion.class, DragDropQuestion.class, SingleChoicePart.class }) {
			goTo(w, part);
			answer(w, part == SingleChoicePart.class);
		}
		click(w.navigationPanel.reviewButton);
		include = "No";
		evaluate(w);

		assertEquals(25, a.getScore());
		assertFalse(a.isPassed());
		assertEquals("Failed 25%", w.navigator.statusLabel.getText());
		assertEquals(Boolean.FALSE, a.getAnsmap().get(fib));
		assertEquals(Boolean.FALSE, a.getAnsmap().get(question(bw.controller.bank, DragDropQuestion.class).getQid()));
		assertEquals(2, bw.controller.dataStore.getMissedQuestions().getQids().size()); // the unanswered one is not missed
		assertFalse(bw.controller.dataStore.getMissedQuestions().getQids().contains(fib));
		assertFalse(bw.controller.dataStore.getProgressReport().isAlreadyAdded(a.getFinishtime()));
		assertFalse(bw.controller.dataStore.getProgressReport().getSectionCountReport().isEmpty());
	}

	@Test
	public void anInvalidCriteriaIsRefusedWithItsMessage() throws Exception {
		((TestSpec) node(SampleBank.RANDOM).getUserObject()).setNOQ(10);
		popup(SampleBank.RANDOM, bw.topicNavigator.testView.takeTestItem);
		assertNotNull(message("the Test Criteria is invalid"));
		Thread.sleep(500);
		assertNull(quizWindowUnchecked());
		assertTrue(savedRuns().isEmpty());
	}

	@Test
	public void viewQuestionByIdShowsItsAnswersAsShowAnswersByDefaultSays() throws Exception {
		Question scq = question(bw.controller.bank, SingleChoicePart.class);
		typeIn = scq.getQid().substring("sample.".length()); // the id without its prefix
		bw.actionPerformed(new ActionEvent(frame, 0, "View Question"));
		BaseQuizFrame w = quizWindow();
		assertEquals(scq, w.currentQuestion);
		assertEquals(0, w.explanationPanel.getComponentCount());
		assertEquals("", w.optionsPanel.matrixPanel.resultLabel.getText());
		escape(w);

		MainFrame2.showAnswersByDefault = true;
		bw.actionPerformed(new ActionEvent(frame, 0, "View Question"));
		BaseQuizFrame shown = quizWindow();
		assertEquals(scq, shown.currentQuestion);
		assertEquals(1, shown.explanationPanel.getComponentCount());
		assertEquals("Left Unanswered", shown.optionsPanel.matrixPanel.resultLabel.getText());
		escape(shown);

		typeIn = "no.such.id";
		bw.actionPerformed(new ActionEvent(frame, 0, "View Question"));
		assertNotNull(message("Unable to find any question by given the Question ID : no.such.id"));
	}

	@Test
	public void aRunDeletedFromTestViewLeavesTheTreeAndTheWorkFolder() throws Exception {
		typeIn = "Gone";
		escape(startTest());
		assertEquals(1, savedRuns().size());
		popup("Gone", bw.topicNavigator.testView.deleteItem);
		assertNotNull(waitFor(() -> savedRuns().isEmpty()));
		assertNotNull(message("Are you sure you want to delete this Test Run?"));
		assertNotNull("run left in the tree", waitFor(() -> node(SampleBank.RANDOM).getChildCount() == 0));
	}

	@Test
	public void timeRunningOutIsAnnouncedAndTheTitleShowsOverLimit() throws Exception {
		BaseQuizFrame w = startTest();
		QuizAttempt a = (QuizAttempt) w.currentTest;
		assertTrue(waitFor(() -> w.getTitle().contains("Time Left - 00:0")));
		a.setSecondsremaining(1);
		assertNotNull(message("Time is over"));
		assertNotNull(waitFor(() -> w.getTitle().contains("Time Left - OVER LIMIT 00:00:0")));
	}

	@Test
	public void aTestStartedFromASortedOverviewStartsAtItsFirstQuestion() throws Exception {
		popup(SampleBank.RANDOM, bw.topicNavigator.testView.takeTestItem);
		BaseQuizFrame w = quizWindow();
		QuizAttempt a = (QuizAttempt) w.currentTest;
		onEdt(() -> w.navigator.rowMapper.sortBy(0, false)); // S No, last first
		continueTest(w);
		assertEquals(a.getQids()[0], w.currentQuestion.getQid());
		assertEquals(w.currentQuestion, w.navigator.getCurrentObject());
		assertFalse(w.navigationPanel.nextButton.isEnabled());
		click(w.navigationPanel.previousButton);
		assertEquals(a.getQids()[1], w.currentQuestion.getQid());
	}

	@Test
	public void aQuestionOfAListIsFoundByItsNumberAndNextAndPreviousStopAtItsEnds() throws Exception {
		StudyDataStore store = bw.controller.dataStore;
		BankManager bank = bw.controller.bank;
		store.getMissedQuestions().getQids().add(question(bank, SingleChoicePart.class).getQid());
		store.getMissedQuestions().getQids().add(question(bank, SelectOneQuestion.class).getQid());
		onEdt(() -> bw.controller.handleEvent(new ViewEvent(ViewEvent.EventType.OPEN, NodeKind.MISSEDQUESTIONS, null, null, null, null)));
		MissedQuestionsPanel list = waitFor(() -> find(bw, MissedQuestionsPanel.class, null));
		assertNotNull(waitFor(() -> list.getCount() == 2));
		onEdt(() -> bw.controller.handleEvent(new ViewEvent(ViewEvent.EventType.EDIT, NodeKind.QUESTION, list, null, null, list.get(0))));
		BaseQuizFrame w = quizWindow();
		onEdt(() -> {});
		assertFalse("Previous on the first", w.navigationPanel.previousButton.isEnabled());
		assertTrue(w.navigationPanel.nextButton.isEnabled());
		click(w.navigationPanel.nextButton);
		assertFalse("Next on the last", w.navigationPanel.nextButton.isEnabled());
		assertTrue(w.navigationPanel.previousButton.isEnabled());
		click(w.navigationPanel.previousButton);
		Question second = (Question) list.get(1);
		onEdt(() -> {
			w.headerPanel.questionNumberField.setText("2");
			((JTextField) w.headerPanel.questionNumberField).postActionEvent();
		});
		assertEquals(second, w.currentQuestion);
		assertEquals(second.getQid(), w.headerPanel.qidField.getText());
	}

	static Object quizWindowUnchecked() {
		for (Window w : Window.getWindows()) if (w instanceof BaseQuizFrame && w.isShowing()) return w;
		return null;
	}

	@Test
	public void aTimedTestStartedInTheWindowCountsOnceAndStopsWhenClosedOrWhenTimeIsOverAndNo() throws Exception {
		popup(SampleBank.RANDOM, bw.topicNavigator.testView.takeTestItem);
		BaseQuizFrame w = quizWindow();
		QuizAttempt a = (QuizAttempt) w.currentTest;
		a.getTestenv().setEnforceduration(true);
		onEdt(() -> w.startTest(a));
		javax.swing.Timer first = w.countdownTimer;
		onEdt(() -> w.startTest(a)); // a second start in the same window
		assertFalse("the first timer still ticks", first.isRunning());
		escape(w);
		assertFalse("closed, and the timer still ticks", w.countdownTimer.isRunning());

		watching = false; // the time-over question is answered No, the other dialogs as before
		Thread.sleep(500);
		watching = true;
		ViewerStartTest.watch(() -> {
			for (Window d : Window.getWindows()) {
				JOptionPane pane = d instanceof JDialog && d.isShowing() ? find(d, JOptionPane.class, null) : null;
				if (pane != null && String.valueOf(pane.getMessage()).contains("Time is over")) {
					find(d, AbstractButton.class, "No").doClick();
					return;
				}
			}
			answerDialogs();
		}, () -> watching, 200);
		popup(a.getName(), bw.topicNavigator.testView.openItem);
		BaseQuizFrame again = quizWindow();
		QuizAttempt b = (QuizAttempt) again.currentTest;
		b.getTestenv().setEnforceduration(true);
		onEdt(() -> again.startTest(b));
		click(again.headerPanel.markBox);
		b.setSecondsremaining(2);
		assertNotNull("not closed", waitFor(() -> !again.isShowing()));
		assertFalse("time over and No, and the timer still ticks", again.countdownTimer.isRunning());
		assertTrue("mark not saved", bw.controller.dataStore.getMarkedQuestions().isMarked(again.currentQuestion.getQid()));
		assertTrue("run not saved", savedRuns().get(0).getSecondsremaining() <= 0);
	}

	@Test
	public void storedChoicesFewerThanTheOptionsShowEveryOption() throws Exception {
		BaseQuizFrame w = startTest();
		QuizAttempt a = (QuizAttempt) w.currentTest;
		Question msq = question(bw.controller.bank, SelectManyQuestion.class);
		int options = ((OptionQuestion) msq.getSpecificPart()).getOptions().size();
		goTo(w, SingleChoicePart.class);
		a.getUrmap().put(msq.getQid(), new boolean[][] { { true, false }, { false, true } }); // kept from a bank with two options
		goTo(w, SelectManyQuestion.class);
		assertEquals(msq, w.currentQuestion);
		assertEquals(options, w.optionsPanel.matrixPanel.selectors.size());
	}
}
