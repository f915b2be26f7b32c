package app.quiz.ui;

import static app.quiz.ui.ViewerStartTest.find;
import static app.quiz.ui.ViewerStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bank.SampleBank;
import app.security.SecurityUtil;
import standin.LicenseServer;

/**
 * The licence checks as a user meets them in the viewer, all behind the checks: no key made here unlocks a bank.
 * The test banks carry a public key of a pair made here; the keys made with its private key name another bank, or
 * have a date long past. Message boxes are answered OK or Yes by a watcher that keeps their text.
 */
public class LicenceTest {
	static final String LICENSED = "sample.licensed", TRIAL = "sample.trial", AUTH = "sample.auth";
	static KeyPair pair;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> messages = new ArrayList<String>();
	final Set<Window> seen = new HashSet<Window>();
	volatile boolean watching = true;
	MainFrame2 frame;

	@BeforeClass
	public static void makeKeyPair() throws Exception {
		pair = SecurityUtil.generateKeyPair();
	}

	@Before
	public void setUp() {
		System.setProperty("ets.updateurl", "http://127.0.0.1:9/ETSServlet");
		clearPrefs();
		seen.addAll(Arrays.asList(Window.getWindows()));
		ViewerStartTest.watch(LicenceTest.this::answerMessages, () -> watching, 300);
	}

	@After
	public void tearDown() throws Exception {
		watching = false;
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
		clearPrefs();
	}

	static void clearPrefs() {
		for (String id : new String[] { LICENSED, TRIAL, AUTH }) {
			for (String key : new String[] { AppPreferences2.LICENSE_KEY, "r_pk", AppPreferences2.USER_DATA_DIR_KEY }) {
				AppPreferences2.getInstance().preferences.remove(key + "_" + id);
			}
		}
	}

	void answerMessages() {
		for (Window w : Window.getWindows()) {
			JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class, null) : null;
			if (pane != null) {
				synchronized (messages) {
					messages.add(String.valueOf(pane.getMessage()));
				}
				AbstractButton b = find(w, AbstractButton.class, "OK");
				if (b == null) b = find(w, AbstractButton.class, "Yes");
				if (b != null) b.doClick();
			}
		}
	}

	String message(String part) throws Exception {
		return ViewerStartTest.message(messages, part);
	}

	void expect(String part) throws Exception {
		if (message(part) == null) {
			synchronized (messages) {
				throw new AssertionError("no message with \"" + part + "\" among " + messages);
			}
		}
	}

	/** the next window, not seen before, that shows the given kind of component; after a pause, as a user's */
	<T extends Component> Window windowWith(Class<T> type) throws Exception {
		Window found = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !seen.contains(w) && find(w, type, null) != null) {
					seen.add(w);
					return w;
				}
			}
			return null;
		});
		Thread.sleep(300);
		return found;
	}

	JDialog dialogWith(Class<? extends Component> type) throws Exception {
		return (JDialog) windowWith(type);
	}

	static void click(JComponent c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, text);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** types a key on the Manual Licensing tab of the licence dialog, accepts the agreement and clicks OK */
	static void enterKey(JDialog d, String key) throws Exception {
		LicensePanel lp = find(d, LicensePanel.class, null);
		SwingUtilities.invokeAndWait(() -> {
			lp.licenseKeyArea.setText(key);
			lp.acceptCheckBox.setSelected(true);
		});
		click(d.getRootPane(), "OK");
	}

	/** a key encrypted with the bank's private key: supported bank ids, then the date it is valid till */
	static String key(String banks, String validTill) throws Exception {
		String text = "Supported Banks=" + banks + "\nRegistered To=Test User\nOrder ID=T-1\nValid Till=" + validTill + "\n";
		return "(start)" + SecurityUtil.encrypt(text, pair.getPrivate()) + "(end)";
	}

	/** a sample bank with the given settings; its licence server, unless given, a closed port of this machine */
	String bank(String... settings) throws Exception {
		String path = new File(tmp.getRoot(), "bank" + tmp.getRoot().list().length + ".ets").getPath();
		List<String> all = new ArrayList<String>(Arrays.asList("licenseurl=http://127.0.0.1:9/license", "licenseurlalt=", "companyurl=http://127.0.0.1:9"));
		all.addAll(Arrays.asList(settings));
		SampleBank.create(path, all.toArray(new String[0]));
		return path;
	}

	static String publicKey() {
		return "bankpublickey=" + SecurityUtil.encodeKey(pair.getPublic());
	}

	void startViewer(String bank) throws Exception {
		MainFrame2.instance = null;
		Class.forName("MainR").getMethod("main", String[].class).invoke(null, (Object) new String[] { bank });
		frame = (MainFrame2) MainFrame2.instance;
	}

	JInternalFrame[] bankWindows() {
		return ((JDesktopPane) frame.getContentPane()).getAllFrames();
	}

	QuestionBankFrame bankWindow() throws Exception {
		return waitFor(() -> {
			JInternalFrame[] fs = bankWindows();
			return fs.length == 1 && ((QuestionBankFrame) fs[0]).controller != null ? (QuestionBankFrame) fs[0] : null;
		});
	}

	@Test
	public void licensedBankIsNotOpenedWithoutAKey() throws Exception {
		LicenseServer server = LicenseServer.start(0);
		try {
			startViewer(bank("bankid=" + LICENSED, "licensed=true", "onlinelicensing=true", publicKey(),
					"licenseurl=http://127.0.0.1:" + server.getPort() + "/license"));
			JDialog d = dialogWith(LicensePanel.class);
			assertNotNull("no licence dialog", d);
			LicensePanel lp = find(d, LicensePanel.class, null);
			SwingUtilities.invokeLater(lp.downloadButton::doClick);
			expect("License Server returned the following message :\nNo licence is issued");

			enterKey(d, "(start)" + Base64.getEncoder().encodeToString("not a licence key".getBytes()) + "(end)");
			expect("The License Key that you entered is invalid.");
			click(dialogWith(LicensePanel.class).getRootPane(), "Cancel");
			expect("Unable to validate the license. Please contact the ETS Question Bank Provider.");
			Thread.sleep(500);
			assertEquals(0, bankWindows().length);
			synchronized (messages) {
				assertFalse("trial offered to a bank that is no trial", messages.toString().contains("emergency"));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void keysNamingAnotherBankOrPastTheirDateAreRefused() throws Exception {
		AppPreferences2.getInstance().preferences.put(AppPreferences2.LICENSE_KEY + "_" + LICENSED, key("other.bank", "01 Jan 2001"));
		startViewer(bank("bankid=" + LICENSED, "licensed=true", publicKey()));
		expect("Question Bank IDs supported by the license: other.bank");
		enterKey(dialogWith(LicensePanel.class), key(LICENSED, "31 Dec 2001"));
		expect("The License Key that you entered has expired.\r\nIt was valid only until 2001-12-31");
		click(dialogWith(LicensePanel.class).getRootPane(), "Cancel");
		expect("Unable to validate the license.");
		assertEquals(0, bankWindows().length);
	}

	@Test
	public void trialBankGetsItsTenMinuteSessionAndTheTimerClosesIt() throws Exception {
		startViewer(bank("bankid=" + TRIAL, "licensed=true"));
		click(dialogWith(LicensePanel.class).getRootPane(), "Cancel");
		expect("Would you like to have a quick 10 minute emergency trial session?");
		final QuestionBankFrame bw = bankWindow();
		assertNotNull("the trial bank did not open", bw);
		assertTrue("the watchdogs do not leave a trial bank alone", bw.checkLicense() && bw.checkLicenseStrict());
		// the session's timer has no clock to drive: this is what it calls when the ten minutes are up
		Thread timer = new Thread(bw::doDefaultCloseAction);
		timer.start();
		timer.join();
		assertNotNull("the bank window is still open", waitFor(() -> bankWindows().length == 0));
		assertTrue(bw.isClosed());
	}

	@Test
	public void licenceInformationListsTheStoredKeyAndUpdateRefusesAnotherBanksKey() throws Exception {
		String stored = key(TRIAL, "01 Jan 2001");
		AppPreferences2.getInstance().preferences.put(AppPreferences2.LICENSE_KEY + "_" + TRIAL, stored);
		startViewer(bank("bankid=" + TRIAL, "licensed=true", publicKey()));
		expect("It was valid only until 2001-01-01");
		click(dialogWith(LicensePanel.class).getRootPane(), "Cancel");
		click(dialogWith(AuthKeyPanel.class).getRootPane(), "Cancel");
		assertNotNull("the trial session did not open", bankWindow());

		JMenuItem info = waitFor(() -> {
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
					if (c instanceof JMenuItem && c.isEnabled() && "Question Bank License Information".equals(((JMenuItem) c).getText()))
						return (JMenuItem) c;
				}
			}
			return null;
		});
		SwingUtilities.invokeLater(info::doClick);
		LicenseDialog ld = (LicenseDialog) windowWith(LicenseDialog.class);
		assertNotNull("no licence information", ld);
		assertTrue(ld.licenseHtml, ld.licenseHtml.contains("Registered To:") && ld.licenseHtml.contains("Test User")
				&& ld.licenseHtml.contains("Valid Till:") && ld.licenseHtml.contains("01 Jan 2001"));

		SwingUtilities.invokeLater(ld.updateButton::doClick);
		enterKey(dialogWith(LicensePanel.class), key("other.bank", "01 Jan 2001"));
		expect("Question Bank IDs supported by the license: other.bank");
		click(dialogWith(LicensePanel.class).getRootPane(), "Cancel");
		Thread.sleep(500);
		assertEquals(stored, AppPreferences2.getInstance().preferences.get(AppPreferences2.LICENSE_KEY + "_" + TRIAL, ""));
	}

	@Test
	public void authenticityPromptTellsTheBanksOwnKeyFromAnother() throws Exception {
		String bank = bank("bankid=" + AUTH, publicKey());
		startViewer(bank);
		JDialog d = dialogWith(AuthKeyPanel.class);
		find(d, AuthKeyPanel.class, null).inputField.setText("QUJDRA==");
		click(d.getRootPane(), "OK");
		expect("is NOT genuine");
		assertNotNull("the bank did not open", bankWindow());
		SwingUtilities.invokeAndWait(frame::dispose);

		startViewer(bank);
		d = dialogWith(AuthKeyPanel.class);
		AuthKeyPanel panel = find(d, AuthKeyPanel.class, null);
		panel.inputField.setText(SecurityUtil.encodeKey(pair.getPublic())); // the key as the provider publishes it
		click(d.getRootPane(), "OK");
		expect("This Question Bank is Authentic.");
		assertNotNull("the key is not kept", waitFor(() -> panel.inputField.getText().equals(AppPreferences2.getInstance().preferences.get("r_pk_" + AUTH, ""))));
	}
}
