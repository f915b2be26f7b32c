/*
 * Puts a test tree and a study tree, both built from the same bank and study data store, into two
 * tabs of one panel. setViewData hands the same session to both trees, and getSelectedNode reports
 * the selection of whichever tab is showing.
 */
package app.quiz.ui;

import app.bank.BankManager;
import study.storage.StudyDataStore;
import app.ui.Session;
import app.ui.UiFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

public class TestStudyPanel extends JPanel {

    JTabbedPane tabs = null;
    TestTreePanel testView;
    StudyTreePanel studyView;

    public TestStudyPanel(BankManager bank, StudyDataStore dataStore) {
        this.testView = new TestTreePanel(bank, dataStore);
        this.studyView = new StudyTreePanel(bank, dataStore);
        JScrollPane testScrollPane = new JScrollPane(testView);
        // Borders on the scroll panes and tab pane, and the grid insets below, are all set to
        // none, so nothing pads the trees.
        testScrollPane.setBorder(null);
        JScrollPane studyScrollPane = new JScrollPane(studyView);
        studyScrollPane.setBorder(null);
        tabs = new JTabbedPane();
        tabs.add("Test View", testScrollPane);
        tabs.add("Study View", studyScrollPane);
        tabs.setBorder(null);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 1d, 1d, GridBagConstraints.BOTH);
        gbc.insets = new Insets(0, 0, 0, 0);
        add(tabs, gbc);
    }

    public void setViewData(Session session) {
        testView.setViewData(session);
        studyView.setViewData(session);
    }

    /**
     * Standalone demo using fixed file paths and the system look and feel.
     */
    public static void showDemo(String[] args) throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        BankManager loader = new BankManager("c:\\temp\\scmad.ets", false, null, 2, 0);

        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setTitle("asdf");
        f.setSize(400, 500);
        StudyDataStore dataStore = new StudyDataStore(loader);
        dataStore.setUserDataDir("c:\\temp\\empty");
        TestStudyPanel studyPanel = new TestStudyPanel(loader, dataStore);
        f.getContentPane().add(studyPanel);
        f.setVisible(true);
    }

    Object getSelectedNode() {
        Object node = null;
        // Index 0 is the Test View tab; any other index reads the study tree. Returns null when
        // the visible tree has no selection.
        if (tabs.getSelectedIndex() == 0) {
            TreePath tp = testView.tree.getSelectionPath();
            if (tp != null) {
                node = tp.getLastPathComponent();
            }
        } else {
            TreePath tp = studyView.tree.getSelectionPath();
            if (tp != null) {
                node = tp.getLastPathComponent();
            }
        }
        return node;
    }
}
