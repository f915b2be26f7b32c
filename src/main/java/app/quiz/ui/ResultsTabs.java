/*
 * Holds a tabbed pane that creates one panel for each NodeKind the first time it is asked for and
 * keeps it in tabPanels. openTabs records which of those panels are currently on screen as tabs.
 * showTab creates the panel or reuses the stored one, pushes data to it when its kind needs this,
 * and then selects the tab or adds it. Closing a tab only takes the panel out of openTabs, so
 * reopening the same kind reuses the same panel object. The average-scores tab loads HTML from the
 * server on a worker thread, and a link in it opens a dialog that sends the mock average and the
 * real exam score back to the server.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.chat.ui.ChatClientPanel;
import app.security.App;
import app.security.Platform;
import app.ui.BasePanel;
import app.ui.ActionRequest;
import app.ui.BlinkingTabbedPane;
import app.ui.TabCloseListener;
import app.ui.DataPanel;
import app.ui.DialogHelper;
import app.ui.NodeKind;
import app.ui.TabbedDemo;
import app.ui.ClosableTabbedPane;
import app.ui.UiFactory;
import study.storage.ProgressReport;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ResultsTabs extends BasePanel implements TabCloseListener {

    /**
     * The concrete pane class depends on the platform, and this panel is registered with it as the
     * close listener.
     */
    BlinkingTabbedPane tabs;
    /**
     * Holds the panels that are currently added as tabs; a panel stays in tabPanels after it
     * leaves this list.
     */
    List openTabs = Collections.synchronizedList(new ArrayList(8));
    /**
     * Maps each NodeKind to the panel that was created for it, and it is only added to in showTab.
     */
    Map tabPanels = Collections.synchronizedMap(new HashMap(8));
    BankManager bank;
    StudyDataStore userData;

    /**
     * Holds the fixed tab titles shared by all instances. Kinds with no entry here, such as
     * TESTENV, TESTCRITERIA and TESTRUN, get titles built from their payload in tabTitle.
     */
    static Map tabTitles = Collections.synchronizedMap(new HashMap(8));
    // true while a score submission is in progress
    private volatile boolean submitting = false;

    static {
        // The switch has no default, so any kind that is not listed is simply not put in the map.
        for (NodeKind kind : NodeKind.values()) {
            switch (kind) {
                case URLS:
                    tabTitles.put(kind, "URLs");
                    break;
                case STUDYREFS:
                    tabTitles.put(kind, "Study References");
                    break;
                case BANKMETADATA:
                    tabTitles.put(kind, "Bank Details");
                    break;
                case INFOMATRIX:
                    tabTitles.put(kind, "Question Distribution");
                    break;
                case GETTINGSTARTED:
                    tabTitles.put(kind, "Getting Started");
                    break;
                case CHAT:
                    tabTitles.put(kind, "Community Chat - BETA");
                    break;
                case AVGSCORES:
                    tabTitles.put(kind, "Average Scores");
                    break;
                case PROGRESSREPORT:
                    tabTitles.put(kind, "Progress Report");
                    break;
                case USERNOTES:
                    tabTitles.put(kind, "My Notes");
                    break;
                case MISSEDQUESTIONS:
                    tabTitles.put(kind, "Missed Questions List");
                    break;
                case LEITNERDATA:
                    tabTitles.put(kind, "Leitner Mode");
                    break;
                case MARKEDQUESTIONS:
                    tabTitles.put(kind, "Marked Questions List");
                    break;
            }
        }
    }

    public ResultsTabs(BankManager bank, StudyDataStore userData) {
        this.bank = bank;
        this.userData = userData;
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                UiFactory.defaultForwardKeys);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                UiFactory.defaultBackwardKeys);
        tabs = null;
        // Windows gets TabbedDemo, and macOS and every other platform get ClosableTabbedPane.
        if (Platform.isMac()) {
            tabs = new ClosableTabbedPane();
        } else if (Platform.isWindows()) {
            tabs = new TabbedDemo();
        } else {
            tabs = new ClosableTabbedPane();
        }
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        // Once registered, this panel has removeTab called on it when the user closes a tab.
        tabs.setCloseListener(this);
    }

    /**
     * Notifications are passed on only for kinds whose panel exists and is open. A closed tab is
     * therefore not brought back when its data changes.
     */
    public void update(Observable o, Object arg) {
        BasePanel panel = (BasePanel) tabPanels.get(((ActionRequest) o).kind);
        if (panel != null && openTabs.contains(panel)) {
            showTab((ActionRequest) o, arg);
        }
    }

    public boolean isTabSelected(NodeKind kind) {
        // Compares by identity with the stored panel for the kind.
        if (tabs.getSelectedComponent() == tabPanels.get(kind)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the panel for the request's kind, or creates it, and refreshes it if needed. It
     * then either selects the existing tab or appends a new one, setting the title through
     * tabTitle.
     */
    public void showTab(ActionRequest request, Object data) {
        boolean update = false;
        BasePanel panel = (BasePanel) tabPanels.get(request.kind);
        if (panel == null) {
            // A new panel is always updated once, so it shows the request data as soon as it
            // appears.
            panel = createTab(request.kind);
            if (panel == null) {
                return; // no tab for this kind: its view opens in a dialog or the question window
            }
            tabPanels.put(request.kind, panel);
            update = true;
        } else {
            // A stored panel for static content, such as URLs, references, bank details,
            // distribution, getting started, chat or average scores, keeps what it has.
            // Data-driven kinds are updated again on each request.
            switch (request.kind) {
                case URLS:
                case STUDYREFS:
                case BANKMETADATA:
                case INFOMATRIX:
                case GETTINGSTARTED:
                case CHAT:
                case AVGSCORES:
                    update = false;
                    break;
                case TESTENV:
                case TESTCRITERIA:
                case PROGRESSREPORT:
                case USERNOTES:
                case TESTRUN:
                case MISSEDQUESTIONS:
                case LEITNERDATA:
                case MARKEDQUESTIONS:
                    update = true;
                    break;
            }
        }
        if (update) {
            panel.update(request, data);
        }
        // The title of an open tab is reset each time, because titles for some kinds come from the
        // current payload.
        if (openTabs.contains(panel)) {
            tabs.setSelectedComponent(panel);
            tabs.setTitleAt(tabs.getSelectedIndex(), tabTitle(request));
        } else {
            // The panel goes into openTabs before it is added to the pane, so removeTab and update
            // see it straight away.
            openTabs.add(panel);
            addTab(tabTitle(request), panel);
            tabs.setSelectedComponent(panel);
        }
    }

    /**
     * Builds a new panel for a kind and gives it this container's handler. Kinds with no case,
     * such as TESTENV, TESTCRITERIA and TESTRUN, return null, and showTab then adds no tab.
     */
    private BasePanel createTab(NodeKind kind) {
        BasePanel panel = null;
        switch (kind) {
            case URLS:
                panel = new UrlListPanel();
                panel.setHandler(this.handler);
                return panel;
            case STUDYREFS:
                panel = new StudyReferencePanel();
                panel.setHandler(this.handler);
                return panel;
            case BANKMETADATA:
                panel = new BankMetadataPanel(bank, userData);
                panel.setHandler(this.handler);
                return panel;
            case GETTINGSTARTED:
                // Instance initializers run in the order they are written, so textPane exists
                // before the second block calls loadContent.
                panel = new BasePanel() {

                    private JTextPane textPane;
                    private JLabel infoLabel;

                    {
                        textPane = new JTextPane();
                        infoLabel = UiFactory.createLabel("Change text here in ETSTabbedPane.java");
                    }

                    {
                        setLayout(new BorderLayout());
                        loadContent();
                        add(new JScrollPane(textPane));
                        setBackground(Color.white);
                        // loadContent left the caret at the end, so it is moved back to the start
                        // so that the page opens at the top.
                        textPane.setCaretPosition(0);
                    }

                    public void update(Observable o, Object arg) {
                    }

                    // Reads the bundled HTML first from the classpath root and then relative to
                    // this class. A missing resource makes InputStreamReader throw
                    // NullPointerException, which moves on to the next attempt. If both attempts
                    // fail, the pane shows the message from the first failure.
                    public void loadContent() {
                        BufferedReader in = null;
                        StringBuilder sb = new StringBuilder();
                        try {
                            in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/gettingstarted.html")));
                            String inputLine = null;
                            while ((inputLine = in.readLine()) != null) {
                                // Each line is rejoined with CRLF, because readLine strips the
                                // line endings.
                                sb.append(inputLine + "\r\n");
                            }
                            in.close();
                            System.out.println(sb);
                        } catch (final Exception e2) {
                            // fall back to a resource relative to this class
                            try {
                                in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("gettingstarted.html")));
                                String inputLine = null;
                                while ((inputLine = in.readLine()) != null) {
                                    sb.append(inputLine + "\r\n");
                                }
                                in.close();
                            } catch (final Exception e3) {
                                sb = new StringBuilder("Unable to access gettingstarted.html : " + e2.getMessage());
                            }
                        }
                        textPane.setContentType("text/html");
                        textPane.setText(sb.toString());
                        textPane.setEditable(false);
                        textPane.setCaretPosition(textPane.getDocument().getLength());
                    }

                };
                panel.setHandler(this.handler);
                return panel;
            case CHAT:
                // Chat is offered only when the server URL is present and has at least 10
                // characters; otherwise a plain notice panel with no handler is used.
                AppConfig config = (AppConfig) bank.getBankMetaData().getConfig();
                final String chatserverurl = config.getChatserverurl();
                if (chatserverurl != null && chatserverurl.length() >= 10) {
                    // The name can be null, and in that case it is passed unchanged to
                    // ChatClientPanel.
                    String username = QuestionBankFrame.getRegisteredOrPrompt(config,
                            "Please enter your name. This name will be used as your handle for Community Chat.");
                    if (username != null) {
                        // capitalize each word of the chat handle
                        final String[] nameparts = username.split(" ");
                        username = "";
                        for (String s : nameparts) {
                            if (s.length() > 1) {
                                s = s.substring(0, 1).toUpperCase() + s.substring(1);
                            } else {
                                s = s.toUpperCase();
                            }
                            username = username + s + " ";
                        }
                        username = username.trim();
                    }
                    panel = new ChatClientPanel(config.getBankid(), username, chatserverurl, this);
                    panel.setHandler(this.handler);
                } else {
                    panel = new BasePanel() {

                        private JLabel notice = UiFactory.createLabel("This ETS Question Bank does not have community chat enabled.");
                        {
                            add(notice);
                            setBackground(Color.white);
                        }

                        public void update(Observable o, Object arg) {
                        }

                    };
                }
                return panel;
            case AVGSCORES:
                // Shows server-provided average-score HTML. Building the panel shows a placeholder
                // and starts fetchScores at once.
                panel = new BasePanel() {

                    private JEditorPane summaryPane = new JEditorPane();
                    private volatile String content = "";
                    private JLabel hintLabel = UiFactory.createLabel("Need to change this lable if visible...");
                    {
                        summaryPane.setEditable(false);
                        summaryPane.addHyperlinkListener(new HyperlinkListener() {

                            public void hyperlinkUpdate(HyperlinkEvent event) {
                                // Activating any link in the pane starts the submission flow, and
                                // clicks are ignored while submitting is true.
                                if (!submitting && event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                    int avgscore = 0;
                                    try {
                                        ProgressReport report = userData.getProgressReport();
                                        if (report != null) {
                                            // The average comes from the user's stored overall
                                            // report. With no report it stays 0, which the next
                                            // check rejects with an explanation.
                                            avgscore = App.averageScore(report.getOverallReport());
                                        }
                                        if (avgscore <= 0) {
                                            JOptionPane.showMessageDialog(ResultsTabs.this,
                                                    "<html><body>You have not scored more than 35% in first attempt in any of the Standard Tests.<br/><br/>"
                                                    + "To ensure sensible correlation between mock exams scores and real exam score,<br/>"
                                                    + "only the first attempt scores of Standard Tests are used. Scores less than 35%<br/>"
                                                    + "indicate casual attempts without any preparation and are also ignored.</body></html>",
                                                    "Score Submission Failure", JOptionPane.INFORMATION_MESSAGE);
                                            return;
                                        }
                                    } catch (final Exception e1) {
                                        e1.printStackTrace();
                                        // Any failure while reading the report stops the flow
                                        // before the dialog is shown.
                                        return; // no average score: nothing to submit
                                    }
                                    final ScoreSubmitPanel scorePanel = new ScoreSubmitPanel();
                                    // The real-score field is editable for input, and the computed
                                    // average is shown read-only beside it.
                                    scorePanel.realScoreField.setToolTipText(null);
                                    scorePanel.realScoreField.setEditable(true);
                                    scorePanel.averageScoreField.setText("" + avgscore);
                                    scorePanel.averageScoreField.setToolTipText("Computed by averaging your test scores > 35%");
                                    scorePanel.averageScoreField.setEditable(false);
                                    boolean tryAgain;
                                    tryAgain = DialogHelper.showDialog(ResultsTabs.this, scorePanel, "Submit Scores", ResultsTabs.this);
                                    // The loop runs for as long as showDialog returns true, and
                                    // each invalid entry shows the dialog again.
                                    while (tryAgain) {
                                        int examscore;
                                        try {
                                            // The "0" prefix makes an empty field parse as 0,
                                            // which the range check then rejects. For example,
                                            // "85" becomes "085", which is 85, and "-5" becomes
                                            // "0-5", which fails and gives -1.
                                            examscore = Integer.parseInt("0" + scorePanel.realScoreField.getText());
                                        } catch (NumberFormatException nfe) {
                                            examscore = -1;
                                        }
                                        // Only scores from 1 to 100 are accepted.
                                        if (examscore <= 0 || examscore > 100) {
                                            JOptionPane.showMessageDialog(ResultsTabs.this,
                                                    "Invalid Score. Must be between 0 and 100.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                            tryAgain = DialogHelper.showDialog(ResultsTabs.this, scorePanel, "Submit Scores", ResultsTabs.this);
                                        } else {
                                            tryAgain = false;
                                            final AppConfig config = (AppConfig) bank.getBankMetaData().getConfig();
                                            String info = "UNKNOWN";
                                            try {
                                                // Sends the host name and address joined with "|",
                                                // or "UNKNOWN" if the lookup throws; this value is
                                                // URL-encoded as the mcip parameter.
                                                info = InetAddress.getLocalHost().getHostName() + "|"
                                                        + InetAddress.getLocalHost().getHostAddress();
                                            } catch (final Throwable err) {
                                            }
                                            // The URL ends with "&", so the body can be appended
                                            // directly to form a single query string for
                                            // App.fetch.
                                            final String url = config.getServerurl()
                                                    + "?src=etsviewer&cmd=getavgscores&xcmd=submitscores&etsiid="
                                                    + MainFrame2.ETS_IID + "&mcip=" + java.net.URLEncoder.encode(info, java.nio.charset.StandardCharsets.UTF_8) + "&";
                                            final String body = "avgscore=" + avgscore + "&examscore=" + examscore + "&orderid=" + QuestionBankFrame.getOrderId(config)
                                                    + "&bankid=" + config.getBankid()
                                                    + "&useremail=" + QuestionBankFrame.getEmail(config);
                                            // The request runs off the event thread. The
                                            // submitting flag blocks further link clicks until the
                                            // finally block clears it, whether the fetch succeeds
                                            // or fails.
                                            new Thread() {

                                                @Override
                                                public void run() {
                                                    submitting = true;
                                                    String msg = "Unable to submit";
                                                    try {
                                                        msg = App.fetch(url + body);
                                                    } catch (final Exception e1) {
                                                        msg += " : " + e1.getMessage();
                                                    } finally {
                                                        submitting = false;
                                                    }
                                                    // The server's reply, or the failure text with the
                                                    // exception message added, is shown once the request
                                                    // is finished.
                                                    JOptionPane.showMessageDialog(ResultsTabs.this,
                                                            msg, "ETS Message", JOptionPane.INFORMATION_MESSAGE);
                                                }
                                            }.start();
                                        }
                                    }
                                }
                            }
                        });
                        setLayout(new BorderLayout());
                        add(new JScrollPane(summaryPane));
                        setBackground(Color.white);
                        summaryPane.setCaretPosition(0);
                        summaryPane.setContentType("text/html");
                        // A placeholder is shown until fetchScores replaces it.
                        summaryPane.setText("<body><h3>Retriving data from server...</h3></body>");
                        summaryPane.setEditable(false);
                        summaryPane.setCaretPosition(summaryPane.getDocument().getLength());
                        fetchScores();
                    }

                    // Fetches the page on a worker thread and stores the result in the volatile
                    // content field. It then hands the display to the event thread through
                    // invokeLater. Any exception replaces the page with a fixed failure message.
                    public void fetchScores() {
                        new Thread() {

                            public void run() {
                                try {
                                    AppConfig config = (AppConfig) bank.getBankMetaData().getConfig();
                                    String url = config.getServerurl() + "?src=etsviewer&cmd=getavgscores&bankid=" + config.getBankid() + "&orderid=" + QuestionBankFrame.getOrderId(config);
                                    content = App.fetch(url);
                                } catch (Exception ex) {
                                    content = "<body><h3>Unable to get data from server.</h3></body>";
                                }
                                SwingUtilities.invokeLater(new Runnable() {

                                    public void run() {
                                        summaryPane.setContentType("text/html");
                                        summaryPane.setText(content);
                                        summaryPane.setEditable(false);
                                        summaryPane.setCaretPosition(summaryPane.getDocument().getLength());
                                    }

                                });
                            }

                        }.start();
                    }

                    public void update(Observable o, Object arg) {
                    }

                };
                panel.setHandler(this.handler);
                return panel;
            case PROGRESSREPORT:
                panel = new ProgressReportPanel();
                panel.setHandler(this.handler);
                return panel;
            case USERNOTES:
                panel = new NoteListPanel();
                panel.setHandler(this.handler);
                return panel;
            case MISSEDQUESTIONS:
                panel = new MissedQuestionsPanel(bank, userData);
                panel.setHandler(this.handler);
                return panel;
            case LEITNERDATA:
                panel = new LeitnerPanel(bank, userData);
                panel.setHandler(this.handler);
                return panel;
            case MARKEDQUESTIONS:
                panel = new QuestionPanel(bank, userData);
                panel.setHandler(this.handler);
                return panel;
        }
        return null;
    }

    private String tabTitle(ActionRequest request) {
        // Fixed titles are used first. Otherwise the title is built from the payload's name, which
        // has to be of the type that matches the kind.
        String title = (String) tabTitles.get(request.kind);
        if (title == null) {
            switch (request.kind) {
                case TESTENV:
                    title = "Test Environment : " + ((TestSettings) request.getPayload()).getName();
                    break;
                case TESTCRITERIA:
                    title = "Test Criteria : " + ((TestSpec) request.getPayload()).getName();
                    break;
                case TESTRUN:
                    title = "Test Run : " + ((QuizAttempt) request.getPayload()).getName();
                    break;
                default:
                    // Any other kind is logged to the console and labeled with a placeholder title
                    // instead of failing.
                    System.out.println("No title for " + request.kind + " " + request.getPayload());
                    title = "Unknown Title";
            }
        }
        return title;
    }

    /**
     * Called when the user closes a tab. It only takes the panel out of openTabs, so it stays in
     * tabPanels along with its state for reuse.
     */
    public void removeTab(int index, Component c) {
        openTabs.remove(c);
    }

    private void addTab(String title, Component component) {
        // Adds the component directly to the pane without recording it in openTabs or tabPanels.
        tabs.add(title, component);
    }

    /**
     * Standalone demo with null bank and user data. Tabs are added through addTab only, and the
     * Add button appends a blank tab titled with the current time.
     */
    public static void main(String[] args)
            throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("asdf");
        frame.setSize(400, 500);
        final ResultsTabs tabsPane = new ResultsTabs(null, null);
        tabsPane.addTab("aaa", new JLabel("AAAAAA"));
        frame.getContentPane().add(tabsPane, BorderLayout.CENTER);
        JButton addButton = new JButton("Add");
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                tabsPane.addTab("" + new Date(), new JPanel());
            }
        });
        frame.getContentPane().add(addButton, BorderLayout.SOUTH);
        frame.setVisible(true);
    }

    public void reset() {
        // Resets every panel that has been created, including those whose tabs are closed.
        for (Iterator it = tabPanels.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            ((BasePanel) entry.getValue()).reset();
        }
    }

    /**
     * Two-row form that pairs the read-only mock average with the editable real exam score. The
     * fields can be reached from within the package so the average-scores link handler can fill
     * and read them.
     */
    public static class ScoreSubmitPanel extends JPanel {

        JTextField averageScoreField = new DataPanel();
        JTextField realScoreField = new DataPanel();

        public ScoreSubmitPanel() {
            averageScoreField.setColumns(6);
            realScoreField.setColumns(6);
            setLayout(new GridBagLayout());
            GridBagConstraints c0 = UiFactory.gridConstraints(0, 0, 1, 1, 0d, 0d,
                    GridBagConstraints.NONE);
            add(UiFactory.createLabel("Average Mock Exam Score"), c0);
            // The field column has horizontal weight 1, so the fields stretch while the labels
            // keep their natural width.
            c0 = UiFactory.gridConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.HORIZONTAL);
            add(averageScoreField, c0);
            c0 = UiFactory.gridConstraints(0, 1, 1, 1, 0d, 0d,
                    GridBagConstraints.NONE);
            add(UiFactory.createLabel("Real Exam Score"), c0);
            c0 = UiFactory.gridConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.HORIZONTAL);
            add(realScoreField, c0);

        }
    }
}
