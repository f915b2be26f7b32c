/*
 * Provides one shared preferences object: it fixes the preference key strings, both as public
 * constants and by assigning inherited key fields, and opens the user preferences node for this
 * package. The instance field is initialized before the static block runs, so the constructor
 * executes while the inherited key fields still hold whatever the superclass gave them.
 */
package app.quiz.ui;

import app.security.AppSettings;

import java.util.prefs.Preferences;

public class AppPreferences2 extends AppSettings {

    public static AppPreferences2 instance = new AppPreferences2();

    public final static String USER_DATA_DIR_KEY = "r_udr";
    public final static String PK_KEY = "r_pk";
    public final static String QTABLE_CN_KEY = "r_qtable_cn";
    public final static String QD_WIDTH_KEY = "r_qd_w";
    public final static String QD_HEIGHT_KEY = "r_qd_h";
    public final static String QD_X_KEY = "r_qd_x";
    public final static String QD_Y_KEY = "r_qd_y";
    public final static String CHAT_FILE_KEY = "ets_chat_file";
    public final static String TRP_COL_WIDTH_KEY = "r_trp_cw";
    public final static String SHOW_ANSWERS_KEY = "r_show_ans_by_default";
    public final static String WIDTH_KEY = "r_bf_w";
    public final static String HEIGHT_KEY = "r_bf_h";
    public final static String DIVIDER_KEY = "r_bf_split";
    public final static String LICENSE_KEY = "r_license";

    static {
        // Inherited key fields; the bank-frame ones repeat the values of WIDTH_KEY, HEIGHT_KEY and
        // DIVIDER_KEY, and userProfile repeats LICENSE_KEY.
        mainFrameHeightKey = "r_mf_h";
        mainFrameWidthKey = "r_mf_w";
        mainFrameXKey = "r_mf_x";
        mainFrameYKey = "r_mf_y";

        bankFrameWidthKey = "r_bf_w";
        bankFrameHeightKey = "r_bf_h";
        bankFrameDividerKey = "r_bf_split";

        lastFileKey = "r_lastfile";
        openFileNamesKey = "r_open_file_names";

        userProfile = "r_license";
        jdbcUrl = "r_la_shown";
    }

    private AppPreferences2() {
        try {
            preferences = Preferences.userNodeForPackage(AppPreferences2.class);
            // Writes a marker and reads it back; if storage fails, the catch only prints a warning
            // and construction still succeeds.
            preferences.put("ETS_INIT", "INITED");
            String val = preferences.get("ETS_INIT", "");
            System.out.println("ETS_INIT: " + val);
        } catch (Exception e) {
            System.out.println("Warning - Exception in storing preferences. Please log in as administrator.");
        }
    }

    public static AppPreferences2 getInstance() {
        return instance;
    }

    private Stub bankLoader;

    public Stub getBankLoader() {
        // Created on the first call, after which the same object is returned.
        if (bankLoader == null) {
            bankLoader = new Stub();
        }
        return bankLoader;
    }
}
