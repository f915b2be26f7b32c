/*
 * Base menu bar that routes menu actions: items stored as values in itemMap go to the active
 * DocumentFrame, and all other items, such as recent-file entries, go to the fallback listener. It
 * tracks the active frame through internal-frame events and enables the mapped items only while a
 * frame is active. The recent-files menu is capped at maxRecentFiles entries.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public abstract class MainMenuBar extends JMenuBar implements ActionListener, InternalFrameListener {

    protected HashMap itemMap = new HashMap();
    protected JMenu fileMenu = new JMenu("File");
    protected JMenu toolsMenu = new JMenu("Tools");
    protected JMenu helpMenu = new JMenu("Help");
    protected JMenu recentMenu = new JMenu("Recent Files");
    protected ActionDispatcher fallbackListener;
    protected DocumentFrame activeFrame;

    public static int maxRecentFiles = 15;

    /**
     * Without an explicit command, the item's action command falls back to its label.
     */
    public JMenuItem createItem(String label, int mnemonic, KeyStroke accelerator) {
        JMenuItem menuItem = new JMenuItem(label, mnemonic);
        if (accelerator != null) {
            menuItem.setAccelerator(accelerator);
        }
        menuItem.addActionListener(this);
        return menuItem;
    }

    public JMenuItem createCommandItem(String label, String command, int mnemonic, KeyStroke accelerator) {
        JMenuItem menuItem = new JMenuItem(label, mnemonic);
        menuItem.setActionCommand(command);
        if (accelerator != null) {
            menuItem.setAccelerator(accelerator);
        }
        menuItem.addActionListener(this);
        return menuItem;
    }

    public void actionPerformed(ActionEvent ae) {
        /* dispatch it to the active document frame */
        Object source = ae.getSource();
        // The membership test is a linear search over the map's values; the keys are not
        // consulted.
        if (itemMap.values().contains(source)) {
            // With no active frame, actions from mapped items are dropped.
            if (activeFrame != null) {
                activeFrame.actionPerformed(ae);
            }
        } else {
            // Requires setFallbackListener to have been called before any unmapped item fires.
            fallbackListener.actionPerformed(ae);
        }
    }

    public void setFallbackListener(ActionDispatcher fallbackListener) {
        this.fallbackListener = fallbackListener;
    }

    public void internalFrameActivated(InternalFrameEvent e) {
        // The cast assumes this listener is registered only on DocumentFrame instances.
        activeFrame = (DocumentFrame)e.getSource();
        setMenusEnabled(true);
    }

    public void internalFrameClosed(InternalFrameEvent e) {
        // no-op
    }

    public void internalFrameClosing(InternalFrameEvent e) {
        DocumentFrame closingFrame = (DocumentFrame)e.getSource();
        // Closing a frame that is not the active one leaves the menus as they are.
        if (activeFrame == closingFrame) {
            activeFrame = null;
            setMenusEnabled(false);
        }
    }

    public void internalFrameDeactivated(InternalFrameEvent e) {
        // no-op
    }

    public void internalFrameDeiconified(InternalFrameEvent e) {
        // no-op
    }

    public void internalFrameIconified(InternalFrameEvent e) {
        // no-op
    }

    public void internalFrameOpened(InternalFrameEvent e) {
        // no-op
    }

    protected void setMenusEnabled(boolean b) {
        Collection coll = itemMap.values();
        for (Iterator i = coll.iterator(); i.hasNext();) {
            ((JMenuItem)i.next()).setEnabled(b);
        }
    }

    public void addRecentFile(String path, boolean alwaysAddAsSeparate) {
        // Once the menu holds maxRecentFiles items, the bottom item at index maxRecentFiles - 1 is
        // removed and its listener detached before the new one is added, so with the default the
        // count stays at 15.
        if (recentMenu.getItemCount() == maxRecentFiles) {
            JMenuItem last = recentMenu.getItem(maxRecentFiles - 1);
            recentMenu.remove(last);
            last.removeActionListener(this);
        }
        if (alwaysAddAsSeparate) {
            // Inserted at the top. The command 'rf:' plus the path reaches the fallback listener,
            // since these items are not in itemMap, and VK_UNDEFINED gives no mnemonic.
            recentMenu.add(createCommandItem(path, "rf:" + path, KeyEvent.VK_UNDEFINED, null), 0);
        } else {
            recentMenu.add(createCommandItem(path, "rf:" + path, KeyEvent.VK_UNDEFINED, null));
        }
    }
}
