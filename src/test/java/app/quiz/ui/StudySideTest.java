package app.quiz.ui;

import static app.quiz.ui.ViewerStartTest.find;
import static app.quiz.ui.ViewerStartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bank.BankManager;
import app.bank.Question;
import app.bank.SampleBank;
import app.bank.Section;
import app.bank.StudyReference;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.bank.UrlInfo;
import app.security.App;
import app.security.ReflectiveProperty;
import app.ui.ActionRequest;
import app.ui.NodeKind;
import app.ui.ScoreBar;
import app.ui.ViewEvent;
import study.storage.LeitnerData;
import study.storage.Note;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

/**
 * The study side and the result tabs as the bank window joins them: the viewer started as MainR starts it, its tree
 * items clicked, its tabs' panels driven. Dialogs are answered by a watcher: a test's hook first, else OK or Yes.
 */
public class StudySideTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	volatile boolean watching = true;
	volatile Predicate<JDialog> hook;
	final List<String> messages = new ArrayList<String>();
	final List<Question> opened = new ArrayList<Question>();
	MainFrame2 frame;
	QuestionBankFrame bw;
	SessionController sc;
	BankManager bank;
	File bankFile, work;

	@Before
	public void setUp() throws Exception {
		System.setProperty("ets.updateurl", "http://127.0.0.1:9/ETSServlet");
		bankFile = new File(tmp.getRoot(), "sample.ets");
		bank = SampleBank.create(bankFile.getPath());
		UrlInfo u = bank.createNewURL("Bank URL");
		u.setUrl("http://127.0.0.1:9/bank");
		bank.addNewURL(u);
		StudyReference r = bank.createNewStudyReference("Bank Notes");
		r.setType("txt");
		r.setData("bank notes".getBytes());
		bank.addNewStudyReference(r);
		bank.setChanged(true);
		bank.save();
		work = tmp.newFolder("work");
		ViewerStartTest.watch(StudySideTest.this::answerDialogs, () -> watching, 300);
	}

	@After
	public void tearDown() throws Exception {
		watching = false;
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing()) continue;
			if (hook != null && hook.test((JDialog) w)) continue;
			if (w instanceof BaseQuizFrame) {
				synchronized (opened) {
					opened.add(((BaseQuizFrame) w).currentQuestion);
				}
				w.setVisible(false);
				continue;
			}
			JOptionPane pane = find(w, JOptionPane.class, null);
			if (pane != null) {
				synchronized (messages) {
					messages.add(String.valueOf(pane.getMessage()));
				}
			}
			AbstractButton b = find(w, AbstractButton.class, "OK");
			if (b == null) b = find(w, AbstractButton.class, "Yes");
			if (b != null) b.doClick();
		}
	}

	/** a hook for the dialogs that hold a component of that type */
	<T extends Component> void onDialog(Class<T> type, Consumer<T> action) {
		hook = d -> {
			T c = find(d, type, null);
			if (c != null) action.accept(c);
			return false;
		};
	}

	/** the viewer on the sample bank, the work folder first filled by prepare */
	void open(Consumer<StudyDataStore> prepare) throws Exception {
		if (prepare != null) prepare.accept(store(work));
		AppPreferences2.getInstance().preferences.put("r_udr_" + SampleBank.BANKID, work.getCanonicalPath());
		MainFrame2.instance = null;
		Class.forName("MainR").getMethod("main", String[].class).invoke(null, (Object) new String[] { bankFile.getPath() });
		frame = (MainFrame2) MainFrame2.instance;
		bw = waitFor(() -> {
			JInternalFrame[] fs = ((JDesktopPane) frame.getContentPane()).getAllFrames();
			QuestionBankFrame f = fs.length == 1 ? (QuestionBankFrame) fs[0] : null;
			return f != null && f.controller != null ? f : null;
		});
		sc = bw.controller;
	}

	/**
	 * what the viewer has saved, read from a copy of the work folder: a store reading a file half-way through a save
	 * makes a new one, which must not land beside the viewer's
	 */
	StudyDataStore saved() throws Exception {
		File copy = tmp.newFolder();
		for (File f : work.listFiles()) Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
		return store(copy);
	}

	StudyDataStore store(File folder) {
		try {
			StudyDataStore s = new StudyDataStore(bank);
			s.setUserDataDir(folder.getCanonicalPath());
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** finishedRun, and these questions marked and saved */
	void finishedRunAndMarked(StudyDataStore s, String... qids) {
		finishedRun(s);
		s.getMarkedQuestions().getQids().addAll(Arrays.asList(qids));
		try {
			s.save(s.getMarkedQuestions());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** a finished run of the random test (U.1 answered wrong, U.3 right), saved as TestRunPanel's evaluation saves it */
	QuizAttempt finishedRun(StudyDataStore s) {
		try {
			TestSettings env = (TestSettings) s.getTestEnvironments().get(0);
			QuizAttempt a = new QuizAttempt("Run 1", env, (TestSpec) s.getTestCriterias(env).get(0),
					new String[] { "sample.U.1", "sample.U.3" });
			a.allqmap = (HashMap) bank.getQuestions().getValue();
			a.getUrmap().put("sample.U.1", new boolean[] { false, true, false });
			a.getUrmap().put("sample.U.3", "new");
			a.setStarttime(new Date(System.currentTimeMillis() - 60000));
			a.setFinishtime(new Date());
			List wrong = a.evaluate();
			s.getMissedQuestions().getQids().addAll(wrong);
			s.save(s.getMissedQuestions());
			LeitnerData ld = s.getLeitnerData();
			ld.resetLeitnerLevel("sample.U.1");
			ld.incrementMissedCount("sample.U.1");
			ld.increaseLeitnerLevel("sample.U.3");
			s.save(ld);
			s.save(a);
			return a;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static TestTreeNode node(TreeNavigator nav, String label) {
		for (Enumeration e = ((TestTreeNode) nav.getTree().getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			TestTreeNode n = (TestTreeNode) e.nextElement();
			if (label.equals(n.toString())) return n;
		}
		return null;
	}

	/** selects the node and clicks the popup item as the tree's popup offers it */
	static void click(TreeNavigator nav, String label, JMenuItem item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TestTreeNode n = node(nav, label);
			nav.getTree().setSelectionPath(new TreePath(n.getPath()));
			nav.getPopupMenu(n);
			item.doClick();
		});
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	Object tab(NodeKind kind) throws Exception {
		return waitFor(() -> sc.viewManager.tabPanels.get(kind));
	}

	boolean said(String text) {
		synchronized (messages) {
			for (String m : messages) if (m.contains(text)) return true;
		}
		return false;
	}

	@Test
	public void environmentAndCriteriaCreatedEditedAndDeleted() throws Exception {
		open(null);
		TestTreePanel tv = bw.topicNavigator.testView;
		click(tv, "Sample Question Bank", tv.createEnvironmentItem);
		assertNotNull("no new environment", waitFor(() -> node(tv, "My Test Env")));

		onDialog(EnvEditorPanel.class, p -> ((ReflectiveProperty) p.properties[1]).value = 75.0);
		click(tv, "My Test Env", tv.openItem);
		assertNotNull("pass % not saved", waitFor(() -> {
			for (Object o : saved().getTestEnvironments())
				if (((TestSettings) o).getName().equals("My Test Env") && ((TestSettings) o).getPasspercent() == 75.0) return o;
			return null;
		}));

		hook = d -> {
			TestCriteriaPanel p = find(d, TestCriteriaPanel.class, null);
			if (p == null) return false;
			for (Object box : p.toughnessPanel.checkBoxes.values()) ((JCheckBox) box).doClick();
			p.tablePanel.sorter.setValueAt(Boolean.TRUE, 1, 0);
			p.typePanel.rangeButton.doClick();
			p.saveButton.doClick();
			d.setVisible(false);
			return true;
		};
		click(tv, "My Test Env", tv.createCriteriaItem);
		TestSpec crt = waitFor(() -> {
			TestSettings env = (TestSettings) node(tv, "My Test Env").getUserObject();
			List l = saved().getTestCriterias(env);
			return l.size() == 1 ? (TestSpec) l.get(0) : null;
		});
		assertNotNull("criteria not saved", crt);
		assertEquals(TestSpec.SECTIONED, crt.getType());
		assertEquals(2, crt.getToughnesslevels().length);
		assertEquals(1, crt.getSectionranges().length);
		assertNotNull(node(tv, "My Test Criteria"));

		click(tv, "My Test Criteria", tv.deleteItem);
		assertNotNull("criteria not deleted", waitFor(() -> node(tv, "My Test Criteria") == null));
		click(tv, "My Test Env", tv.deleteItem);
		assertNotNull("environment not deleted", waitFor(() -> node(tv, "My Test Env") == null));
		assertEquals(1, saved().getTestEnvironments().size());
	}

	@Test
	public void criteriaResetUndoesUnsavedEditsAndOnlySaveKeepsThem() throws Exception {
		int basics = ((Section) bank.getSectionsForQuestion((Question) ((HashMap) bank.getQuestions().getValue()).get("sample.U.1")).get(0)).getId();
		TestSpec crt = new TestSpec();
		crt.setName("Mine");
		crt.setEnvname(SampleBank.ENV);
		crt.setDeletable(true);
		crt.setType(TestSpec.SECTIONED);
		crt.setSectionranges(new int[][] { { basics, 1, 1 } });
		crt.setComments("first");
		App.settings = AppPreferences2.getInstance();
		TestCriteriaPanel p = new TestCriteriaPanel(bank, store(work), null);
		ActionRequest ar = new ActionRequest();
		ar.set(crt, NodeKind.TESTCRITERIA);
		onEdt(() -> {
			p.update(ar, null);
			String comments = p.commentsArea.getText();
			p.tablePanel.sorter.setValueAt("1 - 2", 1, 3);
			p.commentsArea.setText("changed");
			assertEquals("1 - 2", p.tablePanel.sorter.getValueAt(1, 3));
			assertArrayEquals("an unsaved range edit reached the criteria", new int[] { basics, 1, 1 }, crt.getSectionranges()[0]);
			p.reset();
			assertEquals("1 - 1", p.tablePanel.sorter.getValueAt(1, 3));
			assertEquals(comments, p.commentsArea.getText());
			p.tablePanel.sorter.setValueAt("1 - 2", 1, 3);
			p.save();
			p.tablePanel.sorter.setValueAt("2 - 2", 1, 3);
			p.reset();
		});
		assertArrayEquals(new int[] { basics, 1, 2 }, crt.getSectionranges()[0]);
		assertEquals("1 - 2", p.tablePanel.sorter.getValueAt(1, 3));
	}

	@Test
	public void noteCreatedEditedDeletedAndOpenedFromTheListAndTheQuestionWindow() throws Exception {
		open(null);
		StudyTreePanel st = bw.topicNavigator.studyView;
		onDialog(NoteEditorPanel.class, p -> {
			((javax.swing.text.JTextComponent) p.titleBox.getEditor().getEditorComponent()).setText("Alpha"); // typed, then OK
			p.noteEditor.setContent(null, "alpha body", false, true);
		});
		click(st, "My Notes", st.createNoteItem);
		assertNotNull("no new note", waitFor(() -> node(st, "Alpha")));
		click(st, "My Notes", st.openItem);
		NoteListPanel list = (NoteListPanel) tab(NodeKind.USERNOTES);
		onEdt(() -> list.sortBox.setSelectedItem("Title"));
		assertEquals("Alpha", list.notes[0].getTitle());
		Note sample = list.notes[1], alpha = list.notes[0];

		onDialog(NoteEditorPanel.class, p -> p.noteEditor.setContent(null, "edited", false, true));
		link(list, "edit/" + sample.getId());
		assertNotNull("note not edited", waitFor(() -> list.editorPane.getText().contains("edited")));
		Thread.sleep(1000); // the edit's handler still refreshes the list and the tree
		link(list, "delete/" + alpha.getId());
		assertNotNull("note not deleted", waitFor(() -> node(st, "Alpha") == null));
		Note[] saved = saved().getNotes();
		assertEquals(1, saved.length);
		assertEquals("edited", saved[0].getValue());

		link(list, "qid/U.1");
		assertNotNull("question not opened", waitFor(() -> opened.size() == 1));
		assertEquals("sample.U.1", opened.get(0).getQid());
		sc.handleEvent(new ViewEvent(ViewEvent.EventType.NEW, NodeKind.USERNOTE, null, null, null, opened.get(0)));
		Note q = waitFor(() -> {
			for (Note n : saved().getNotes()) if ("sample.U.1".equals(n.getQid())) return n;
			return null;
		});
		assertNotNull("no note for the question", q);
		assertEquals("Basics", q.getSection());
	}

	static void link(NoteListPanel list, String target) throws Exception {
		HyperlinkEvent e = new HyperlinkEvent(list.editorPane, HyperlinkEvent.EventType.ACTIVATED, new URL("file://" + target));
		onEdt(() -> list.hyperlinkUpdate(e));
	}

	@Test
	public void missedAndMarkedQuestionsListedOpenedAndRemoved() throws Exception {
		open(s -> finishedRunAndMarked(s, "sample.U.2"));
		StudyTreePanel st = bw.topicNavigator.studyView;
		click(st, "Missed Questions", st.openItem);
		QuestionPane missed = ((MissedQuestionsPanel) tab(NodeKind.MISSEDQUESTIONS)).questionTable;
		click(st, "Marked Questions", st.openItem);
		QuestionPane marked = ((QuestionPanel) tab(NodeKind.MARKEDQUESTIONS)).view;
		assertNotNull(waitFor(() -> missed.getRowCount() == 1 && marked.getRowCount() == 1));
		for (QuestionPane list : new QuestionPane[] { missed, marked }) {
			onEdt(() -> list.getSelectionModel().setSelectionInterval(0, 0));
			onEdt(list.openItem::doClick);
			assertNotNull("question not opened", waitFor(() -> opened.size() == 1));
			assertEquals(list == missed ? "sample.U.1" : "sample.U.2", opened.remove(0).getQid());
			assertFalse(list.hasNext());
			onEdt(() -> list.getSelectionModel().setSelectionInterval(0, 0));
			onEdt(list.removeItem::doClick);
			assertNotNull("not removed", waitFor(() -> list.getRowCount() == 0));
		}
		StudyDataStore saved = saved();
		assertTrue(saved.getMissedQuestions().getQids().isEmpty());
		assertTrue(saved.getMarkedQuestions().getQids().isEmpty());
	}

	@Test
	public void columnChooserListsTheColumnsAndKeepsTheChosenOnes() throws Exception {
		App.settings = AppPreferences2.getInstance();
		App.settings.preferences.remove("r_qtable_cn");
		QuestionPane pane = new QuestionPane(null, bank, store(work));
		assertEquals(8, pane.getColumnCount());
		assertEquals(8, pane.columnList.getSelectedItems().size());
		hook = d -> {
			JList chosen = find(d, JList.class, null) == null ? null : lists(d).get(1);
			if (chosen == null) return false;
			chosen.setSelectedValue("Type", false);
			find(d, AbstractButton.class, "Remove").doClick();
			return false;
		};
		try {
			onEdt(pane.customizeItem::doClick);
			assertNotNull(waitFor(() -> pane.getColumnCount() == 7));
			assertFalse(Arrays.asList(pane.loadColumnNames()).contains("Type"));
			assertEquals("Problem Statement", pane.getColumnName(2));
		} finally {
			App.settings.preferences.remove("r_qtable_cn");
		}
	}

	static List<JList> lists(Component c) {
		List<JList> l = new ArrayList<JList>();
		if (c instanceof JList) l.add((JList) c);
		if (c instanceof java.awt.Container) for (Component k : ((java.awt.Container) c).getComponents()) l.addAll(lists(k));
		return l;
	}

	@Test
	public void progressReportAddedToScoreRemovedAndRecomputed() throws Exception {
		QuizAttempt[] run = new QuizAttempt[1];
		open(s -> run[0] = finishedRun(s));
		TestTreePanel tv = bw.topicNavigator.testView;
		click(tv, "Run 1", tv.addToReportItem);
		// the files are read once the viewer says it has saved them: a store read half-way through a save makes a new one
		assertNotNull("not added", waitFor(() -> said("added to Progress Report")));
		assertEquals(1, saved().getProgressReport().getOverallReport().size());

		click(tv, "Progress Report", tv.openItem);
		ProgressReportPanel report = (ProgressReportPanel) tab(NodeKind.PROGRESSREPORT);
		ScoreBar bar = waitFor(() -> find(report.overallChart, ScoreBar.class, null));
		assertEquals("50% " + SampleBank.ENV + ":" + SampleBank.RANDOM + ":Run 1", bar.getToolTipText());
		assertEquals("50% - 1 out of 2", find(report.objectiveChart, ScoreBar.class, null).getToolTipText());
		onEdt(() -> report.overallChart.actionPerformed(new ActionEvent(bar, 0, "" + run[0].getFinishtime().getTime())));
		assertNotNull("not removed", waitFor(() -> said("removed from Progress Report")));
		assertTrue(saved().getProgressReport().getOverallReport().isEmpty());

		click(tv, "Progress Report", tv.recomputeItem);
		assertNotNull("not recomputed", waitFor(() -> said("recomputed successfully")));
		assertEquals(1, saved().getProgressReport().getOverallReport().size());
		Integer[] basics = (Integer[]) saved().getProgressReport().getSectionCountReport().get("Basics");
		assertArrayEquals(new Integer[] { 1, 1 }, basics);
	}

	@Test
	public void leitnerBoxesListTheirQuestionsAndStudyMovesTheEvaluatedOneUpOrBackToUnlearned() throws Exception {
		open(this::finishedRun);
		TestTreePanel tv = bw.topicNavigator.testView;
		click(tv, "Leitner Mode", tv.openItem);
		QuestionTable boxes = ((LeitnerPanel) tab(NodeKind.LEITNERDATA)).questionTable;
		assertNotNull(waitFor(() -> "U.3".equals(boxes.getValueAt(0, 2))));
		assertEquals(3, boxes.boxLists[0].size());
		onEdt(() -> {
			boxes.changeSelection(0, 2, false, false);
			boxes.editSelected();
		});
		assertNotNull("question not opened", waitFor(() -> opened.size() == 1));
		assertEquals("sample.U.3", opened.get(0).getQid());
		onEdt(() -> {
			boxes.changeSelection(0, 1, false, false);
			assertTrue(boxes.hasNext());
			assertEquals(boxes.boxLists[0].get(1), boxes.getNext());
			assertEquals(boxes.boxLists[0].get(0), boxes.getPrevious());
			boxes.changeSelection(1, 0, false, false);
			assertNull(boxes.getPrevious());
			assertFalse(boxes.hasNext());
			boxes.clearSelection();
			assertFalse(boxes.hasNext());
		});

		Question u3 = (Question) boxes.boxLists[1].get(0);
		hook = d -> d instanceof BaseQuizFrame; // the question window stays open
		String[] answers = { "new", "create" };
		int[] from = { 2, 3 }, to = { 3, 1 };
		for (int i = 0; i < 2; i++) {
			int col = from[i], box = to[i] - 1;
			String answer = answers[i];
			sc.testRunWindow = null;
			onEdt(() -> {
				boxes.changeSelection(0, col, false, false);
				boxes.editSelected();
			});
			BaseQuizFrame w = waitFor(() -> sc.testRunWindow != null && sc.testRunWindow.isShowing() ? sc.testRunWindow : null);
			assertEquals(u3, w.currentQuestion);
			onEdt(() -> {
				((javax.swing.JTextField) w.headerPanel.questionNumberField).postActionEvent(); // Q 1 typed: no test overview row
				find(w.optionsPanel, javax.swing.JTextField.class, null).setText(answer);
				w.navigationPanel.reviewButton.doClick();
			});
			assertNotNull("not moved to box " + box, waitFor(() -> boxes.boxLists[box].contains(u3)));
			onEdt(() -> w.setVisible(false));
		}
		StudyDataStore saved = saved();
		assertEquals(Integer.valueOf(0), saved.getLeitnerData().getLeitnerBox(u3.getQid()));
		assertEquals(Integer.valueOf(1), saved.getLeitnerData().getMissedCount(u3.getQid()));
		assertEquals("a Leitner session is not a test run", 1, saved.getAllTestRuns().size());
	}

	@Test
	public void questionsSearchedByTextAndBySection() throws Exception {
		open(null);
		StudyTreePanel st = bw.topicNavigator.studyView;
		click(st, "Question Bank", st.openItem);
		QuestionSearchPanel search = ((BankMetadataPanel) tab(NodeKind.BANKMETADATA)).searchPanel;
		onEdt(() -> {
			search.textField.setText("keyword");
			search.goButton.doClick();
		});
		assertNotNull(waitFor(() -> search.navigator.getRowCount() == 2));
		assertEquals(new java.util.HashSet(Arrays.asList("U.1", "U.3")), ids(search.navigator));
		onEdt(() -> {
			search.textField.setText("");
			search.sectionList.setSelectedValue("Types", false);
			search.goButton.doClick();
		});
		assertNotNull(waitFor(() -> ids(search.navigator).equals(new java.util.HashSet(Arrays.asList("U.2", "U.4")))));
	}

	static java.util.Set<String> ids(QuestionPane pane) {
		java.util.Set<String> s = new java.util.HashSet<String>();
		for (Object q : pane.questions) s.add(((Question) q).getQid().substring("sample.".length()));
		return s;
	}

	@Test
	public void userUrlAndStudyReferenceAddedReloadedAndRemovedButNotTheBanks() throws Exception {
		File guide = tmp.newFile("guide.txt");
		Files.write(guide.toPath(), "my guide".getBytes());
		open(null);
		StudyTreePanel st = bw.topicNavigator.studyView;
		click(st, "URLs", st.addItem);
		assertNotNull("no user URL", waitFor(() -> node(st, "My URL")));
		onDialog(JFileChooser.class, c -> {
			c.setSelectedFile(guide);
			c.approveSelection();
		});
		click(st, "Study References", st.addItem);
		assertNotNull("no study reference", waitFor(() -> node(st, "guide")));
		hook = null;

		StudyDataStore saved = saved();
		assertEquals(2, saved.getURLInfos().size());
		UrlInfo mine = (UrlInfo) saved.getURLInfos().get(1);
		assertEquals("http://study.example", mine.getUrl());
		StudyReference ref = (StudyReference) saved.getStudyRefs().get(1);
		assertEquals("txt", ref.getType());
		assertEquals("my guide", new String(ref.getData()));

		for (String bankItem : new String[] { "Bank URL", "Bank Notes" }) {
			click(st, bankItem, new JMenuItem());
			assertFalse(bankItem, st.removeItem.isEnabled());
			sc.handleEvent(new ViewEvent(ViewEvent.EventType.DELETE, node(st, bankItem).type, st, null, null, node(st, bankItem).getUserObject()));
			assertNotNull(node(st, bankItem));
		}
		assertTrue(said("Cannot Remove this URL.") && said("Cannot Remove this Study Reference."));
		for (String mineItem : new String[] { "My URL", "guide" }) {
			click(st, mineItem, st.removeItem);
			assertNotNull(mineItem, waitFor(() -> node(st, mineItem) == null));
		}
		saved = saved();
		assertEquals(1, saved.getURLInfos().size());
		assertEquals(1, saved.getStudyRefs().size());
	}

	@Test
	public void workFolderChangedAndListsReadFromTheNewOne() throws Exception {
		File other = tmp.newFolder("other");
		StudyDataStore b = store(other);
		b.getMarkedQuestions().getQids().add("sample.U.4");
		b.save(b.getMarkedQuestions());
		b.getNotes()[0].setTitle("Other note");
		b.save(b.getNotes());
		open(this::finishedRun);
		StudyTreePanel st = bw.topicNavigator.studyView;
		click(st, "Missed Questions", st.openItem);
		QuestionPane missed = ((MissedQuestionsPanel) tab(NodeKind.MISSEDQUESTIONS)).questionTable;
		click(st, "Marked Questions", st.openItem);
		QuestionPane marked = ((QuestionPanel) tab(NodeKind.MARKEDQUESTIONS)).view;
		assertNotNull(waitFor(() -> missed.getRowCount() == 1 && marked.getRowCount() == 0));

		onDialog(JFileChooser.class, c -> {
			c.setSelectedFile(other);
			c.approveSelection();
		});
		click(st, "Sample Question Bank", st.changeFolderItem);
		assertNotNull("study tree not reloaded", waitFor(() -> node(st, "Other note")));
		assertNull(node(bw.topicNavigator.testView, "Run 1"));
		assertNotNull("open lists not reloaded", waitFor(() -> missed.getRowCount() == 0 && marked.getRowCount() == 1));
		assertEquals(other.getCanonicalPath(), AppPreferences2.getInstance().preferences.get("r_udr_" + SampleBank.BANKID, ""));
	}

	@Test
	public void notesWithoutALastUpdateDateListedWithTheOthers() throws Exception {
		Note plain = new Note(), html = new Note(); // as a new note starts, no date yet
		plain.setTitle("Plain undated");
		html.setTitle("Html undated");
		html.setHtml(true);
		Note dated = new Note("3", "Dated", null, null, "dated text", false);
		ActionRequest ar = new ActionRequest();
		ar.setData(new Note[] { plain, html, dated }, NodeKind.USERNOTES);
		String[] text = new String[1];
		onEdt(() -> {
			NoteListPanel list = new NoteListPanel();
			list.update(ar, null);
			text[0] = list.editorPane.getText();
		});
		for (String title : new String[] { "Plain undated", "Html undated", "Dated" }) assertTrue(title, text[0].contains(title));
	}

	@Test
	public void missedQuestionNodeOffersRemove() throws Exception {
		App.settings = AppPreferences2.getInstance();
		Question q = (Question) ((HashMap) bank.getQuestions().getValue()).get("sample.U.1");
		onEdt(() -> {
			StudyTreePanel st = new StudyTreePanel(bank, store(work));
			javax.swing.JPopupMenu menu = st.getPopupMenu(new TestTreeNode(q, NodeKind.MISSEDQUESTION, false));
			assertNotNull("no popup for a missed question", menu);
			assertTrue(Arrays.asList(menu.getComponents()).contains(st.removeItem));
		});
	}

	@Test
	public void searchesClickedInARowReachTheTableOnTheEventThreadAndTheLastOneStays() throws Exception {
		App.settings = AppPreferences2.getInstance();
		List<Boolean> onEventThread = new java.util.Vector<Boolean>();
		QuestionSearchPanel[] panel = new QuestionSearchPanel[1];
		onEdt(() -> {
			QuestionSearchPanel search = panel[0] = new QuestionSearchPanel(bank, store(work));
			search.update(null, bank);
			search.resultsHolder.addObserver((o, arg) -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
			search.textField.setText("keyword");
			search.goButton.doClick();
			search.textField.setText("");
			search.sectionList.setSelectedValue("Types", false);
			search.goButton.doClick();
		});
		assertNotNull(waitFor(() -> onEventThread.size() == 2));
		assertEquals(Arrays.asList(true, true), onEventThread);
		onEdt(() -> assertEquals(new java.util.HashSet(Arrays.asList("U.2", "U.4")), ids(panel[0].navigator)));
	}

	@Test
	public void columnsChosenWhileTheTableShowsRowsChangeTogetherWithItsStructure() throws Exception {
		App.settings = AppPreferences2.getInstance();
		App.settings.preferences.remove("r_qtable_cn");
		QuestionPane pane = new QuestionPane(null, bank, store(work));
		ActionRequest ar = new ActionRequest();
		ar.set(new ArrayList(((HashMap) bank.getQuestions().getValue()).values()), NodeKind.QUESTIONS);
		hook = d -> {
			JList chosen = find(d, JList.class, null) == null ? null : lists(d).get(1);
			if (chosen == null) return false;
			chosen.setSelectedValue("Type", false);
			find(d, AbstractButton.class, "Remove").doClick();
			return false;
		};
		try {
			onEdt(() -> {
				pane.update(ar, null);
				pane.customizeItem.doClick();
				// the table is painted before the chooser's change reaches it
				for (int i = 0; i < 20 && pane.getModel().getColumnCount() == 8; i++) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
				for (int c = 0; c < pane.getColumnCount(); c++) pane.getValueAt(0, c);
			});
			assertNotNull(waitFor(() -> pane.getColumnCount() == 7));
			assertEquals("Problem Statement", pane.getColumnName(2));
		} finally {
			App.settings.preferences.remove("r_qtable_cn");
		}
	}

	@Test
	public void aKindWithoutATabShowsNone() throws Exception {
		open(null);
		int count = sc.viewManager.tabs.getTabCount();
		ActionRequest r = new ActionRequest();
		r.set(null, NodeKind.INFOMATRIX);
		onEdt(() -> sc.viewManager.showTab(r, bank));
		assertNull(sc.viewManager.tabPanels.get(NodeKind.INFOMATRIX));
		assertEquals(count, sc.viewManager.tabs.getTabCount());
	}

	@Test
	public void cancelledQuestionIdDialogsKeepTheCriteriasIds() throws Exception {
		TestSpec crt = new TestSpec();
		crt.setName("Mine");
		crt.setEnvname(SampleBank.ENV);
		crt.setDeletable(true);
		crt.setType(TestSpec.HARDCODED);
		crt.setQuestionIds(new String[] { "U.1", "U.2" });
		App.settings = AppPreferences2.getInstance();
		TestCriteriaPanel p = new TestCriteriaPanel(bank, store(work), null);
		ActionRequest ar = new ActionRequest();
		ar.set(crt, NodeKind.TESTCRITERIA);
		hook = d -> {
			JOptionPane pane = find(d, JOptionPane.class, null);
			String m = pane == null ? "" : String.valueOf(pane.getMessage());
			if (!m.contains("questionids separated") && !m.contains("to be excluded")) return false;
			find(d, AbstractButton.class, "Cancel").doClick();
			return true;
		};
		onEdt(() -> {
			p.update(ar, null);
			p.typePanel.hardcodedButton.doClick();
			p.save();
		});
		assertArrayEquals(new String[] { "U.1", "U.2" }, crt.getQuestionIds());

		crt.setType(TestSpec.RANDOM);
		crt.setNOQ(2);
		crt.setExcludeQids(new String[] { "U.4" });
		onEdt(() -> {
			p.update(ar, null);
			p.typePanel.randomButton.doClick(); // the count kept (OK), the excluded ids cancelled
			p.save();
		});
		assertEquals(2, crt.getNOQ());
		assertArrayEquals(new String[] { "U.4" }, crt.getExcludeQids());
	}

	/** Enter pressed on the table, as the keyboard sends it */
	static void enter(javax.swing.JTable t) {
		long when = System.currentTimeMillis();
		t.dispatchEvent(new java.awt.event.KeyEvent(t, java.awt.event.KeyEvent.KEY_PRESSED, when, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
		t.dispatchEvent(new java.awt.event.KeyEvent(t, java.awt.event.KeyEvent.KEY_TYPED, when, 0, java.awt.event.KeyEvent.VK_UNDEFINED, '\n'));
		t.dispatchEvent(new java.awt.event.KeyEvent(t, java.awt.event.KeyEvent.KEY_RELEASED, when, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
	}

	@Test
	public void enterOpensTheSelectedRowOfAQuestionListALeitnerBoxAndATestOverview() throws Exception {
		open(s -> finishedRunAndMarked(s, "sample.U.2", "sample.U.4"));
		StudyTreePanel st = bw.topicNavigator.studyView;
		click(st, "Marked Questions", st.openItem);
		QuestionPane marked = ((QuestionPanel) tab(NodeKind.MARKEDQUESTIONS)).view;
		assertNotNull(waitFor(() -> marked.getRowCount() == 2));
		onEdt(() -> {
			marked.changeSelection(0, 1, false, false); // as a click on the row
			enter(marked);
		});
		assertNotNull("question not opened", waitFor(() -> opened.size() == 1));
		assertEquals(marked.questions.get(marked.sorter.toModelIndex(0)), opened.remove(0));

		TestTreePanel tv = bw.topicNavigator.testView;
		click(tv, "Leitner Mode", tv.openItem);
		QuestionTable boxes = ((LeitnerPanel) tab(NodeKind.LEITNERDATA)).questionTable;
		assertNotNull(waitFor(() -> boxes.boxLists[0].size() == 3));
		onEdt(() -> {
			boxes.changeSelection(0, 1, false, false);
			enter(boxes);
		});
		assertNotNull("question not opened", waitFor(() -> opened.size() == 1));
		assertEquals(boxes.boxLists[0].get(0), opened.remove(0));

		hook = d -> d instanceof BaseQuizFrame; // the test window stays open
		click(tv, "Run 1", tv.openItem);
		BaseQuizFrame w = waitFor(() -> {
			for (Window d : Window.getWindows()) if (d instanceof BaseQuizFrame && d.isShowing()) return (BaseQuizFrame) d;
			return null;
		});
		onEdt(() -> {
			w.navigator.questionTable.changeSelection(0, 1, false, false);
			enter(w.navigator.questionTable);
		});
		assertNotNull("question not shown", waitFor(() -> w.currentQuestion != null));
		QuizAttempt a = (QuizAttempt) w.currentTest;
		assertEquals(a.getQids()[(Integer) w.navigator.questionTable.getValueAt(0, 0) - 1], w.currentQuestion.getQid());
		onEdt(() -> w.setVisible(false));
	}
}
