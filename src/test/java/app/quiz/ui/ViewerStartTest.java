package app.quiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.SampleBank;
import app.bank.TestSettings;
import app.bank.TestSpec;

/**
 * The viewer as MainR starts it (under Xvfb): the bank on the command line, Recent Files and the
 * version gate. Modal dialogs are answered by a watcher that clicks their OK or Yes button and keeps their text.
 */
public class ViewerStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> messages = new ArrayList<String>();
	volatile boolean watching = true;
	MainFrame2 frame;

	@Before
	public void setUp() {
		System.setProperty("ets.updateurl", "http://127.0.0.1:9/ETSServlet");
		AppPreferences2.getInstance().preferences.remove(AppPreferences2.USER_DATA_DIR_KEY + "_" + SampleBank.BANKID);
		watch(ViewerStartTest.this::answerDialogs, () -> watching, 300);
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
			if (w instanceof JDialog && w.isShowing()) {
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
	}

	/**
	 * runs answer on the event thread every period ms while watching says so: the tests' dialog watcher. A pass that
	 * finds a window newly shown is put off by 50 ms: a JOptionPane shown off the event thread resets its value when
	 * its componentShown event comes, so a click before that would be lost and the dialog read as closed.
	 */
	public static void watch(Runnable answer, BooleanSupplier watching, int period) {
		List<Window> shown = new ArrayList<Window>();
		AtomicBoolean newlyShown = new AtomicBoolean();
		Thread watcher = new Thread(() -> {
			while (watching.getAsBoolean()) {
				SwingUtilities.invokeLater(() -> {
					List<Window> now = new ArrayList<Window>();
					for (Window w : Window.getWindows()) if (w.isShowing()) now.add(w);
					newlyShown.set(!shown.containsAll(now));
					shown.clear();
					shown.addAll(now);
					if (!newlyShown.get()) answer.run();
				});
				try {
					Thread.sleep(50);
					if (!newlyShown.get()) Thread.sleep(period - 50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	/** the first message seen that holds part, waiting for it a while; null if none came */
	static String message(List<String> messages, String part) throws Exception {
		return waitFor(() -> {
			synchronized (messages) {
				for (String m : messages) if (m.contains(part)) return m;
			}
			return null;
		});
	}

	static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 200; i++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(100);
		}
		return null;
	}

	/** the main frame as MainR makes it, with the given command line */
	MainFrame2 startViewer(String... args) throws Exception {
		MainFrame2.instance = null;
		Class.forName("MainR").getMethod("main", String[].class).invoke(null, (Object) args);
		frame = (MainFrame2) MainFrame2.instance;
		return frame;
	}

	QuestionBankFrame bankWindow() throws Exception {
		return waitFor(() -> {
			JInternalFrame[] fs = ((JDesktopPane) frame.getContentPane()).getAllFrames();
			QuestionBankFrame f = fs.length == 1 ? (QuestionBankFrame) fs[0] : null;
			return f != null && f.controller != null ? f : null;
		});
	}

	static List<String> names(DefaultMutableTreeNode node) {
		List<String> l = new ArrayList<String>();
		for (Enumeration e = node.depthFirstEnumeration(); e.hasMoreElements();) {
			Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
			if (o instanceof TestSettings) l.add(((TestSettings) o).getName());
			if (o instanceof TestSpec) l.add(((TestSpec) o).getName());
		}
		return l;
	}

	String sampleBank() throws Exception {
		String path = new File(tmp.getRoot(), "sample.ets").getPath();
		SampleBank.create(path);
		return path;
	}

	@Test
	public void bankOnTheCommandLineOpensWithItsEnvironmentsAndCriteria() throws Exception {
		startViewer(sampleBank());
		QuestionBankFrame bw = bankWindow();
		assertNotNull("no bank window", bw);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) bw.topicNavigator.testView.tree.getModel().getRoot();
		List<String> names = names(root);
		assertTrue(names.toString(), names.contains(SampleBank.ENV) && names.contains(SampleBank.RANDOM) && names.contains(SampleBank.SECTIONED));
	}

	@Test
	public void recentFilesKeepsTheOpenedPathAndOpensIt() throws Exception {
		String bank = sampleBank();
		startViewer(bank);
		assertNotNull(bankWindow());
		SwingUtilities.invokeAndWait(frame::dispose);

		startViewer();
		String path = new File(bank).getPath();
		JMenuItem recent = null;
		for (Component m : frame.getJMenuBar().getMenu(0).getMenuComponents()) {
			if (m instanceof JMenu && "Recent Files".equals(((JMenu) m).getText())) {
				for (Component c : ((JMenu) m).getMenuComponents()) {
					if (path.equals(((JMenuItem) c).getText())) recent = (JMenuItem) c;
				}
			}
		}
		assertNotNull("path not in Recent Files", recent);
		final JMenuItem r = recent;
		SwingUtilities.invokeAndWait(r::doClick);
		assertNotNull("the recent file did not open", bankWindow());
	}

	@Test
	public void bankNeedingANewerViewerIsRefused() throws Exception {
		String path = new File(tmp.getRoot(), "new.ets").getPath();
		BankManager bm = SampleBank.create(path);
		((AppConfig) bm.getBankMetaData().getValue()).setMinetsviewerversion((MainFrame2.majorVersion + 1) + ".0");
		bm.setChanged(true);
		bm.save();
		startViewer(path);
		String refusal = waitFor(() -> {
			synchronized (messages) {
				for (String m : messages) if (m.contains("cannot be opened by the current version")) return m;
			}
			return null;
		});
		assertNotNull("no refusal", refusal);
		Thread.sleep(1000);
		assertEquals(0, ((JDesktopPane) frame.getContentPane()).getAllFrames().length);
	}
}
