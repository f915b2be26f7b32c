package com.enthuware.ets.gui.writer;

import app.bank.BankManager;
import app.quiz.ui.UpdateCheckPanel;
import app.security.AppSettings.SettingKey;
import app.ui.ActionDispatcher;
import app.ui.DocumentFrame;
import app.ui.MainFrame2;
import app.ui.MainMenuBar;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Observable;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The ETS Editor's main window. Its File menu makes, opens and saves question bank files; each open bank is shown
 * in a frame of its own with the bank's details.
 */
public class MainFrame extends MainFrame2 {
	public static int MAJORVERSION = 1;
	public static int MINORVERSION = 0;

	public MainFrame() {
		updateUrl = System.getProperty("ets.updateurl", updateUrl);
		productTitle = "ETS Editor";
		setTitle(productTitle);
		internalFrameListener = new MainMenuBar() {
			{
				fileMenu.setMnemonic('F');
				for (String label : new String[] { "New", "Open", "Save", "Save As", "Save Backup", "Save Duplicate", "Exit" }) {
					JMenuItem item = createItem(label, label.charAt(label.lastIndexOf(' ') + 1), null);
					item.setDisplayedMnemonicIndex(label.lastIndexOf(' ') + 1);
					fileMenu.add(item);
					if (label.startsWith("Save")) {
						itemMap.put(label, item); // commands on the open bank go to its frame
					}
				}
				add(fileMenu);
				setMenusEnabled(false);
			}
		};
		controller = new ActionDispatcher(this) {
			public void actionPerformed(ActionEvent e) {
				if ("Exit".equals(e.getActionCommand())) {
					exitApplication();
					return;
				}
				File f = chooseFile(SettingKey.ETSFILE);
				try {
					if (f == null) {
					} else if ("New".equals(e.getActionCommand())) {
						addFrame(new BankFrame(new BankManager(f.getPath(), true, null, MAJORVERSION, MINORVERSION)));
					} else {
						loadBank(f.getPath(), null);
					}
				} catch (Exception x) {
					showError(x);
				}
			}

			public void loadBank(String path, String workFolder) throws Exception {
				addFrame(new BankFrame(new BankManager(path, false, null, MAJORVERSION, MINORVERSION)));
			}

			public void changeFontSize() {
				// the editor has no font size command
			}
		};
		internalFrameListener.setFallbackListener(controller);
		setJMenuBar(internalFrameListener);
		setSize(800, 600);
		setVisible(true);
	}

	void showError(Exception x) {
		x.printStackTrace();
		JOptionPane.showMessageDialog(this, x.toString(), "ETS Error", JOptionPane.ERROR_MESSAGE);
	}

	/** An open bank, shown with its details. */
	class BankFrame extends DocumentFrame {
		final BankManager bank;

		BankFrame(BankManager bank) {
			this.bank = bank;
			setTitle(bank.getFullFilePathWithExtension());
			UpdateCheckPanel details = new UpdateCheckPanel();
			details.update(bank.getBankMetaData(), null);
			getContentPane().add(details);
			pack();
		}

		public BankManager getQuestionBank() {
			return bank;
		}

		public void closeSafely() {
			removeFrame(this);
		}

		public void update(Observable o, Object arg) {
		}

		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			try {
				if ("Save".equals(command)) {
					bank.save();
					return;
				}
				File f = chooseFile(SettingKey.ETSFILE);
				if (f == null) {
					return;
				}
				if ("Save As".equals(command)) {
					bank.saveAs(f.getPath());
					setTitle(f.getPath());
				} else if ("Save Backup".equals(command)) {
					bank.saveBakup(f.getPath());
				} else {
					// the copy's loading ends on the event thread, which saveDuplicateAs waits for
					new Thread(() -> {
						try {
							BankManager copy = bank.saveDuplicateAs(f.getPath());
							SwingUtilities.invokeLater(() -> addFrame(new BankFrame(copy)));
						} catch (Exception x) {
							showError(x);
						}
					}).start();
				}
			} catch (Exception x) {
				showError(x);
			}
		}
	}
}
