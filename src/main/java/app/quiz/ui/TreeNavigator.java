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
	BankManager testModel;
	StudyDataStore attemptData;
	Session editListener;

	public TreeNavigator(BankManager pubfab, StudyDataStore dfz)
	{
		this.testModel = pubfab;
		this.attemptData = dfz;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, UiFactory.defaultForwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, UiFactory.defaultBackwardKeys);
	}

	public void setViewData(Session s) { setHandler(s); }

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		TreePath tp = getTree().getSelectionPath();
		String auc = ae.getActionCommand().toLowerCase();
		if (tp != null)
		{

			TestTreeNode ddm = (TestTreeNode) tp.getLastPathComponent();

			ViewEvent chg = null;
			if (auc.equals("open"))
			{
				chg = new ViewEvent(ViewEvent.EventType.OPEN, ddm.type, this, ae, null, ddm.getUserObject());
			}
			else if (auc.contains("add to progress"))
			{
				chg = new ViewEvent(ViewEvent.EventType.ADD_TO_PROGRESSREPORT, ddm.type, this, ae, null,
						ddm.getUserObject());
			}
			else if (auc.contains("recompute"))
			{
				chg = new ViewEvent(ViewEvent.EventType.RECOMPUTEPR, ddm.type, this, ae, null, ddm.getUserObject());
			}
			else if (auc.contains("delete") || auc.contains("remove"))
			{
				chg = new ViewEvent(ViewEvent.EventType.DELETE, ddm.type, this, ae, null, ddm.getUserObject());
			}
			else if (auc.contains("create") || auc.contains("new") || auc.startsWith("take") || auc.equals("add"))
			{
				chg = new ViewEvent(ViewEvent.EventType.NEW, ddm.type, this, ae, null, ddm.getUserObject());
			}
			else if (auc.contains("work folder"))
			{
				chg = new ViewEvent(ViewEvent.EventType.CHANGE_WORK_FOLDER, ddm.type, this, ae, null, ddm.getUserObject());
			}
			else if (auc.contains("expand"))
			{
				expandPath(tp);
			}
			if (chg != null)
			{
				dispatch(chg);
			}
		} // *end if
	} //actionPerformed

	public abstract void expandPath(TreePath tp);

	private void startEdit()
	{
		TreePath tp = getTree().getSelectionPath();
		if (tp == null) return;
		TestTreeNode ddm = (TestTreeNode) tp.getLastPathComponent();

		ViewEvent chg = new ViewEvent(ViewEvent.EventType.EDIT, ddm.type, this, null, null, ddm.getUserObject());
		dispatch(chg);

	}

	public void handleDoubleClick(MouseEvent me)
	{
		int x = me.getX();
		int y = me.getY();
		handleActivate(getTree().getPathForLocation(x, y));
	}

	private void handleActivate(TreePath frst)
	{
		if (frst != null)
		{
			TestTreeNode dmnt = (TestTreeNode) frst.getLastPathComponent();
			if (!isEditable(dmnt))
				return;
			else {
				if (dmnt.type == NodeKind.TESTCRITERIA)
				{
					ViewEvent chg = new ViewEvent(ViewEvent.EventType.NEW, dmnt.type, this, null, null, dmnt
							.getUserObject());
					dispatch(chg);
				}
				else {
					startEdit();
				}
			}
		}
	} // *end of method

	public void showPopup(MouseEvent me)
	{
		int x = me.getX();
		int y = me.getY();
		
		TreePath tp = getTree().getPathForLocation(x, y);
		if (tp != null)
		{
			getTree().setSelectionPath(tp);
			TestTreeNode ddm = (TestTreeNode) tp.getLastPathComponent();
			JPopupMenu popup = getPopupMenu(ddm);
			if (popup != null) popup.show(getTree(), x, y);
		}
	}

	public abstract JTree getTree();

	public abstract JPopupMenu getPopupMenu(TestTreeNode ddm);

	public abstract boolean isEditable(TestTreeNode dmnt);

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
		if (e.getKeyChar() == (char) KeyEvent.VK_ENTER)
		{
			TreePath tp = getTree().getSelectionPath();
			handleActivate(tp);
		}
	}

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

	@Override
	public boolean hasPrevious()
	{
		int aa[] = getTree().getSelectionRows();
		if (aa == null || aa.length == 0) return false;
		int n = aa[0];

		if (n == 0) return false;
		TestTreeNode tx = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode ty = (TestTreeNode) getTree().getPathForRow(n - 1).getLastPathComponent();
		return tx.type == ty.type;
	}

	@Override
	public boolean hasNext()
	{
		int aa[] = getTree().getSelectionRows();
		if (aa == null || aa.length == 0) return false;
		int n = aa[0];

		if (n == this.getTree().getRowCount() - 1) return false;
		TestTreeNode tx = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode ty = (TestTreeNode) getTree().getPathForRow(n + 1).getLastPathComponent();
		return tx.type == ty.type;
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

	@Override
	public Object getNext()
	{
		int aa[] = getTree().getSelectionRows();
		if (aa == null || aa.length == 0) return null;
		int n = aa[0];
		if (n == this.getTree().getRowCount() - 1) return null;
		TestTreeNode tx = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode ty = (TestTreeNode) getTree().getPathForRow(n + 1).getLastPathComponent();
		if (tx.type == ty.type)
		{
			getTree().setSelectionRow(n + 1);
			return ty.getUserObject();
		}
		else return null;
	}

	@Override
	public Object getPrevious()
	{
		int aa[] = getTree().getSelectionRows();
		if (aa == null || aa.length == 0) return null;
		int n = aa[0];
		if (n == 0) return null;
		TestTreeNode tx = (TestTreeNode) getTree().getPathForRow(n).getLastPathComponent();
		TestTreeNode ty = (TestTreeNode) getTree().getPathForRow(n - 1).getLastPathComponent();
		if (tx.type == ty.type)
		{
			getTree().setSelectionRow(n - 1);
			return ty.getUserObject();
		}
		else return null;
	}

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public int getIndex(Object quizName)
	{
		return 0;
	}

}
