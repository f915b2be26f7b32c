package app.ui;

import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import app.security.App;
import app.security.AppSettings;

/**
 * Handles the commands of the main window that no document frame takes: the controller of the
 * main window (the viewer's MainController extends it). It listens to the document frames it opens.
 */
public abstract class ActionDispatcher implements ActionListener, InternalFrameListener {

	protected MainFrame2 mainFrame;
	protected DocumentFrame activeFrame;
	protected List frames = Collections.synchronizedList(new ArrayList());

	public ActionDispatcher(MainFrame2 mainFrame) {
		this.mainFrame = mainFrame;
	}

	/** Puts the saved proxy setting into the JVM's proxy settings. */
	public void initialize() {
		App.init();
	}

	public abstract void loadBank(String fileWithFullPath, String workFolder) throws Exception;

	public abstract void changeFontSize();

	/** Ends the program: the main frame saves its place, then shutdown() closes the banks and exits. */
	public void exitApplication() {
		mainFrame.exit();
	}

	/** Closes the bank window in front, as its close button does. */
	public void closeBankFile() {
		DocumentFrame f = activeFrame;
		if (f != null) {
			f.doDefaultCloseAction();
		}
	}

	/** Called when a bank window closes. */
	public void frameClosing(DocumentFrame f) {
		frames.remove(f);
		mainFrame.removeFrame(f);
	}

	/**
	 * Asks the update server whether a newer version of this program exists: the main frame's own check, which
	 * shows the notice of a newer version; otherwise what the server said, or why it could not be asked.
	 */
	public void checkNewVersion() {
		try {
			String s = mainFrame.checkForUpdate();
			String answer = s.split(";")[0];
			if (!"true".equalsIgnoreCase(answer)) {
				JOptionPane.showMessageDialog(mainFrame, ("false".equalsIgnoreCase(answer) ? "You have the latest version of "
						+ mainFrame.productTitle + "." : "Unknown response from server.") + "\n\nMessage From Server : "
						+ s.substring(s.indexOf(';') + 1) + "\nThe version you are currently using is: " + MainFrame2.majorVersion
						+ "/" + MainFrame2.minorVersion, "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mainFrame, "Unable to check for new version. Cause : " + e.getMessage(), "ETS Alert",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Shows the getting started guide. */
	public void showHelp() {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(ActionDispatcher.class.getResourceAsStream("/gettingstarted.html"), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				sb.append(line).append('\n');
			}
		} catch (Exception e) {
			sb.append("Unable to show the help: ").append(e);
		}
		JEditorPane pane = UiFactory.createHtmlEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		pane.setText(sb.toString());
		pane.setCaretPosition(0);
		JScrollPane sp = new JScrollPane(pane);
		sp.setPreferredSize(new java.awt.Dimension(500, 400));
		DialogHelper.showDialog(mainFrame, sp, "ETS Viewer Help", mainFrame);
	}

	/** Asks for the proxy as host:port (empty for none), keeps it in the preferences and uses it. */
	public void showProxySettings() {
		String current = App.settings.preferences.get(AppSettings.PROXY_HOST_PORT, "");
		String s = (String) JOptionPane.showInputDialog(mainFrame, "Proxy server as host:port (leave empty for none)",
				"Proxy Settings", JOptionPane.QUESTION_MESSAGE, null, null, current);
		if (s == null) {
			return;
		}
		s = s.trim();
		if (s.length() > 0 && !s.matches("[^:\\s]+:\\d+")) {
			JOptionPane.showMessageDialog(mainFrame, s + " is not of the form host:port.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		App.settings.preferences.put(AppSettings.PROXY_HOST_PORT, s);
		App.init();
	}

	/** Ends the program after closing the open bank windows. */
	public void shutdown() {
		Object[] open = frames.toArray();
		for (Object f : open) {
			((DocumentFrame) f).closeSafely();
		}
		System.exit(0);
	}

	public void internalFrameActivated(InternalFrameEvent e) {
	}

	public void internalFrameClosed(InternalFrameEvent e) {
	}

	public void internalFrameClosing(InternalFrameEvent e) {
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	public void internalFrameIconified(InternalFrameEvent e) {
	}

	public void internalFrameOpened(InternalFrameEvent e) {
	}
}
