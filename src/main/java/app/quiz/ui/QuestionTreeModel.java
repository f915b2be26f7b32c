/*
 * Adapts a tree of TestTreeNode objects to Swing's TreeModel. Every query casts its argument to
 * TestTreeNode and asks the node, so passing any other node type throws ClassCastException. The
 * root is a node with an empty label, and the bank and study data come in through the constructor.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.ui.NodeKind;
import study.storage.StudyDataStore;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class QuestionTreeModel implements TreeModel
{
    /**
     * Listeners added and removed by the two listener methods; removal matches listeners with
     * equals.
     */
    java.util.List treeListeners = new java.util.ArrayList();
    TestTreeNode root = new TestTreeNode("", NodeKind.ALL,true);
    TestTreeNode unknownNode = new TestTreeNode("Unknown",NodeKind.ALL,false);
    BankManager bank;
    StudyDataStore userData;
    public QuestionTreeModel(BankManager bank , StudyDataStore userData)
    {
        this.bank    = bank;
        this.userData = userData;
    }
    public void addTreeModelListener(TreeModelListener treemodellistener)
    {
        treeListeners.add(treemodellistener);
    }

    public Object getChild(Object parent, int index)
    {
        return ((TestTreeNode)parent).getChildAt(index);
    }

    public int getChildCount(Object parent)
    {
        return ((TestTreeNode)parent).getChildCount();
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        return ((TestTreeNode)parent).getIndex((TestTreeNode)child);
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        return ((TestTreeNode)node).isLeaf();
    }

    public void removeTreeModelListener(TreeModelListener treemodellistener)
    {
        treeListeners.remove(treemodellistener);
    }

    /**
     * Edits made through a tree editor are not stored, so the model stays as it was.
     */
    public void valueForPathChanged(TreePath treepath, Object obj)
    {
    }
}
