/*
 * Renders JTree rows with the default label styling, then sets the icon, tooltip, enabled state
 * and disabled icon from the row's TestTreeNode.
 */
package app.quiz.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeItemRenderer extends DefaultTreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
				hasFocus);
		// Every node value must be a TestTreeNode, or this cast throws.
		TestTreeNode ttn = (TestTreeNode) value;
		this.setIcon(ttn.loadIcon());
		this.setToolTipText(ttn.getDescription());
		this.setEnabled(ttn.isEnabled());
		this.setDisabledIcon(ttn.getDisabledIcon());
		return this;
	}
}
