package app.quiz.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.Question;
import app.bank.SampleBank;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.security.App;
import app.security.SecurityUtil;
import app.ui.NodeKind;
import app.ui.ViewEvent;
import standin.BankServer;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

/**
 * The viewer's online commands against standin.BankServer on a free port, with the sample bank encrypted by a key
 * pair made here: update checks, bank download, dynamic tests, submitted results and web synch read back in Average
 * Scores, discussed-question flags; and the web copy of a test (SimpleTestModel). Dialogs are answered as in
 * ViewerStartTest (OK, else Yes); the Submit Scores dialog gets a real exam score first.
 */
public class OnlineCommandsTest {
	static final String ONLINE = "Online Test";
	static String keyFile, publicKey;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> messages = new ArrayList<String>();
	volatile boolean watching = true;
	MainFrame2 frame;
	BankServer server;
	File srv;

	@BeforeClass
	public static void keyPair() throws Exception {
		KeyPair pair = SecurityUtil.generateKeyPair();
		File f = File.createTempFile("bank", ".key");
		f.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) { // as `SecurityUtil gen` writes it
			out.writeUTF(SecurityUtil.encodeKey(pair.getPrivate()));
			out.writeUTF(SecurityUtil.encodeKey(pair.getPublic()));
		}
		keyFile = f.getPath();
		publicKey = SecurityUtil.encodeKey(pair.getPublic());
	}

	@Before
	public void setUp() {
		AppPreferences2.getInstance().preferences.remove(AppPreferences2.USER_DATA_DIR_KEY + "_" + SampleBank.BANKID);
		AppPreferences2.getInstance().preferences.put("r_pk_" + SampleBank.BANKID, publicKey); // the bank's authentication key, entered once
		ViewerStartTest.watch(OnlineCommandsTest.this::answerDialogs, () -> watching, 300);
	}

	/** the server stops before the viewer's licence report, 10 s after the opening: the stand-in refuses it, ending the viewer */
	@After
	public void tearDown() throws Exception {
		watching = false;
		if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
		if (server != null) server.stop();
	}

	void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane pane = ViewerStartTest.find(w, JOptionPane.class, null);
				if (pane != null) synchronized (messages) {
					messages.add(String.valueOf(pane.getMessage()));
				}
				ResultsTabs.ScoreSubmitPanel score = ViewerStartTest.find(w, ResultsTabs.ScoreSubmitPanel.class, null);
				if (score != null) score.realScoreField.setText("82");
				AbstractButton b = ViewerStartTest.find(w, AbstractButton.class, "OK");
				if (b == null) b = ViewerStartTest.find(w, AbstractButton.class, "Yes");
				if (b != null) b.doClick();
			}
		}
	}

	String message(String part) throws Exception {
		return ViewerStartTest.message(messages, part);
	}

	static String url(BankServer s) {
		return "http://127.0.0.1:" + s.getPort() + BankServer.PATH;
	}

	void start(String... settings) throws Exception {
		srv = tmp.newFolder("srv");
		server = BankServer.start(0, keyFile, srv, settings);
	}

	/** the sample bank of version 1.minor pointing at the stand-in, with a dynamic criteria if asked */
	String bank(File file, int minor, boolean dynamic) throws Exception {
		BankManager bm = SampleBank.create(file.getPath(), "serverurl=" + url(server), "bankpublickey=" + publicKey,
				"updateurl=http://127.0.0.1:" + server.getPort() + BankServer.FILES + SampleBank.BANKID + ".url", "majorversion=1",
				"minorversion=" + minor);
		if (dynamic) {
			TestSpec online = bm.addNewTestCriteria(SampleBank.ENV, ONLINE);
			online.setType(TestSpec.DYNAMIC);
			online.setUseserverurl(true);
			online.setOnlineparams("noq|Number of questions|How many the server picks|int|3|true");
			bm.setChanged(true);
			bm.save();
		}
		return file.getPath();
	}

	MainFrame2 startViewer(String... args) throws Exception {
		MainFrame2.instance = null;
		Class.forName("MainR").getMethod("main", String[].class).invoke(null, (Object) args);
		return frame = (MainFrame2) MainFrame2.instance;
	}

	QuestionBankFrame open(String bank) throws Exception {
		System.setProperty("ets.updateurl", url(server));
		startViewer(bank);
		return ViewerStartTest.waitFor(() -> {
			JInternalFrame[] fs = ((JDesktopPane) frame.getContentPane()).getAllFrames();
			for (JInternalFrame f : fs) if (f instanceof QuestionBankFrame && ((QuestionBankFrame) f).controller != null) return (QuestionBankFrame) f;
			return null;
		});
	}

	void menu(String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
				if (c instanceof JMenuItem && !(c instanceof JMenu) && text.equals(((JMenuItem) c).getText())) {
					SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	static String flat(String s) {
		return s.replaceAll("\\s+", "");
	}

	/** an HTML pane under c whose text contains part (spaces aside: the pane wraps the lines it gives back) */
	static JEditorPane pane(Container c, String part) {
		for (Component child : c.getComponents()) {
			if (child instanceof JEditorPane && flat(((JEditorPane) child).getText()).contains(flat(part))) return (JEditorPane) child;
			JEditorPane p = child instanceof Container ? pane((Container) child, part) : null;
			if (p != null) return p;
		}
		return null;
	}

	/** selects the Test View node of that name and clicks the popup item */
	void popup(QuestionBankFrame bw, String node, JMenuItem item) throws Exception {
		TestTreePanel tv = bw.topicNavigator.testView;
		for (Enumeration e = ((DefaultMutableTreeNode) tv.tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			Object o = n.getUserObject();
			if (node.equals(o instanceof TestSpec ? ((TestSpec) o).getName() : String.valueOf(o))) {
				SwingUtilities.invokeAndWait(() -> tv.tree.setSelectionPath(new TreePath(n.getPath())));
				SwingUtilities.invokeLater(item::doClick);
				return;
			}
		}
		throw new AssertionError("no node " + node);
	}

	List<QuizAttempt> onlineRuns(QuestionBankFrame bw) {
		List<QuizAttempt> l = new ArrayList<QuizAttempt>();
		for (Object o : bw.userDataStore.getAllTestRuns()) if (ONLINE.equals(((QuizAttempt) o).getCrtname())) l.add((QuizAttempt) o);
		return l;
	}

	QuizAttempt takeOnlineTest(QuestionBankFrame bw) throws Exception {
		popup(bw, ONLINE, bw.topicNavigator.testView.takeTestItem);
		return ViewerStartTest.waitFor(() -> onlineRuns(bw).isEmpty() ? null : onlineRuns(bw).get(0));
	}

	@Test
	public void viewerUpdateCheckAtStartAndFromTheMenuShowsGetItNowOnlyForANewerVersion() throws Exception {
		start("etsviewer=" + MainFrame2.majorVersion + "." + (MainFrame2.minorVersion + 1));
		BankServer none = BankServer.start(0, keyFile, null);
		try {
			System.setProperty("ets.updateurl", url(server));
			startViewer();
			assertNotNull("no message one second after the start", ViewerStartTest.waitFor(() -> shown() == 1));
			assertTrue(flat(pane(frame.getContentPane(), "A new version of ETS Viewer").getText()).contains("GetItNow"));
			frame.updateUrl = url(none);
			menu("Check For ETS Viewer Update");
			assertNotNull(message("You have the latest version of ETS Viewer."));
			assertEquals("a notice without a newer version", 1, shown());
			none.stop();
			menu("Check For ETS Viewer Update");
			assertTrue(message("Unable to check for new version.").contains("Connection refused"));
			frame.updateUrl = url(server);
			menu("Check For ETS Viewer Update");
			assertNotNull("no message from the menu", ViewerStartTest.waitFor(() -> shown() == 2));
		} finally {
			none.stop();
		}
	}

	int shown() {
		int n = 0;
		for (JInternalFrame f : ((JDesktopPane) frame.getContentPane()).getAllFrames()) if ("Important Message".equals(f.getTitle())) n++;
		return n;
	}

	@Test
	public void bankUpdateNoticeAndCheckDownloadTheNewVersionOverTheBankFile() throws Exception {
		start(SampleBank.BANKID + "=1.1", SampleBank.BANKID + ".file=sample-1.1.ets");
		File newer = new File(srv, "sample-1.1.ets");
		bank(newer, 1, false);
		File file = new File(tmp.getRoot(), "sample.ets");
		QuestionBankFrame bw = open(bank(file, 0, false));
		bw.checkNewVersion(); // as 10 s after the opening
		assertNotNull("no new-version notice", ViewerStartTest.waitFor(() -> pane(bw.getContentPane(), "A new version of this ETS Question Bank")));
		menu("Check for Question Bank Update");
		assertTrue(message("Yes, a newer version").contains("Version 1.1 is available"));
		assertNotNull(message("Update successful"));
		assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(file.toPath()));
		assertTrue(pane(bw.updateDialog, "Saved ").getText().contains("Downloading"));
		SwingUtilities.invokeAndWait(bw.updateDialog::dispose);
	}

	@Test
	public void dynamicTestRunsTheServersKnownIdsAndReportsTheServerDown() throws Exception {
		start(SampleBank.BANKID + ".qids=sample.U.3,sample.U.1,sample.U.9");
		QuestionBankFrame bw = open(bank(new File(tmp.getRoot(), "sample.ets"), 0, true));
		QuizAttempt run = takeOnlineTest(bw);
		assertNotNull("no attempt", run);
		assertArrayEquals(new String[] { "sample.U.3", "sample.U.1" }, run.getQids());
		assertNotNull(message("Server returned QuestionIds that are not available"));

		server.stop();
		run.setName("first"); // the next attempt keeps the offered name
		popup(bw, ONLINE, bw.topicNavigator.testView.takeTestItem);
		assertNotNull(message("Unable to receive data from Server"));
		assertNotNull(message("Unable to download QuestionsIDs"));
		assertEquals(1, onlineRuns(bw).size());
	}

	@Test
	public void finishedTestIsSubmittedAndSynchedReadBackInAverageScoresWithTheExamScoreLink() throws Exception {
		start(SampleBank.BANKID + ".qids=sample.U.3,sample.U.1");
		QuestionBankFrame bw = open(bank(new File(tmp.getRoot(), "sample.ets"), 0, true));
		QuizAttempt run = takeOnlineTest(bw);
		run.getUrmap().put("sample.U.3", "new"); // the fill-in answered right: 50%
		BaseQuizFrame window = ViewerStartTest.waitFor(() -> bw.controller.testRunWindow);
		ViewerStartTest.waitFor(window::isShowing);
		TestRunPanel panel = window.navigator;
		SwingUtilities.invokeLater(panel.evaluateButton::doClick);
		String avg = url(server) + "?src=etsviewer&cmd=getavgscores&bankid=" + SampleBank.BANKID;
		assertNotNull("result and synch not stored", ViewerStartTest.waitFor(() -> {
			String page = App.fetch(avg);
			return page.contains("Results received") && !page.contains("None copied yet");
		}));

		popup(bw, "Average Scores", bw.topicNavigator.testView.openItem);
		JEditorPane scores = ViewerStartTest.waitFor(() -> pane(bw.questionViewer, "Submit your real exam score")); // the page's end
		String[] html = new String[1];
		SwingUtilities.invokeAndWait(() -> html[0] = scores.getText());
		String text = flat(html[0]);
		assertTrue(text, text.contains("<td>1</td><td>50%</td>") && text.contains(flat(run.getName())) && !text.contains("inprogress"));

		menu("Synch Web Version");
		assertNotNull(message("1 test(s) copied to the web version."));

		SwingUtilities.invokeLater(() -> scores.fireHyperlinkUpdate(new HyperlinkEvent(scores, HyperlinkEvent.EventType.ACTIVATED, null)));
		assertNotNull(message("Thank you. Your exam score (82%) and your average test score (50%) are stored."));
		assertTrue(App.fetch(avg).contains("Real exam scores submitted: 1."));
	}

	@Test
	public void discussedQuestionIsFlaggedAfterOpeningAndOnItsDiscussButton() throws Exception {
		start();
		App.fetch(url(server) + "?src=etsviewer&cmd=discuss&bankid=" + SampleBank.BANKID + "&qid=sample.U.1"); // its forum page, as the browser opens it
		QuestionBankFrame bw = open(bank(new File(tmp.getRoot(), "sample.ets"), 0, false));
		Map qs = (Map) bw.questionBank.getQuestions().getValue();
		bw.checkDiscussedQuestions(); // as 8 s after the opening
		assertNotNull("no flag", ViewerStartTest.waitFor(() -> ((Question) qs.get("sample.U.1")).isHasBeenDiscussed()));
		assertFalse(((Question) qs.get("sample.U.2")).isHasBeenDiscussed());
		bw.controller.handleEvent(new ViewEvent(ViewEvent.EventType.QP_EDIT_QID, NodeKind.QUESTION, null, null, null, "U.1"));
		assertNotNull(ViewerStartTest.waitFor(() -> bw.controller.testRunWindow.navigationPanel.discussButton.getText().contains("Discuss<b>*</b>")));
	}

	@Test
	public void webCopyOfATestListsItsChoiceQuestionsWithoutAQidPrefix() throws Exception {
		BankManager bm = SampleBank.create(new File(tmp.getRoot(), "sample.ets").getPath());
		((AppConfig) bm.getBankMetaData().getValue()).setQidPrefix(null);
		StudyDataStore store = new StudyDataStore(bm);
		store.setUserDataDir(tmp.newFolder("work").getPath());
		TestSettings env = (TestSettings) store.getTestEnvironments().get(0);
		QuizAttempt run = new QuizAttempt("first", env, (TestSpec) store.getTestCriterias(env).get(0),
				new String[] { "sample.U.1", "sample.U.2", "sample.U.3", "sample.U.4" });
		run.allqmap = (HashMap) bm.getQuestions().getValue();
		run.setCurrentquestion(3); // the drag-and-drop question, not in the web copy
		Map m = SimpleTestModel.toMap(SimpleTestModel.createModel("user@example.com", run, bm, store));
		assertEquals("sample.U.1,sample.U.2,", m.get("testQidsCSV"));
		assertEquals(1, m.get("currentIndex"));
		assertTrue(String.valueOf(m.get("sectionScores")), String.valueOf(m.get("sectionScores")).matches("\\d+,0,2,\\d+,0,2,"));
	}
}
