package com.enthuware.ets.gui.writer;

import static org.junit.Assert.*;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.SampleBank;
import app.security.App;
import app.ui.DocumentFrame;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;

import javax.swing.JDesktopPane;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The editor's File commands, clicked as a user would, with the file chooser approved by a timer. */
public class MainFrameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(20); // a deadlocked event thread fails the test, not the build

	static MainFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("ets.updateurl", "http://127.0.0.1:1/ETSServer/ETSServlet"); // a closed local port
		App.settings = AppPreferences.getInstance();
		SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
	}

	@AfterClass
	public static void close() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeLater(frame::dispose);
		}
	}

	/** clicks the File menu's item; the file chooser it shows, if any, is approved with the given file */
	private void click(String label, File chosen) throws Exception {
		Timer approve = new Timer(100, e -> {
			if (frame.fileChooser.isShowing()) {
				((Timer) e.getSource()).stop();
				frame.fileChooser.setSelectedFile(chosen);
				frame.fileChooser.approveSelection();
			}
		});
		approve.start();
		SwingUtilities.invokeAndWait(() -> {
			JMenu file = frame.getJMenuBar().getMenu(0);
			for (int i = 0; i < file.getItemCount(); i++) {
				if (file.getItem(i).getText().equals(label)) {
					file.getItem(i).doClick(0);
				}
			}
		});
		approve.stop();
	}

	private BankManager openBank() throws Exception {
		BankManager[] bank = new BankManager[1];
		SwingUtilities.invokeAndWait(() -> bank[0] = ((DocumentFrame) ((JDesktopPane) frame.getContentPane())
				.getSelectedFrame()).getQuestionBank());
		return bank[0];
	}

	private File sample() throws Exception {
		File f = tmp.newFile("sample.ets");
		SampleBank.create(f.getPath());
		return f;
	}

	private static AppConfig metaData(String path) throws Exception {
		return (AppConfig) new BankManager(path, false, null, 1, 0).getBankMetaData().getValue();
	}

	@Test
	public void newThenSaveWritesABankThatReadsBack() throws Exception {
		File f = new File(tmp.getRoot(), "new.ets");
		click("New", f);
		BankManager bank = openBank();
		assertEquals(f.getPath(), bank.getFullFilePathWithExtension());
		assertEquals(f.getPath(), metaData(f.getPath()).getBankname());

		((AppConfig) bank.getBankMetaData().getValue()).setBankname("Edited");
		click("Save", null);
		assertEquals("Edited", metaData(f.getPath()).getBankname());
	}

	@Test
	public void saveAsAndBackupWriteTheOpenBank() throws Exception {
		click("Open", sample());
		File other = new File(tmp.getRoot(), "other.ets");
		click("Save As", other);
		BankManager bank = openBank();
		assertEquals(other.getPath(), bank.getFullFilePathWithExtension());
		BankManager saved = new BankManager(other.getPath(), false, null, 1, 0);
		assertEquals(SampleBank.BANKID, ((AppConfig) saved.getBankMetaData().getValue()).getBankid());
		assertEquals(((HashMap) bank.getQuestions().getValue()).size(), ((HashMap) saved.getQuestions().getValue()).size());

		File backup = new File(tmp.getRoot(), "backup.ets");
		click("Save Backup", backup);
		assertEquals(SampleBank.BANKID, metaData(backup.getPath()).getBankid());
		assertEquals(other.getPath(), bank.getFullFilePathWithExtension());
	}

	@Test
	public void saveDuplicateWritesACopyThatOpens() throws Exception {
		click("Open", sample());
		File copy = new File(tmp.getRoot(), "copy.ets");
		click("Save Duplicate", copy);
		while (!copy.getPath().equals(openBank().getFullFilePathWithExtension())) {
			Thread.sleep(100);
		}
		assertEquals(SampleBank.BANKID, metaData(copy.getPath()).getBankid());
	}
}
