package app.quiz.ui;

import java.util.UUID;

import javax.swing.JFrame;

import app.security.AppSettings;

/**
 * The ETS Viewer's main window: the desktop for the bank windows, its menu bar and its controller.
 * Opens the bank given on the command line.
 */
public class MainFrame2 extends app.ui.MainFrame2 {
	public static String osName;
	/** the JVM and system report that MainR collects; shown in the About box */
	public static String systemInfo;
	public static boolean showAnswersByDefault;
	/** this installation's id, sent with submitted scores */
	public static String ETS_IID;
	/** the main frame under the names its callers use */
	public static JFrame NotificationDisplay, mainWindow;

	public MainFrame2(final String bankFile, final String workFolder) {
		updateUrl = System.getProperty("ets.updateurl", updateUrl);
		NotificationDisplay = mainWindow = Launcher.mainFrame = MainWindow.frame = this;
		showAnswersByDefault = settings.preferences.getBoolean(AppPreferences2.SHOW_ANSWERS_KEY, false);
		ETS_IID = settings.preferences.get("ets_iid", null);
		if (ETS_IID == null) {
			ETS_IID = UUID.randomUUID().toString();
			settings.preferences.put("ets_iid", ETS_IID);
		}

		MainMenuBar menuBar = new MainMenuBar();
		internalFrameListener = menuBar;
		setJMenuBar(menuBar);
		final MainController mc = new MainController(this);
		controller = mc;
		menuBar.setFallbackListener(mc);
		for (String path : settings.preferences.get(AppSettings.RECENT_FILES, "").split(";")) {
			if (path.trim().length() > 0) {
				menuBar.addRecentFile(path, false);
			}
		}

		setTitle(productTitle);
		setSize(settings.preferences.getInt(AppSettings.mainFrameWidthKey, 900), settings.preferences.getInt(AppSettings.mainFrameHeightKey, 650));
		setLocation(settings.preferences.getInt(AppSettings.mainFrameXKey, 0), settings.preferences.getInt(AppSettings.mainFrameYKey, 0));
		setVisible(true);

		if (bankFile != null) {
			new Thread() {
				public void run() {
					try {
						mc.loadBank(bankFile, workFolder);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
