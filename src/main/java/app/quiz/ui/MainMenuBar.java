/*
 * Builds the application's menu bar on top of an inherited base bar, filling its file, tools and
 * help menus with items that have mnemonics and keyboard shortcuts. Items come from the inherited
 * createItem; a handful are also registered in itemMap under string keys, while the rest are only
 * added to their menu. The tools menu includes a checkbox whose starting state is read once from
 * MainFrame2.showAnswersByDefault, and the constructor ends by passing false to setMenusEnabled.
 */
package app.quiz.ui;

import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class MainMenuBar extends app.ui.MainMenuBar {

    public MainMenuBar() {
        super();
        fileMenu.setMnemonic('F');
        JMenuItem menuItem;
        // Each item gets a mnemonic key plus a Ctrl accelerator; here Ctrl+O, and below Ctrl+L,
        // Ctrl+N and so on.
        menuItem = createItem("Open ETS File", KeyEvent.VK_O, KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
        fileMenu.add(menuItem);

        menuItem = createItem("Close ETS File", KeyEvent.VK_L, KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));
        fileMenu.add(menuItem);

        fileMenu.add(new JSeparator());
        // The recent-files submenu is inherited and only placed here, between two separators.
        fileMenu.add(recentMenu);
        fileMenu.add(new JSeparator());

        menuItem = createItem("New", KeyEvent.VK_N, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
        // Only items put into itemMap, such as this one under "file_new", can be looked up by key;
        // Open ETS File, Close ETS File and Exit are not registered.
        itemMap.put("file_new", menuItem);
        fileMenu.add(menuItem);

        menuItem = createItem("Open", KeyEvent.VK_P, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
        itemMap.put("file_open", menuItem);
        fileMenu.add(menuItem);

        fileMenu.add(new JSeparator());
        menuItem = createItem("Exit", KeyEvent.VK_X, KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
        fileMenu.add(menuItem);

        add(fileMenu);

        toolsMenu.setMnemonic('T');

        menuItem = createItem("Proxy Settings", KeyEvent.VK_R, KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
        toolsMenu.add(menuItem);

        menuItem = createItem("Check For ETS Viewer Update", KeyEvent.VK_E, KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
        toolsMenu.add(menuItem);

        menuItem = createItem("Font Size", KeyEvent.VK_Z, KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK));
        toolsMenu.add(menuItem);

        menuItem = createItem("Clear Preferences", KeyEvent.VK_C, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
        toolsMenu.add(menuItem);

        // The checkbox is not made by createItem, so it has no mnemonic or accelerator; its events
        // go to this bar, which acts as its ActionListener.
        final JCheckBoxMenuItem cbItem = new JCheckBoxMenuItem("Show Answers By Default", MainFrame2.showAnswersByDefault);
        cbItem.addActionListener(this);
        toolsMenu.add(cbItem);


        toolsMenu.add(new JSeparator());

        menuItem = createItem("View Question", KeyEvent.VK_Q, KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
        toolsMenu.add(menuItem);
        itemMap.put("tools_viewq", menuItem);

        // This is the only shortcut here with two modifiers, Ctrl+Shift+W.
        menuItem = createItem("Synch Web Version", KeyEvent.VK_W, KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
        menuItem.setToolTipText("Copies the tests taken on Desktop version to the Web/Mobile Version");
        toolsMenu.add(menuItem);
        itemMap.put("tools_synchweb", menuItem);

        menuItem = createItem("Check for Question Bank Update", KeyEvent.VK_U, KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_MASK));
        toolsMenu.add(menuItem);
        itemMap.put("tools_qbupdate", menuItem);

        menuItem = createItem("Question Bank License Information", KeyEvent.VK_I, KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK));
        toolsMenu.add(menuItem);
        itemMap.put("tools_license", menuItem);

        add(toolsMenu);

        helpMenu.setMnemonic('H');
        // Help uses F1 with no modifier instead of a Ctrl combination.
        menuItem = createItem("Help", KeyEvent.VK_H, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpMenu.add(menuItem);

        helpMenu.add(new JSeparator());

        menuItem = createItem("About", KeyEvent.VK_A, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
        helpMenu.add(menuItem);
        add(helpMenu);

        // Called last, after every item is added, with false, leaving any enabling to a later
        // call.
        setMenusEnabled(false);
    }

    public static void showDemo(String[] args) throws Exception {
        JFrame f = new JFrame();
        MainMenuBar mb = new MainMenuBar();
        f.setJMenuBar(mb);
        f.setTitle("asdf");
        f.setSize(400, 400);
        f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }
}
