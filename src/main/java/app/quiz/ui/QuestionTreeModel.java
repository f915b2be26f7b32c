package app.quiz.ui;

import app.bank.BankManager;
import app.ui.NodeKind;
import study.storage.StudyDataStore;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class QuestionTreeModel implements TreeModel
{
    java.util.List treeListeners = new java.util.ArrayList();
    TestTreeNode root = new TestTreeNode("", NodeKind.ALL,true);
    TestTreeNode unknownNode = new TestTreeNode("Unknown",NodeKind.ALL,false);
    BankManager bank;
    StudyDataStore options;
    public QuestionTreeModel(BankManager bank , StudyDataStore options)
    {
        this.bank    = bank;
        this.options = options;
    }
    public void addTreeModelListener(TreeModelListener treemodellistener)
    {
        treeListeners.add(treemodellistener);
    }

    public Object getChild(Object obj, int i)
    {
        return ((TestTreeNode)obj).getChildAt(i);
    }

    public int getChildCount(Object obj)
    {
        return ((TestTreeNode)obj).getChildCount();
    }

    public int getIndexOfChild(Object obj, Object obj1)
    {
        return ((TestTreeNode)obj).getIndex((TestTreeNode)obj1);
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object obj)
    {
        return ((TestTreeNode)obj).isLeaf();
    }

    public void removeTreeModelListener(TreeModelListener treemodellistener)
    {
        treeListeners.remove(treemodellistener);
    }

    public void valueForPathChanged(TreePath treepath, Object obj)
    {
    }
}
