/*
 * A JTree with keyboard bindings that expand or collapse the whole subtree under the selected
 * node. Every constructor runs the matching JTree constructor and then installActions.
 * installActions registers two named actions in the action map and binds several keystrokes to
 * them. Each action walks the subtree from the selection path and expands or collapses every node
 * it reaches. A static extra height is added to any fixed row height.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ExpandableTree extends JTree {

	/**
	 * These keys are also the actions' names, and the input map stores the names, which is how a
	 * keystroke finds its action.
	 */
	private final static String EXPAND_ACTION = "expandAll";

	private final static String COLLAPSE_ACTION = "collapseAll";

	/**
	 * Static, so it is shared by every ExpandableTree, and a change shows the next time the row
	 * height is read.
	 */
	public static int extraRowHeight = 0;

	@Override
	public int getRowHeight() {
		// For example, a fixed height of 16 with extraRowHeight 4 reports 20; a height of 0 is
		// returned unchanged.
		int h = super.getRowHeight();
		return h > 0 ? h + extraRowHeight : h; // 0: each row as high as its renderer (Metal), which the larger font already makes higher
	}

	/**
	 * Alt+Right on the main keys or the keypad, asterisk with or without Shift, and keypad
	 * multiply all expand. Alt+Left on the main keys or the keypad, minus, and keypad subtract all
	 * collapse. getInputMap() returns the WHEN_FOCUSED map, so these keys work only while the tree
	 * has focus.
	 */
	protected void installActions() {

		// Add the actions to expand nodes
		Action expandAllAction = new AbstractAction(EXPAND_ACTION) {

			public void actionPerformed(ActionEvent e) {
				ExpandableTree source = (ExpandableTree) e.getSource();
				// The tree is taken from the event source. With no selection the path is null, and
				// setAllExpanded then does nothing.
				setAllExpanded(source, source.getSelectionPath(), true);
			}

		};

		getActionMap().put(expandAllAction.getValue(Action.NAME), expandAllAction);

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, InputEvent.ALT_MASK),
				expandAllAction.getValue(Action.NAME));
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK),
				expandAllAction.getValue(Action.NAME));

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ASTERISK, 0),
				expandAllAction.getValue(Action.NAME));
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ASTERISK, InputEvent.SHIFT_MASK),
				expandAllAction.getValue(Action.NAME));

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0),
				expandAllAction.getValue(Action.NAME));

		// Add the action to collapse nodes
		Action collapseAllAction = new AbstractAction(COLLAPSE_ACTION) {

			public void actionPerformed(ActionEvent e) {
				ExpandableTree source = (ExpandableTree) e.getSource();
				setAllExpanded(source, source.getSelectionPath(), false);
			}

		};

		getActionMap().put(collapseAllAction.getValue(Action.NAME), collapseAllAction);

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, InputEvent.ALT_MASK),
				collapseAllAction.getValue(Action.NAME));
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK),
				collapseAllAction.getValue(Action.NAME));

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0),
				collapseAllAction.getValue(Action.NAME));

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0),
				collapseAllAction.getValue(Action.NAME));

	}

	/**
	 * This method will expand or collapse all the nodes (recursively) that appear beneath
	 * the specified path, including the path itself.
	 */
	private void setAllExpanded(JTree tree, TreePath parent, boolean expand) {

		// Do nothing if the tree or the path is null
		if ((tree != null) && (parent != null)) {

			// Traverse the child nodes
			TreeNode node = (TreeNode) parent.getLastPathComponent();
			// Assumes the model's nodes implement TreeNode, or the cast above throws
			// ClassCastException. Children are handled before the node, so a collapse works
			// bottom-up and leaves no descendant marked expanded to reappear when the node is
			// opened again.
			if (!node.isLeaf()) {
				for (Enumeration e = node.children(); e.hasMoreElements();) {
					TreeNode n = (TreeNode) e.nextElement();
					TreePath path = parent.pathByAddingChild(n);
					setAllExpanded(tree, path, expand);
				}
			}

			if (expand)
				tree.expandPath(parent);
			else
				tree.collapsePath(parent);
		}

	}

	/**
	 * Any new constructor must also call installActions after super, or that tree will lack the
	 * expand and collapse keys.
	 */
	public ExpandableTree() {
		super();
		installActions();
	}

	public ExpandableTree(Object[] value) {
		super(value);
		installActions();
	}

	public ExpandableTree(Vector value) {
		super(value);
		installActions();
	}

	public ExpandableTree(Hashtable value) {
		super(value);
		installActions();
	}

	public ExpandableTree(TreeNode root) {
		super(root);
		installActions();
	}

	public ExpandableTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		installActions();
	}

	public ExpandableTree(TreeModel newModel) {
		super(newModel);
		installActions();
	}

}
