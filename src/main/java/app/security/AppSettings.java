package app.security;

import java.io.ByteArrayOutputStream;
import java.util.prefs.Preferences;

public class AppSettings {

    public static final String LAST_DIR = "lastdir";
    public static final String INPUT_GETTER_X = "inputgetter_x";
    public static final String INPUT_GETTER_Y = "inputgetter_y";
    public static final String PROXY_HOST_PORT = "proxyhostport";
    public static final String RECENT_FILES = "recentfiles";
    public static final String QB_VERSION_LIST = "qbversionlist";
    public static final String FONT_SIZE_INCR = "FONTSIZEINCR";

    public static volatile String mainFrameHeightKey = null;
    public static volatile String mainFrameWidthKey = null;
    public static volatile String mainFrameXKey = null;
    public static volatile String mainFrameYKey = null;
    public static volatile String bankFrameWidthKey = null;
    public static volatile String bankFrameHeightKey = null;
    public static volatile String bankFrameDividerKey = null;
    public static volatile String lastFileKey = null;
    public static volatile String openFileNamesKey = null;
    public static volatile String userProfile = null;

    public static volatile String jdbcUrl = null;

    public static enum SettingKey {
        SECURITYKEY, ETSFILE, WORKFOLDER, TEMPFILE, IMGFILE, TRIALTMPL,
        ANYFORMATQUESTIONS, ANYFORMATLOADERCLASS, TXTDUMP, CHATFILE,
        ANYFORMATLOADERCLASSNAME, ANYFORMATLOADERCHKB;

        public static SettingKey[] copyValues() {
            return values().clone();
        }

        public static SettingKey fromName(String name) {
            return Enum.valueOf(SettingKey.class, name);
        }
    };
    public static final String FODS_KEY = "fods";
    public static final String SEARCH_ALL_KEY = "searchall";
    public static final String PCD_KEY = "pcd";
    public volatile Preferences preferences;

    static {
        try {
            System.setProperty("java.net.useSystemProxies", "true");
        } catch (SecurityException se) {
            //OK - ignore
        }
    }

    public String exportPreferences() throws Exception {
        if (preferences == null) {
            return "null - should not happen.";
        } else {
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            preferences.exportSubtree(fos);
            return "AbsolutePath=" + preferences.absolutePath() + "\r\n" + new String(fos.toByteArray());
        }
    }

    public String clearPreferences() throws Exception {
        if (preferences == null) {
            return "null - should not happen.";
        } else {
            String s = exportPreferences();
            preferences.removeNode();
            preferences.flush();
            preferences = Preferences.userRoot().node(preferences.absolutePath());
            return s;
        }
    }

    public static void main(String[] args) {
        System.out.println(SettingKey.ETSFILE);
    }
}
