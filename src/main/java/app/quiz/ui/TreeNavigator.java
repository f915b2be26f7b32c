/*
 * Provides shared input handling for tree-based panels. Menu commands, double clicks, the Enter
 * key and popup triggers on the subclass's JTree become ViewEvents sent through dispatch.
 * Subclasses supply the tree, its popup menu, which nodes may be activated and how a path expands.
 * Navigable is implemented by moving the tree selection to the adjacent row, but only while that
 * row holds a node of the same type.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.ui.BasePanel;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.UiFactory;
import app.ui.ViewEvent;
import study.storage.StudyDataStore;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** Utility class for any control that is based on TestTreeNode & JTree */
public abstract class TreeNavigator extends BasePanel implements ActionListener, Navigable, KeyListener, MouseListener
{

	TreeItemRenderer state = new TreeItemRenderer();
	BankManager bank;
	StudyDataStore userData;
	Session editListener;

	/**
	 * Installs UiFactory's default forward and backward focus traversal keys on this panel.
	 */
	public TreeNavigator(BankManager bank, StudyDataStore userData)
	{
		this.bank = bank;
		this.userData = userData;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, UiFactory.defaultForwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, UiFactory.defaultBackwardKeys);
	}

	public void setViewData(Session s) { setHandler(s); }

	/**
	 * Acts only on the selected node; with no selection nothing happens. The lowercased command is
	 * matched in order, so earlier tests win: "Add to progress report" becomes
	 * ADD_TO_PROGRESSREPORT before the "add" test is reached, "Take test" becomes NEW by its
	 * prefix, and "expand" expands locally without sending an event. Unmatched commands send
	 * nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		TreePath tp = getTree().getSelectionPath();
		String command = ae.getActionCommand().toLowerCase();
		if (tp != null)
		{

			TestTreeNode node = (TestTreeNode) tp.getLastPathComponent();

			ViewEvent event = null;
			if (command.equals("open"))
			{
				event = new ViewEvent(ViewEvent.EventType.OPEN, node.type, this, ae, null, node.getUserObject());
			}
			else if (command.contains("add to progress"))
			{
				event = new ViewEvent(ViewEvent.EventType.ADD_TO_PROGRESSREPORT, node.type, this, ae, null,
						node.getUserObject());
			}
			else if (command.contains("recompute"))
			{
				event = new ViewEvent(ViewEvent.EventType.RECOMPUTEPR, node.type, this, ae, null, node.getUserObject());
			}
			else if (command.contains("delete") || command.contains("remove"))
			{
				event = new ViewEvent(ViewEvent.EventType.DELETE, node.type, this, ae, null, node.getUserObject());
			}
			else if (command.contains("create") || command.contains("new") || command.startsWith("take") || command.equals("add"))
			{
				event = new ViewEvent(ViewEvent.EventType.NEW, node.type, this, ae, null, node.getUserObject());
			}
			else if (command.contains("work folder"))
			{
				event = new ViewEvent(ViewEvent.EventType.CHANGE_WORK_FOLDER, node.type, this, ae, null, node.getUserObject());
			}
			else if (command.contains("expand"))
			{
				expandPath(tp);
			}
			if (event != null)
			{
				dispatch(event);
			}
		} // *end if
	} //actionPerformed

	public abstract void expandPath(TreePath tp);

	/**
	 * Uses the tree's current selection, not a clicked location, to choose the node sent with the
	 * EDIT event.
	 */
	private void startEdit()
	{
		TreePath tp = getTree().getSelectionPath();
		if (tp == null) return;
		TestTreeNode node = (TestTreeNode) tp.getLastPathComponent();

		ViewEvent event = new ViewEvent(ViewEvent.EventType.EDIT, node.type, this, null, null, node.getUserObject());
		dispatch(event);

	}

	public void handleDoubleClick(MouseEvent me)
	{
		int x = me.getX();
		int y = me.getY();
		handleActivate(getTree().getPathForLocation(x, y));
	}

	/**
	 * Ignores null paths and nodes the subclass reports as not editable. TESTCRITERIA nodes send a
	 * NEW event; all others go through startEdit, which reads the selection rather than this path.
	 */
	private void handleActivate(TreePath path)
	{
		if (path != null)
		{
			TestTreeNode node = (TestTreeNode) path.getLastPathComponent();
			if (!isEditable(node))
				return;
			else {
				if (node.type == NodeKind.TESTCRITERIA)
				{
					ViewEvent event = new ViewEvent(ViewEvent.EventType.NEW, node.type, this, null, null, node
							.getUserObject());
					dispatch(event);
				}
				else {
					startEdit();
				}
			}
		}
	} // *end of method

	/**
	 * Selects the node under the pointer before asking for its menu, so commands later handled in
	 * actionPerformed act on that node; clicks on empty space do nothing.
	 */
	public void showPopup(MouseEvent me)
	{
		int x = me.getX();
		int y = me.getY();
		
		TreePath tp = getTree().getPathForLocation(x, y);
		if (tp != null)
		{
			getTree().setSelectionPath(tp);
			TestTreeNode node = (TestTreeNode) tp.getLastPathComponent();
			JPopupMenu popup = getPopupMenu(node);
			if (popup != null) popup.show(getTree(), x, y);
		}
	}

	public abstract JTree getTree();

	public abstract JPopupMenu getPopupMenu(TestTreeNode node);

	public abstract boolean isEditable(TestTreeNode node);

	@Override
	public void keyPressed(KeyEvent e)
	{

	}

	@Override
	public void keyReleased(KeyEvent e)
	{

	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		// Enter activates the selected node the same way a double click activates the clicked one.
		if (e.getKeyChar() == (char) KeyEvent.VK_ENTER)
		{
			TreePath tp = getTree().getSelectionPath();
			handleActivate(tp);
		}
	}

	/**
	 * Popup triggers are checked on both press and release because platforms differ on which of
	 * the two reports isPopupTrigger.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showPopup(e);
		}

	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			showPopup(e);
		}

	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Only exactly two clicks count; a third click in the same sequence does not activate
		// again.
		if (e.getClickCount() == 2)
		{
			handleDoubleClick(e);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{

	}

	@Override
	public void mouseExited(MouseEvent e)
	{

	}

	/**
	 * Looks only at the first selected row. Example: with row 4 selected, returns true only if row
	 * 3 holds a node of the same type; returns false on row 0 or with no selection.
	 */
	@Override
	public boolean hasPrevious()
	{
		int rows[] = getTree().getSelectionRows();
		if (rows == null || rows.length == 0) return false;
		int n = rows[0];

		if (n == 0) return false;
		TestTreeNode selected = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode adjacent = (TestTreeNode) getTree().getPathForRow(n - 1).getLastPathComponent();
		return selected.type == adjacent.type;
	}

	@Override
	public boolean hasNext()
	{
		int rows[] = getTree().getSelectionRows();
		if (rows == null || rows.length == 0) return false;
		int n = rows[0];

		// The last visible row has no successor.
		if (n == this.getTree().getRowCount() - 1) return false;
		TestTreeNode selected = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode adjacent = (TestTreeNode) getTree().getPathForRow(n + 1).getLastPathComponent();
		return selected.type == adjacent.type;
	}

	@Override
	public Object get(int index)
	{
		return null;
	}

	@Override
	public Object getCurrentObject()
	{
		return null;
	}

	@Override
	public int getCurrentIndex()
	{
		return 0;
	}

	/**
	 * Applies the same tests as hasNext, then moves the selection one row down and returns the new
	 * node's user object; null means nothing moved.
	 */
	@Override
	public Object getNext()
	{
		int rows[] = getTree().getSelectionRows();
		if (rows == null || rows.length == 0) return null;
		int n = rows[0];
		if (n == this.getTree().getRowCount() - 1) return null;
		TestTreeNode selected = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode adjacent = (TestTreeNode) getTree().getPathForRow(n + 1).getLastPathComponent();
		if (selected.type == adjacent.type)
		{
			getTree().setSelectionRow(n + 1);
			return adjacent.getUserObject();
		}
		else return null;
	}

	/**
	 * Mirror of getNext moving up one row. Row 0, an empty selection or a type change returns null
	 * and leaves the selection as it is.
	 */
	@Override
	public Object getPrevious()
	{
		int rows[] = getTree().getSelectionRows();
		if (rows == null || rows.length == 0) return null;
		int n = rows[0];
		if (n == 0) return null;
		TestTreeNode selected = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode adjacent = (TestTreeNode) getTree().getPathForRow(n - 1).getLastPathComponent();
		if (selected.type == adjacent.type)
		{
			getTree().setSelectionRow(n - 1);
			return adjacent.getUserObject();
		}
		else return null;
	}

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public int getIndex(Object o)
	{
		return 0;
	}

}
