/*
 * Shows a text in an editor pane that switches between an edit mode, where the raw source is
 * edited as plain text, and a read-only view mode, where it is rendered. The field text holds the
 * source while the pane shows rendered output, and setEditMode moves content between them. In view
 * mode the text goes through the expansion handler when the HTML box is ticked, or through
 * App.toHtml otherwise. The toolbar buttons rewrite the source with pre tags or triple-slash
 * markers and refuse to run while the pane is read-only. A double click can open a modal popup of
 * the content, whose size is kept in exhibitSize for the next popup once the user closes it.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Observable;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkListener;

import app.security.App;
import app.bank.BankManager;

public class HtmlEditorPanel extends BasePanel implements ActionListener, MouseListener {

    /**
     * Optional table set by setImageCache; when it is not null, it is attached to the document
     * each time view mode renders.
     */
    private Hashtable imageCache;

    protected JEditorPane editorPane = UiFactory.createEditorPane();
    JButton preButton  = UiFactory.createLinkButton("<pre/>");
    JButton slashButton  = UiFactory.createLinkButton("///");
    JButton wrapAllButton  = UiFactory.createLinkButton("///2");
    JButton findSelectedButton  = UiFactory.createLinkButton("///3");
    JButton findAllButton  = UiFactory.createLinkButton("///4");
    JButton modeButton = UiFactory.createLinkButton("View");
    protected JCheckBox htmlCheckBox = UiFactory.createCheckBox("HTML?");
    JLabel titleLabel;
    /**
     * Saved source text; in view mode the pane holds rendered output, so this is the last text the
     * user edited.
     */
    String text = "";
    JScrollPane scrollPane;
    /**
     * Passed to App.toHtml when text without the HTML box ticked is rendered; setContent sets it.
     */
    private String contextKey;
    /**
     * Seven groups: leading space, word1, space, word2, space, word3, trailing space. Each match
     * takes three words, so 'a b c d e f' matches twice, as 'a b c ' and then 'd e f'.
     */
    static String wrapRegex = "(\\s*)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s*)";
    static Pattern wrapPattern = Pattern.compile(wrapRegex);
    protected Box buttonBar = new Box(BoxLayout.X_AXIS);

    /**
     * Defaults to false, in which case double clicks never open the popup.
     */
    public boolean exhibitEnabled;
    protected BankManager expansionHandler;
    JEditorPane exhibitPane = UiFactory.createHtmlEditorPane(); // for popup dialog
    /**
     * A new dialog is built for each popup; only exhibitPane is reused.
     */
    JDialog exhibitDialog; // for popup dialog

    /**
     * The size the user left the popup at; null means the next popup is packed to its content.
     */
    public Dimension exhibitSize;

    public HtmlEditorPanel(String title, boolean scrollable) {
        titleLabel = UiFactory.createLabel(title);
        setLayout(new BorderLayout());
        // Without scrolling the pane sits directly in the centre and scrollPane stays null, which
        // setContent checks.
        if (scrollable) {
            scrollPane = new JScrollPane(editorPane);
            add(scrollPane, BorderLayout.CENTER);
        } else {
            add(editorPane, BorderLayout.CENTER);
        }
        buttonBar.add(titleLabel);
        buttonBar.add(Box.createGlue());
        buttonBar.add(slashButton);
        buttonBar.add(wrapAllButton);
        buttonBar.add(findSelectedButton);
        buttonBar.add(findAllButton);
        buttonBar.add(preButton);
        buttonBar.add(htmlCheckBox);
        buttonBar.add(modeButton);
        add(buttonBar, BorderLayout.NORTH);
        modeButton.addActionListener(this);
        preButton.addActionListener(this);
        slashButton.addActionListener(this);
        wrapAllButton.addActionListener(this);
        findSelectedButton.addActionListener(this);
        findAllButton.addActionListener(this);
        preButton.setToolTipText("Wraps selected text between <pre></pre>");
        slashButton.setToolTipText("Wraps selected text between /// and ///");
        wrapAllButton.setToolTipText("Wraps all text between /// and ///");
        findSelectedButton.setToolTipText("Finds string1 string2 string3 in selected text and wraps string1 and string3 between /// and ///");
        findAllButton.setToolTipText("Finds string1 string2 string3 in all text and wraps string1 and string3 between /// and ///");
        editorPane.addMouseListener(this);

        /* Overriding ctrl-c: the default copy action is chained with one
           that replaces non-breaking spaces in the copied text with plain spaces.
         */
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        // This can be null when the pane has no Ctrl+C binding; the chained listener then runs
        // only the space-replacing step.
        ActionListener old = editorPane.getActionForKeyStroke(ks);
        // The default copy runs first, so the clipboard already holds the selection when the
        // second listener rewrites it.
        editorPane.registerKeyboardAction(
                new ChainedActionListener(
                        old,
                        new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                                try {
                                    // Throws when the clipboard holds no string; the exception is
                                    // printed and the clipboard is left as it is.
                                    String data = (String)(clipboard.getData(DataFlavor.stringFlavor));

                                    data = data.replace('\u00A0' /* NBSP */, ' ');

                                    StringSelection selection = new StringSelection(data);
                                    clipboard.setContents(selection, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                ),
                ks,
                JComponent.WHEN_FOCUSED); 

        // Starts in edit mode with an empty source, which also sets the mode button's command to
        // V.
        setEditMode(true);
    }

    /**
     * Runs two listeners in order and skips either one that is null.
     */
    public static class ChainedActionListener implements ActionListener {
        private final ActionListener first, second;
        public ChainedActionListener(ActionListener l1, ActionListener l2) {
            this.first = l1;
            this.second = l2;
        }
        public void actionPerformed(ActionEvent evt) {
            if (first != null)
                first.actionPerformed(evt);
            if (second != null)
                second.actionPerformed(evt);
        }
    }

    public void addHyperlinkListener(HyperlinkListener l) {
        editorPane.addHyperlinkListener(l);
    }

    public void removeHyperlinkListener(HyperlinkListener l) {
        editorPane.removeHyperlinkListener(l);
    }

    public void clearHyperlinkListeners() {
        HyperlinkListener[] old = editorPane.getHyperlinkListeners();
        for (HyperlinkListener l : old) {
            editorPane.removeHyperlinkListener(l);
        }
    }

    /**
     * Relies on the mode button's command, which is V while editing and E while viewing.
     */
    public void setEditable(boolean b) {
        if (b) {
            modeButton.setEnabled(true);
            // the pane and the HTML box are editable in edit mode only
            htmlCheckBox.setEnabled("V".equals(modeButton.getActionCommand()));
            editorPane.setEditable(htmlCheckBox.isEnabled());
        } else {
            modeButton.setEnabled(false);
            htmlCheckBox.setEnabled(false);
            editorPane.setEditable(false);
            if ("V".equals(modeButton.getActionCommand())) { // in view mode the pane holds the rendered text
                // Command V means the pane is still in edit mode, so the typed text is saved and
                // rendered before the pane is locked.
                setEditMode(false);
            }
        }
    }

    /**
     * Switching to edit puts the saved source back into a plain-text pane and drops the rendered
     * form. Switching to view first saves the pane's text as the source, so a call with false
     * expects the pane to be in edit mode.
     */
    protected void setEditMode(boolean editMode) {
        if (editMode) {
            editorPane.setContentType("text/plain");
            editorPane.setText(text);
            editorPane.setEditable(true);
            modeButton.setText("View");
            modeButton.setActionCommand("V");
            htmlCheckBox.setEnabled(true);
        } else { // view mode
            text = editorPane.getText();
            String expanded = "";
            // The handler runs whenever one is set, but its result is shown only when the HTML box
            // is ticked.
            if (expansionHandler != null) {
                expanded = expansionHandler.handleExpansion(text);
            }
            if (htmlCheckBox.isSelected()) {
                editorPane.setContentType("text/html");
                if (expansionHandler != null) {
                    editorPane.setText(expanded);
                } else {
                    editorPane.setText(text);
                }
            } else {
                // App.toHtml returns an array: element 0 is a Boolean, where FALSE keeps the text
                // plain, and element 1 is the HTML shown in any other case.
                Object[] result = App.toHtml(contextKey, text);
                if (Boolean.FALSE.equals(result[0])) {
                    editorPane.setContentType("text/plain");
                    editorPane.setText(text);
                } else {
                    editorPane.setContentType("text/html");
                    editorPane.setText((String)result[1]);
                }
            }
            if (imageCache != null) {
                // Swing's HTML image views look up images in this document property. It is set
                // here, after the content type is chosen, because changing the content type gives
                // the pane a new document.
                editorPane.getDocument().putProperty("imageCache", imageCache);
            }
            editorPane.setEditable(false);
            htmlCheckBox.setEnabled(false);
            modeButton.setText("Edit");
            modeButton.setActionCommand("E");
        }
    }

    /**
     * Mode command E (viewing) switches to edit and V switches to view. The other buttons rewrite
     * the source, so each one first checks that the pane is editable.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == modeButton) {
            setEditMode("E".equalsIgnoreCase(modeButton.getActionCommand()));
        } else if (source == preButton) {
            if (!editorPane.isEditable()) {
                JOptionPane.showMessageDialog(this, "Switch to Edit mode first");
                return;
            }
            markupSelection(editorPane, htmlCheckBox);
        } else if (source == slashButton) {
            if (!editorPane.isEditable()) {
                JOptionPane.showMessageDialog(this, "Switch to Edit mode first");
                return;
            }
            wrapSelectionSlashes(editorPane);
        } else if (source == wrapAllButton) {
            if (!editorPane.isEditable()) {
                JOptionPane.showMessageDialog(this, "Switch to Edit mode first");
                return;
            }
            wrapAllSlashes(editorPane);
        } else if (source == findSelectedButton) {
            if (!editorPane.isEditable()) {
                JOptionPane.showMessageDialog(this, "Switch to Edit mode first");
                return;
            }
            findAndWrapSelection(editorPane);
        } else if (source == findAllButton) {
            if (!editorPane.isEditable()) {
                JOptionPane.showMessageDialog(this, "Switch to Edit mode first");
                return;
            }
            wrapAllFindMatches(editorPane);
        }
    }

    /**
     * Replaces the selection with App.wrapInPre of it and keeps the text on both sides, so 'abc'
     * with 'b' selected becomes 'a' + wrapInPre('b') + 'c'. Whitespace-only text or an empty
     * selection returns with nothing changed.
     */
    public static void markupSelection(JEditorPane editorPane, JToggleButton htmlCheckBox) {
        String text = editorPane.getText();
        if (text == null || text.trim().length() == 0) {
            return;
        }
        int start = editorPane.getSelectionStart();
        int end = editorPane.getSelectionEnd();
        if (start == end) {
            return;
        }
        try {
            String part1 = editorPane.getDocument().getText(0, start);
            String part2 = editorPane.getDocument().getText(start, end - start);
            int length = editorPane.getDocument().getLength();
            // A selection that ends at the end of the document has no tail to read.
            String part3 = (end < length) ? editorPane.getDocument().getText(end, length - end) : "";
            editorPane.setText(part1 + App.wrapInPre(part2) + part3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The inserted pre tags are HTML, so the box is ticked and view mode renders them as
        // markup.
        htmlCheckBox.setSelected(true);
    }

    /**
     * Uses the same three-part split as markupSelection: 'abc' with 'b' selected becomes
     * 'a///b///c'. The HTML box is left alone.
     */
    public static void wrapSelectionSlashes(JEditorPane editorPane) {
        String text = editorPane.getText();
        if (text == null || text.trim().length() == 0) {
            return;
        }
        int start = editorPane.getSelectionStart();
        int end = editorPane.getSelectionEnd();
        if (start == end) {
            return;
        }
        try {
            String part1 = editorPane.getDocument().getText(0, start);
            String part2 = editorPane.getDocument().getText(start, end - start);
            int length = editorPane.getDocument().getLength();
            String part3 = (end < length) ? editorPane.getDocument().getText(end, length - end) : "";
            editorPane.setText(part1 + "///" + part2 + "///" + part3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the whole document, so 'abc' becomes '///abc///'. Whitespace-only text is left
     * unchanged.
     */
    public static void wrapAllSlashes(JEditorPane editorPane) {
        String text = editorPane.getText();
        if (text == null || text.trim().length() == 0) {
            return;
        }
        int start = 0;
        int end = text.length();
        if (start == end) {
            return;
        }
        try {
            String part1 = editorPane.getDocument().getText(0, editorPane.getDocument().getLength());
            editorPane.setText("///" + part1 + "///");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies wrapPattern only inside the selection. With 'x a b c y' and 'a b c' selected, the
     * result is 'x ///a/// b ///c/// y'; the text outside the selection is never matched.
     */
    public static void findAndWrapSelection(JEditorPane editorPane) {
        String text = editorPane.getText();
        if (text == null || text.trim().length() == 0) {
            return;
        }
        int start = editorPane.getSelectionStart();
        int end = editorPane.getSelectionEnd();
        if (start == end) {
            return;
        }
        try {
            String part1 = editorPane.getDocument().getText(0, start);
            String part2Matched = editorPane.getDocument().getText(start, end - start);
            // In the replacement each \/ is an escaped slash, so \/\/\/ inserts ///. Groups 2 and
            // 6 are wrapped, and group 4, the middle word, is kept bare.
            part2Matched = wrapPattern.matcher(part2Matched).replaceAll("$1\\/\\/\\/$2\\/\\/\\/$3$4$5\\/\\/\\/$6\\/\\/\\/$7");
            int length = editorPane.getDocument().getLength();
            String part3 = (end < length) ? editorPane.getDocument().getText(end, length - end) : "";
            editorPane.setText(part1 + part2Matched + part3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 'a b c d e f' becomes '///a/// b ///c/// ///d/// e ///f///'; a trailing run of fewer than
     * three words, such as 'g h', is left as it is.
     */
    public static String wrapFindMatches(String text) {
        return wrapPattern.matcher(text).replaceAll("$1\\/\\/\\/$2\\/\\/\\/$3$4$5\\/\\/\\/$6\\/\\/\\/$7");
    }

    /**
     * Runs wrapFindMatches over the whole document; getText(0, length) reads all of it.
     */
    public static void wrapAllFindMatches(JEditorPane editorPane) {
        String text = editorPane.getText();
        if (text == null || text.trim().length() == 0) {
            return;
        }
        int start = 0;
        int end = editorPane.getDocument().getLength();
        if (start == end) {
            return;
        }
        try {
            String part1 = editorPane.getDocument().getText(start, end);
            editorPane.setText(wrapFindMatches(part1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty, so updates from an Observable have no effect here.
     */
    public void update(Observable observable, Object object) {
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * setContent clears expansionHandler and is told to stay in edit mode. The handler is
     * installed afterwards, and only then does setEditMode(edit) render with it; installing the
     * handler first would let setContent erase it.
     */
    protected void setContentWithHandler(String contextKey, String content, boolean html, boolean edit, BankManager expansionHandler) {
        setContent(contextKey, content, html, true);
        this.expansionHandler = expansionHandler;
        setEditMode(edit);
    }

    /**
     * Goes through edit mode first so the new content lands in a plain-text pane and becomes the
     * saved source, then switches to the requested mode. The old handler is dropped and the
     * remembered popup size is reset, so the next popup is packed again.
     */
    public void setContent(String contextKey, String content, boolean html, boolean edit) {
        this.expansionHandler = null;
        this.contextKey = contextKey;
        setEditMode(true);
        htmlCheckBox.setSelected(html);
        text = content;
        editorPane.setText(content);
        setEditMode(edit);
        if (scrollPane != null) {
            scrollPane.revalidate();
        }
        this.exhibitSize = null;
    }

    /**
     * In edit mode the pane holds the live source. In view mode it holds rendered output, so the
     * saved source is returned instead.
     */
    public String getContent() {
        if (editorPane.isEditable()) {
            return editorPane.getText();
        } else {
            return text;
        }
    }

    public boolean isHtml() {
        return htmlCheckBox.isSelected();
    }

    /**
     * Builds a frame with this panel and a set button that loads a small HTML sample; closing the
     * frame exits the JVM.
     */
    public static void showDemo(final String[] args) throws Exception {
        final HtmlEditorPanel panel = new HtmlEditorPanel("Exam Objectives", true);
        JButton setButton = new JButton("set");
        setButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        panel.setContent(null, "<html><font color='red'>asdf</font><br/>t<br/>t t&nbsp;t</html>", true, true);
                        // setContent ended in edit mode, so this call renders the sample, as HTML
                        // because the box was ticked.
                        panel.setEditMode(false);
                    }
                }
        );

        JFrame frame = new JFrame();
        frame.setSize(500, 300);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.getContentPane().add(setButton, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }


    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Shows the exhibit popup dialog on a double click.
     */
    public void mouseClicked(MouseEvent e) {
        // Only a double click opens the popup, and only while exhibitEnabled is set.
        if (e.getClickCount() == 2 && exhibitEnabled) {
            showExhibitDialog(e);
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Pops up an exhibit dialog.
     * @param e (only used for x and y values for location of dialog)
     */
    public void showExhibitDialog(MouseEvent e) {
        if (!exhibitEnabled) {
            return;
        }
        // The popup renders the saved source on its own, as HTML when the box is ticked, whichever
        // mode the panel is in.
        if (htmlCheckBox.isSelected()) {
            exhibitPane.setContentType("text/html");
        } else {
            exhibitPane.setContentType("text/plain");
        }
        exhibitPane.setEditable(false);
        exhibitPane.setText(getContent());
        // The owner is the window that holds the panel; any window that is not a Frame is cast to
        // Dialog.
        Window window = DialogHelper.findWindow(HtmlEditorPanel.this);
        if (window instanceof Frame) {
            exhibitDialog = new JDialog((Frame)window, "Exhibit - Resize this dialog to set the size for this exhibit.", true);
        } else {
            exhibitDialog = new JDialog((Dialog)window, "Exhibit - Resize this dialog to set the size for this exhibit.", true);
        }

        // Placed near the click: the window origin, plus the panel's offset, plus the mouse
        // position, then 80 pixels lower.
        exhibitDialog.setLocation(
                window.getX() + this.getX() + e.getX(),
                window.getY() + this.getY() + e.getY() + 80);

        // Closing goes only through the listener, so the size is captured before the dialog is
        // disposed.
        exhibitDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        exhibitDialog.addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Read before dispose so that the next popup opens at this size.
                        HtmlEditorPanel.this.exhibitSize = exhibitDialog.getSize();
                        exhibitDialog.setVisible(false);
                        exhibitDialog.dispose();
                    }
                }
        );
        // The same pane moves into each new dialog, since a component can have only one parent.
        exhibitDialog.getContentPane().add(exhibitPane);
        // A zero width or height is discarded, so the popup is packed instead of opening with no
        // area.
        if (exhibitSize != null && (exhibitSize.width == 0 || exhibitSize.height == 0)) {
            exhibitSize = null;
        }
        if (exhibitSize == null) {
            exhibitDialog.pack();
        } else {
            exhibitDialog.setSize(exhibitSize);
        }
        // The dialog is modal, so this call returns only after it is closed.
        exhibitDialog.setVisible(true);
    }

    public Hashtable getImageCache() {
        return imageCache;
    }

    public void setImageCache(Hashtable imageCache) {
        this.imageCache = imageCache;
    }
}
