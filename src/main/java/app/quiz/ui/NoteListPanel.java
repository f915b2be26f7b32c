/*
 * Renders an array of notes as one HTML page in a read-only editor pane and turns clicks on its
 * links into edit, delete or open-question events. update accepts USERNOTES requests, stores the
 * array and renders it. buildHtml sorts that same array in place by the combo box choice before
 * writing one boxed table per note. A change of sort choice re-renders the stored notes. The open
 * button writes the rendered page to a temporary file and hands it to App.openFile. The static
 * escape helpers make titles, sections and plain-text bodies HTML-safe.
 */
package app.quiz.ui;

import app.ui.BasePanel;
import app.ui.Dialogs;
import app.ui.ActionRequest;
import app.ui.NodeKind;
import app.ui.UiFactory;
import app.ui.ViewEvent;
import app.security.App;
import study.storage.Note;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class NoteListPanel extends BasePanel implements ActionListener, HyperlinkListener {
    /**
     * The option labels here must match, ignoring case, the strings buildHtml tests; a label with
     * no match leaves the notes unsorted.
     */
    JComboBox sortBox;
    /**
     * Returning false means the pane is not forced to the viewport width, so wide note tables
     * scroll horizontally instead of being squeezed.
     */
    JEditorPane editorPane = new JEditorPane() {
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }
    };

    JButton openButton = UiFactory.createLinkButton("Open in Browser");
    /**
     * Stays null until the first USERNOTES update. buildHtml sorts this array in place, so
     * findNote and later renders see the sorted order.
     */
    Note notes[] = null;
    /**
     * The pattern gives day, short month name, two-digit year and 24-hour time with seconds.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm:ss");
    Comparator sectionComparator = new SectionComparator();
    Comparator qidComparator = new QidComparator();
    Comparator titleComparator = new TitleComparator();
    Comparator dateComparator = new DateComparator();

    /**
     * Null sections count as empty strings, so they sort first. String.compareTo is
     * case-sensitive, so "Zeta" sorts before "alpha".
     */
    public static class SectionComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((Note) o1).getSection();
            if (s1 == null)
                s1 = "";
            String s2 = ((Note) o2).getSection();
            if (s2 == null)
                s2 = "";
            return s1.compareTo(s2);
        }
    }

    /**
     * Same null handling and case-sensitive ordering as the section comparator, applied to
     * question ids.
     */
    public static class QidComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((Note) o1).getQid();
            if (s1 == null)
                s1 = "";
            String s2 = ((Note) o2).getQid();
            if (s2 == null)
                s2 = "";
            return s1.compareTo(s2);
        }
    }


    /**
     * Same null handling and case-sensitive ordering, applied to titles.
     */
    public static class TitleComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((Note) o1).getTitle();
            if (s1 == null)
                s1 = "";
            String s2 = ((Note) o2).getTitle();
            if (s2 == null)
                s2 = "";
            return s1.compareTo(s2);
        }
    }


    public static class DateComparator implements Comparator {
        /**
         * Set when the comparator is created, which happens when the panel is built. Undated notes
         * therefore sort as if dated at that moment, usually after every older dated note.
         */
        Date defaultLud = new Date();

        public int compare(Object o1, Object o2) {
            Date d1 = ((Note) o1).getLud();

            if (d1 == null)
                d1 = defaultLud;
            Date d2 = ((Note) o2).getLud();
            if (d2 == null)
                d2 = defaultLud;
            return d1.compareTo(d2);
        }
    }


    /**
     * Any listeners the pane already carries are cleared before this panel registers itself. As a
     * result, hyperlinkUpdate alone decides what a link click does.
     */
    public NoteListPanel() {
        //remove any hyperlink listeners already registered on the editor pane
        HyperlinkListener hs[] = editorPane.getHyperlinkListeners();
        for (HyperlinkListener i : hs) {
            editorPane.removeHyperlinkListener(i);
        }

        sortBox = UiFactory.createComboBox(new String[]{
                "Date",
                "Section",
                "Title",
                "Question ID"
        });
        // The combo box and the open button both report to actionPerformed, which tells them apart
        // by source.
        sortBox.addActionListener(this);
        BorderLayout bl = new BorderLayout();
        bl.setVgap(5);
        bl.setHgap(5);
        setLayout(bl);

        editorPane.setEditable(false);
        editorPane.addHyperlinkListener(this);
        editorPane.setContentType("text/html");

        Box topBox = new Box(BoxLayout.X_AXIS);
        topBox.add(new JLabel("Sort By : "));
        topBox.add(sortBox);
        topBox.add(openButton);
        openButton.addActionListener(this);

        add(topBox, BorderLayout.NORTH);
        topBox.setBackground(Color.white);
        setBackground(Color.white);
        sortBox.setBackground(Color.white);
        JScrollPane sp = new JScrollPane(editorPane);
        sp.getViewport().setBackground(Color.white);
        sp.setBorder(null);

        add(sp, BorderLayout.CENTER);
    }


    /**
     * Assumes the observable is an ActionRequest. Requests of any other kind leave the notes and
     * text unchanged but still revalidate. The pane is sized to the panel before setText, so the
     * HTML is laid out against the current width.
     */
    public void update(Observable o, Object arg) {
        ActionRequest ar = (ActionRequest) o;
        editorPane.setSize(getSize());
        if (ar.kind == NodeKind.USERNOTES) {
            notes = (Note[]) ar.getData();
            String html = buildHtml(notes);
            editorPane.setText(html);
        }
        validate();
    }


    /**
     * The file is removed when the JVM exits, not when the browser closes. It holds the pane's
     * current text, the HTML last rendered. Any other source, which in practice is the sort box,
     * re-renders the stored notes, but only after notes have been loaded.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == openButton) {
            try {
                File tf = File.createTempFile("mynotes", ".html");
                tf.deleteOnExit();
                PrintWriter pw = new PrintWriter(tf);
                pw.write(editorPane.getText());
                pw.close();
                App.openFile(tf.getCanonicalPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "Unable to open the notes in the browser : " + ex.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
            }
        } else if (notes != null) {
            String html = buildHtml(notes);
            editorPane.setText(html);
            validate();
        }
    }


    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String file = e.getURL() + "";
            if (file.startsWith("file://edit/")) {
                //ask for the note to be edited
                Note nc = findNote(file.substring(12));
                if (nc != null)
                    dispatch(new ViewEvent(ViewEvent.EventType.EDIT, NodeKind.USERNOTE,
                            this, new ActionEvent(this, 0, "open"), null, nc));
            } else if (file.startsWith("file://delete/")) {
                Note nc = findNote(file.substring(14));
                if (nc != null)
                    dispatch(new ViewEvent(ViewEvent.EventType.DELETE, NodeKind.USERNOTE,
                            this, new ActionEvent(this, 0, "delete"), null, nc));
            } else if (file.startsWith("file://qid/")) {
                dispatch(new ViewEvent(ViewEvent.EventType.QP_EDIT_QID,
                        NodeKind.QUESTION, this, new ActionEvent(this, 0, "open"), null, file.substring(11)));
            } else {
                App.openUrl(file);
            }
        }
    }

    /**
     * Sorting happens only while the panel is visible. Otherwise the array keeps its current
     * order, and the running index numbers follow whatever order the array has.
     */
    private String buildHtml(Note notes[]) {
        if (isVisible()) {
            String so = (String) sortBox.getSelectedItem();
            if ("section".equalsIgnoreCase(so))
                Arrays.sort(notes, sectionComparator);
            else if ("question id".equalsIgnoreCase(so))
                Arrays.sort(notes, qidComparator);
            else if ("title".equalsIgnoreCase(so))
                Arrays.sort(notes, titleComparator);
            else if ("date".equalsIgnoreCase(so))
                Arrays.sort(notes, dateComparator);
        }

        // width is always 0 here, so every width below renders as 100%.
        int index = 1;
        int width = 0;
        // styleSheetStart ends inside the open .data rule. The width text completes that rule,
        // styleSheetEnd closes it and starts the body tag, and the second width plus bodyTagEnd
        // finish the body tag.
        StringBuffer sb = new StringBuffer(
                styleSheetStart + " width:'" + (width > 0 ? (width + "px' ") : "100%' ") + styleSheetEnd +
                        " width='" + (width > 0 ? (width + "px' ") : "100%' ") + bodyTagEnd);

        for (Note line : notes) {
            // Each note is a dark outer table whose single cell holds a light inner table.
            // tableStart opens both and the first row, and tableEnd closes them.
            sb.append("<table width='" + (width > 0 ? (width + "px' ") : "100%' ") + " " + tableStart);
            // Notes flagged as HTML have their body inserted as is. Plain notes go through
            // escapeHtmlWithBreaks so their line breaks show. Titles and sections are escaped in
            // both branches.
            if (line.isHtml()) {
                sb.append("<td class='idx'>" + index + "</td>" +
                        "<td align=left nowrap class='title' width='100%'>" + escapeHtml(line.getTitle()) +
                        "</td><td nowrap align='left'><a class='qid' href='file://qid/" + line.getQid() + "'>" + line.getQid() + "</a></td>" +
                        "<td class='section' nowrap align='left'>" + escapeHtml(line.getSection()) + "</td>" +
                        "<td class='dt' nowrap align='right'>" + (line.getLud() == null ? "" : dateFormat.format(line.getLud())) + "</td></tr>" +
                        "<tr bgcolor=\"#FFFFDF\"><td colspan=5><hr></td></tr>" +
                        "<tr bgcolor=\"#FFFFDF\"><td colspan=5 class='data'>" + ("") + line.getValue() +
                        "</td></tr>" +
                        "<tr bgcolor=\"#FFFFDF\"><td colspan=4></td><td class='editanddelete'><a href='file://edit/" + line.getId() + "' class='editanddelete'>Edit</a>" +
                        " &nbsp;&nbsp;<a href='file://delete/" + line.getId() + "' class='editanddelete'>Delete</a></td>");
            } else {
                sb.append("<td class='idx'>" + index + "</td>" +
                        "<td align=left nowrap class='title' width='100%'>" + escapeHtml(line.getTitle()) +
                        "</td><td nowrap align='left'><a class='qid' href='file://qid/" + line.getQid() + "'>" + line.getQid() + "</a></td>" +
                        "<td class='section' nowrap align='left'>" + escapeHtml(line.getSection()) + "</td>" +
                        "<td class='dt' nowrap align='right'>" + (line.getLud() == null ? "" : dateFormat.format(line.getLud())) + "</td></tr>" +
                        "<tr bgcolor=\"#FFFFDF\"><td colspan=5><hr></td></tr>" +
                        "<tr bgcolor=\"#FFFFDF\"><td colspan=5 class='data'>" + ("") + escapeHtmlWithBreaks(line.getValue()) +
                        "</td></tr>" +
                        "<tr bgcolor=\"#FFFFDF\"><td colspan=4></td><td class='editanddelete'><a href='file://edit/" + line.getId() + "' class='editanddelete'>Edit</a>" +
                        " &nbsp;&nbsp;<a href='file://delete/" + line.getId() + "' class='editanddelete'>Delete</a></td>");
            }
            sb.append(tableEnd);
            index++;
        }
        // Closes the body and html elements opened by the header.
        sb.append("</body></html>");
        return sb.toString();
    }


    /**
     * Opens an empty frame, then shows a NoteEditorPanel loaded with a sample note in a dialog.
     * refresh runs only when showDialog returns true.
     */
    public static void showTestWindow(String[] args) {
        JFrame jf = new JFrame();
        jf.setTitle("asdf");
        jf.setSize(400, 400);
        NoteEditorPanel editor = new NoteEditorPanel();
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jf.setVisible(true);
        Note nc = new Note("", "test title", null, null, "test value", false);
        ActionRequest ar = new ActionRequest();
        ar.setData(nc, NodeKind.USERNOTE);
        editor.update(ar, null);
        if (Dialogs.showDialog(jf, editor, null, "<html><body><b>Add/Edit Note</b></body></html>"))
            editor.refresh();

    }


    /**
     * Runs in two passes. The first computes the exact output length and whether anything changes,
     * and the second builds the result. When nothing changes, the same string instance is
     * returned. Control characters below 0x20, apart from tab, LF, FF and CR, are dropped, each
     * costing one character.
     */
    public static String escapeHtml(String st) {
        if (st == null)
            return "";
        int len = st.length();
        int newlen = len;
        char c;
        boolean modified = false;
        for (int i = 0; i < len; i++) {
            c = st.charAt(i);
            if ((c & 0xffff) < 0x20) {
                switch (c) {
                    case '\t':case '\n':case '\f':case '\r':
                        break;
                    default:
                        newlen--;
                        modified = true;
                }
            } else {
                switch (c) {
                    case '<':
                    // Each entity replaces one character. "&lt;" adds 3, "&amp;" and "&#39;" add
                    // 4, and "&quot;" adds 5. For example, "a<b" (length 3) becomes "a&lt;b"
                    // (length 6).
                    case '>': newlen = newlen + 3; modified = true; break;
                    case '&':
                    case '\'': newlen = newlen + 4;	modified = true; break;
                    case '\"': newlen = newlen + 5; modified = true; break;
                }
            }
        }
        if (!modified) return st;  //nothing changes

        StringBuffer out = new StringBuffer(newlen);
        for (int i = 0; i < len; i++) {
            c = st.charAt(i);
            if ((c & 0xffff) < 0x20) {
                switch (c) {
                    case '\t' :case '\n' : case '\f' : case '\r' :
                        out.append(c); break;
                    default :
                }
            }
            else {
                switch (c) {
                    case '<' : out.append("&lt;"); break;
                    case '>' : out.append("&gt;");break;
                    case '&' : out.append("&amp;"); break;
                    case '\"' : out.append("&quot;"); break;
                    case '\'' : out.append("&#39;"); break;
                    default : out.append(c);
                }
            }
        }
        return out.toString();
    }


    /**
     * Same two-pass scheme as escapeHtml, except each LF becomes "<br>". Any text containing a
     * newline is therefore always rebuilt. For example, "x\ny" becomes "x<br>y".
     */
    public static String escapeHtmlWithBreaks(String st) {
        if (st == null)
            return "";
        int len = st.length();
        int newlen = len;
        char c;
        boolean modified = false;
        for (int i = 0; i < len; i++) {
            c = st.charAt(i);
            if ((c & 0xffff) < 0x20) {
                switch (c) {
                    case '\t':case '\f':case '\r':
                        break;
                    case '\n': modified=true; break;
                    default:
                        newlen--;
                        modified = true;
                }
            } else {
                switch (c) {
                    case '<':
                    case '>': newlen += 3; modified = true; break;
                    case '&':
                    case '\'': newlen += 4;	modified = true; break;
                    case '\"': newlen += 5; modified = true; break;
                }
            }
        }
        if (!modified) return st;  //nothing changes

        // Capacity is only an initial size, and StringBuffer grows as needed.
        StringBuffer out = new StringBuffer(newlen);
        for (int i = 0; i < len; i++) {
            c = st.charAt(i);
            if ((c & 0xffff) < 0x20) {
                switch (c) {
                    case '\t' :case '\f' : case '\r' :
                        out.append(c); break;
                    case '\n' : out.append("<br>"); break;
                    default :
                }
            }
            else {
                switch (c) {
                    case '<' : out.append("&lt;"); break;
                    case '>' : out.append("&gt;");break;
                    case '&' : out.append("&amp;"); break;
                    case '\"' : out.append("&quot;"); break;
                    case '\'' : out.append("&#39;"); break;
                    default : out.append(c);
                }
            }
        }
        return out.toString();
    }

    /**
     * Linear search by id over the current array, returning null when no note matches. It is
     * reached only from rendered links, which exist only after notes has been set.
     */
    Note findNote(String id) {
        for (Note line : notes) {
            if (line.getId().equals(id)) return line;
        }
        return null;
    }


    /**
     * Deliberately ends mid-rule inside .data, so buildHtml can append a width property before
     * styleSheetEnd closes the rule.
     */
    static public String styleSheetStart =
            "<html> <head> <style type=\"text/css\"> " +
                    ".section { " +
                    " font-family: Verdana; " +
                    " font-size: 9px; align:left; text-align: left;  color: #006400; " +
                    " font-weight: bold; } " +
                    ".title { " +
                    " font-family: Verdana;  font-size: 9px; align : left; text-align: left;  color: black; " +
                    " font-weight: bold; } " +
                    ".idx { " +
                    " font-family: Verdana;  font-size: 9px;  text-align: left;  color: Gray;  font-weight: bold; }  " +
                    ".dt {  font-family: Verdana;  font-size: 9px;  text-align: right;  color: Maroon;  font-weight: bold; } " +
                    ".qid {  font-family: Verdana;  font-size: 9px;  text-align: left;  color: Blue;  font-weight: bold; }  " +
                    "a.qid {  text-decoration: none; }  " +

                    ".editanddelete { " +
                    "  font-family: Verdana;  font-size: 9px;  text-align: right;  color: Blue; }  " +
                    "a.editanddelete {  text-decoration: none;  text-align: right; } " +

                    ".data {  font-family: Verdana;  font-size: 9px;  text-align: left;  color: black;";

    /**
     * Closes the .data rule and the head, then leaves the body tag open so buildHtml can add
     * attributes.
     */
    static String styleSheetEnd =
            "  } " +
                    ".heading {  border: thin dotted Black; } </style> </head> <body ";
    static String bodyTagEnd = " bgcolor=\"#FFFFFF\"" + ">";

    /**
     * Starts with attributes only, because buildHtml writes the opening "<table width=..." itself.
     * It then opens the one-cell outer row, the inner table and its first row.
     */
    static String tableStart = "border=\"0\" cellspacing=\"0\" cellpadding=\"1\" bgcolor=\"#000066\"> " +
            "<tr  bgcolor=\"#000066\"> <td bgcolor=\"#000066\"> " +
            "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\" bgcolor=\"#FFFFDF\"> " +
            "<tr bgcolor=\"#FFFFDF\">";
    /**
     * Closes the first inner row, both tables and the outer row, then adds a break to space the
     * notes apart.
     */
    static String tableEnd = "</tr></table></td></tr></table><br>";


}
