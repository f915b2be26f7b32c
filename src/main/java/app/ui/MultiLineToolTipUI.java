/*
 * Tooltip look that lays out the tip text in a JTextArea and paints that area into the tooltip
 * through a CellRendererPane. getPreferredSize builds the text area and sizes it from the
 * SizedToolTip's column count or fixed width. paint then draws whichever text area was built last,
 * so sizing must run before painting.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Tooltip UI that renders the tip text as a multi-line text area.
 *
 */
class MultiLineToolTipUI extends BasicToolTipUI {
    /**
     * createUI hands this one instance to every tooltip.
     */
    static private MultiLineToolTipUI sharedInstance = new MultiLineToolTipUI();
    private static JTextArea textArea;
    protected CellRendererPane rendererPane;

    public static ComponentUI createUI(JComponent c) {
        return sharedInstance;
    }

    public MultiLineToolTipUI() {
        super();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        rendererPane = new CellRendererPane();
        c.add(rendererPane);
    }


    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        c.remove(rendererPane);
        rendererPane = null;
    }

    public void paint(Graphics g, JComponent c) {
        Dimension size = c.getSize();
        textArea.setBackground(Color.GRAY);
        textArea.setForeground(Color.WHITE);
        textArea.setBorder(BorderFactory.createLineBorder(Color.GRAY, 3));
        rendererPane.setBackground(Color.BLACK);
        rendererPane.setForeground(Color.BLACK);
        // The renderer pane paints the text area over the whole tooltip without leaving it in the
        // component tree.
        rendererPane.paintComponent(g, textArea, c, 0, 0, size.width, size.height, true);
    }


    public Dimension getPreferredSize(JComponent c) {
        String tipText = ((JToolTip)c).getTipText();
        // A null tip yields a size of zero.
        if (tipText == null) {
            return new Dimension(0, 0);
        } else {
            // Rebuilt on each call and shared with paint through the static field.
            textArea = new JTextArea(tipText);

            rendererPane.removeAll();
            rendererPane.add(textArea);
            textArea.setWrapStyleWord(true);
            // Both casts require the tooltip to be a SizedToolTip.
            int width = ((SizedToolTip)c).getFixedWidth();
            int columns = ((SizedToolTip)c).getColumnCount();

            if (columns > 0) {
                textArea.setColumns(columns);
                // Zeroing the size and then applying the preferred size lets the wrapped area take
                // its column-based width before the final measurement below.
                textArea.setSize(0, 0);
                textArea.setLineWrap(true);
                textArea.setSize(textArea.getPreferredSize());

            } else if (width > 0) {
                // A fixed width replaces the preferred width, and the height grows by one pixel.
                textArea.setLineWrap(true);
                Dimension d = textArea.getPreferredSize();
                d.width = width;
                d.height++;
                textArea.setSize(d);
            } else {
                // With neither setting, lines break only at newlines in the tip.
                textArea.setLineWrap(false);
            }
            Dimension dim = textArea.getPreferredSize();
            // Six pixels on each axis leave room for the 3-pixel border that paint adds on every
            // side.
            dim.height += 6;
            dim.width += 6;
            return dim;
        }
    }

    /**
     * Minimum and maximum both equal the preferred size, which pins the tooltip to that size.
     */
    public Dimension getMinimumSize(JComponent c) {
        return getPreferredSize(c);
    }

    public Dimension getMaximumSize(JComponent c) {
        return getPreferredSize(c);
    }
}
