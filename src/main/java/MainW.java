import app.security.App;
import app.ui.FontScaler;
import app.quiz.ui.MainFrame2;

import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MainW {

	public static void checkJVM() {
		Properties p = System.getProperties();
		String vendor = p.getProperty("java.vm.vendor");
		String version = p.getProperty("java.version");

		System.out.println("JVM Vendor : " + p.getProperty("java.vendor"));

		System.out.println("JVM VM Vendor : " + p.getProperty("java.vm.vendor"));

		System.out.println("JVM Version: " + p.getProperty("java.version"));

		if (version == null || version.startsWith("1.5") || version.startsWith("1.4")) {
			JOptionPane.showMessageDialog(null, "ETS Editor requires Java 1.6 or higher, while you seem to be using "
			        + version, "ETS Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		if (vendor == null || vendor.toLowerCase().indexOf("sun") == -1) {
			if (vendor == null || vendor.toLowerCase().indexOf("oracle") == -1) {
				JOptionPane.showMessageDialog(null, "You seems to be using a JVM from " + vendor + ". "
				        + "\r\nETS Editor is not tested on this VM and may not work correctly.\r\n"
				        + "Please use Sun/Oracle's regular JVM.", "ETS Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		checkJVM();

		String sizeIncrementText = System.getProperty("fontSizeIncrement", "2");

		// the password itself is not printed
		System.out.println("-Daid and -Dpwd for auto authentication: " + System.getProperty("aid") + " " + (System.getProperty("pwd") == null ? null : "****"));

		int sizeIncrement = 0;
		try {
			sizeIncrement = Integer.parseInt(sizeIncrementText);
		} catch (Exception ex) {
		}
		if (sizeIncrement != 0) {
			FontScaler.applyFontSizeIncrement(sizeIncrement);
		}
		App.settings = com.enthuware.ets.gui.writer.AppPreferences.getInstance();
		MainFrame2.osName = System.getProperty("os.name");
		new com.enthuware.ets.gui.writer.MainFrame();
		String laf = System.getProperty("swing.defaultlaf");
		boolean systemLaf = true;
		if (laf != null) {
			try {
				Class.forName(laf);
				systemLaf = false;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		try {
			if (systemLaf) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else {
				UIManager.setLookAndFeel(laf);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
