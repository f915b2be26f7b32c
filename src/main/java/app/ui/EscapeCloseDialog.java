/*
 * A JDialog subclass whose root pane carries an Escape-key binding that hides the dialog, while
 * each constructor only passes owner, title and modality on to JDialog.
 */
package app.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Any JDialog which does a setVisible(false) when the user
 * hits <i>escape</i> key.
 */
public class EscapeCloseDialog extends JDialog {


    public EscapeCloseDialog() {
        // The cast picks the Frame overload, since a bare null would match both the Frame and the
        // Dialog constructors.
        this((Frame)null, false);
    }


    public EscapeCloseDialog(Frame owner) {
        this(owner, false);
    }


    public EscapeCloseDialog(Frame owner, boolean modal) {
        this(owner, null, modal);
    }


    public EscapeCloseDialog(Frame owner, String title) {
        this(owner, title, false);
    }


    public EscapeCloseDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }


    public EscapeCloseDialog(Dialog owner) {
        this(owner, false);
    }


    public EscapeCloseDialog(Dialog owner, boolean modal) {
        this(owner, null, modal);
    }


    public EscapeCloseDialog(Dialog owner, String title) {
        this(owner, title, false);
    }


    public EscapeCloseDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * JDialog builds its root pane through this method while it is being constructed, so every
     * constructor gets the Escape binding without any further call.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Only hides the dialog; it is not disposed and can be shown again.
                EscapeCloseDialog.this.setVisible(false);
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever component inside the dialog holds the
        // focus.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

}
