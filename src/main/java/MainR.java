import app.security.App;
import app.security.AppSettings;
import app.security.Platform;
import app.quiz.ui.AppPreferences2;
import app.quiz.ui.MainFrame2;
import app.ui.FontScaler;

import com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MainR {

    public static String VERSION = "20190423";
    public static String osName;
    public static StringBuilder log = new StringBuilder();

    public static void checkJVM() {
        Properties p = System.getProperties();
        String vendor = p.getProperty("java.vm.vendor");
        String version = p.getProperty("java.version");
        osName = System.getProperty("os.name", "");

        System.out.println("ETSV Version: " + VERSION);
        log.append("ETSV Version: ").append(VERSION).append("\r\n");

        System.out.println("JVM Vendor : " + p.getProperty("java.vendor"));
        log.append("JVM Vendor : ").append(p.getProperty("java.vendor")).append("\r\n");

        System.out.println("JVM VM Vendor : " + p.getProperty("java.vm.vendor"));
        log.append("JVM VM Vendor : ").append(p.getProperty("java.vm.vendor")).append("\r\n");

        System.out.println("JVM Version: " + p.getProperty("java.version"));
        log.append("JVM Version: ").append(p.getProperty("java.version")).append("\r\n");

        System.out.println("Java User Dir: " + System.getProperty("user.dir", ""));
        log.append("Java User Dir: ").append(System.getProperty("user.dir", "")).append("\r\n");

        System.out.println("OS: " + osName);
        log.append("OS: ").append(osName).append("\r\n");

        System.out.println("user.name: " + System.getProperty("user.name"));
        log.append("user.name: ").append(System.getProperty("user.name")).append("\r\n");

        System.out.println("user.home: " + System.getProperty("user.home"));
        log.append("user.home: ").append(System.getProperty("user.home")).append("\r\n");

        System.out.println("-DfontSizeIncrement=" + System.getProperty("fontSizeIncrement"));
        log.append("-DfontSizeIncrement=").append(System.getProperty("fontSizeIncrement")).append("\r\n");

        System.out.println("-DuseAWTFileDialog=" + System.getProperty("useAWTFileDialog"));
        log.append("-DuseAWTFileDialog=").append(System.getProperty("useAWTFileDialog")).append("\r\n");

        System.out.println("-Dswing.defaultlaf=" + System.getProperty("swing.defaultlaf"));
        log.append("-Dswing.defaultlaf=").append(System.getProperty("swing.defaultlaf")).append("\r\n");

        System.out.println("-Dbgcolor=" + System.getProperty("bgcolor"));
        log.append("-Dbgcolor=").append(System.getProperty("bgcolor")).append("\r\n");

        if (version == null || version.startsWith("1.5") || version.startsWith("1.4")) {
            JOptionPane.showMessageDialog(null, "ETS Viewer requires Java 1.6 or higher, while you seem to be using " + version, "ETS Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        if (Platform.isWindows() && (version.startsWith("9") || version.startsWith("1.9") || version.startsWith("10"))) {
            try {
                System.out.println(WindowsTabbedPaneUI.class);
            } catch (IllegalAccessError ae) {
                int ret = JOptionPane.showConfirmDialog(null,
                        "<html>Due to changes in Java 9, ETS Viewer needs to be launched with --add-exports option like this:<br><b>java --add-exports java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED -jar etsviewer.jar</b><br>Click Yes to launch it with the export option. Click No to exit.</html>",
                        "ETS Error",
                        JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.OK_OPTION) {
                    try {
                        String path = MainR.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                        File jarFile = new File(path);
                        path = jarFile.getCanonicalPath();
                        String javaRunCmd = "java --add-exports java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED -jar \"" + path + "\"";
                        if (osName.toLowerCase().contains("indow")) {
                            File f = new File("runInJava9.bat");
                            System.out.println("Trying to create file: " + f.getCanonicalPath() + " with command:");
                            System.out.println(javaRunCmd);
                            BufferedWriter bw = new BufferedWriter(new FileWriter(f, false));
                            bw.write(javaRunCmd);
                            bw.flush();
                            bw.close();
                            System.out.println("runInJava9.bat created. Spawning new process: cmd /c start " + f.getCanonicalPath());
                            Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "\"\"", f.getCanonicalPath()});
                            System.exit(0);
                        } else { // Unix
                            System.out.println("Trying to spawn another process with command:\r\n" + javaRunCmd);
                            Process proc = Runtime.getRuntime().exec(new String[] {"java", "--add-exports", "java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED", "-jar", path});
                            new StreamPrinter(proc.getErrorStream(), "ERR").start();
                            new StreamPrinter(proc.getInputStream(), "OUT").start();
                            int exitval = proc.waitFor();
                            System.out.println("Exit Value:" + exitval);
                            System.exit(0);
                        }
                    } catch (Exception rfe) {
                        rfe.printStackTrace();
                    }
                } else {
                    System.exit(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (NoClassDefFoundError le) {
                le.printStackTrace();
            }
        }

        if (vendor == null || vendor.toLowerCase().indexOf("sun") == -1) {
            if (vendor == null || vendor.toLowerCase().indexOf("oracle") == -1) {
                JOptionPane.showMessageDialog(null,
                        "You seems to be using a JVM from " + vendor + ". "
                        + "\r\nETS Viewer is not tested on this VM and may not work correctly.\r\n"
                        + "Please use Sun/Oracle's regular JVM.", "ETS Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        checkJVM();
        MainR mf = new MainR();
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

        System.out.println("L&F In Use : " + UIManager.getLookAndFeel());

        try {
            App.settings = AppPreferences2.getInstance();
            App.init();
            int i1 = App.settings.preferences.getInt(AppSettings.FONT_SIZE_INCR, 0);
            String s1 = System.getProperty("fontSizeIncrement");
            if (!"linux".equalsIgnoreCase(osName)) {
                if ((i1 == 0) && (s1 == null)) {
                    s1 = "2";
                }
            }

            try {
                i1 = Integer.parseInt(s1);
            } catch (Exception ex) {
            }

            if (i1 != 0) {
                FontScaler.applyFontSizeIncrement(i1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MainFrame2.osName = osName;
        MainFrame2.systemInfo = log.toString();
        MainFrame2 mainFrame = new MainFrame2(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);
    }

    static class StreamPrinter extends Thread {

        InputStream stream;
        String label;

        StreamPrinter(InputStream stream, String label) {
            this.stream = stream;
            this.label = label;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    System.out.println(label + ">" + line);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
