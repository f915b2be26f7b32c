/*
 * Holds fourteen distinct string identifiers for file and tools menu actions, each prefixed file_
 * or tools_, so an identifier can be matched against these constants with equals; the class has no
 * state and no methods.
 */
package app.quiz.ui;

public class MenuActions
{
    public static final String FILE_OPEN_BANK = "file_openbank";
    public static final String FILE_CLOSE_BANK = "file_closebank";
    public static final String FILE_EXIT = "file_exit";
    public static final String TOOLS_OPTIONS = "tools_options";
    public static final String TOOLS_VIEW_QUESTIONS = "tools_viewq";
    public static final String TOOLS_SYNC_WEB = "tools_synchweb";
    public static final String FILE_NEW = "file_new";
    public static final String FILE_SAVE = "file_save";
    public static final String FILE_SAVE_AS = "file_saveas";
    public static final String FILE_OPEN = "file_open";
    public static final String FILE_CLOSE = "file_close";
    public static final String TOOLS_LICENSE = "tools_license";
    public static final String TOOLS_QB_UPDATE = "tools_qbupdate";
    public static final String TOOLS_CLEAR_PREFS = "tools_clearprefs";
}
