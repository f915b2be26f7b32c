/*
 * Two-column picker: items start in the left list, the Select and Remove buttons move highlighted
 * entries between the two list models, and Up and Down reorder the right list. The two models are
 * the only state the buttons change. getSelectedItems reads the right model in its current order,
 * so callers show the panel, for example in a modal dialog, and read the result once it closes.
 */
package app.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class ListSelectorPanel extends JPanel implements ActionListener {
	
	JList 	availableList;
	JList	selectedList;
	JButton selectButton;
	JButton removeButton;
	JButton upButton;
	JButton downButton;
	
	JLabel  availableLabel;
	JLabel  selectedLabel;
	
	/**
	 * Copy of the last collection given to setItems.
	 */
	ArrayList items;
	
	DefaultListModel availableModel;
	DefaultListModel selectedModel;

	/**
	 * Layout runs before setItems, so the lists are already in place when the models fill.
	 */
	public ListSelectorPanel(Collection items) {
		this.items = new ArrayList(items);
		
		availableModel = new DefaultListModel();
		selectedModel = new DefaultListModel();
				
		availableList = UiFactory.createList();
		availableList.setModel(availableModel);
		
		selectedList = UiFactory.createList();
		selectedList.setModel(selectedModel);
		
		removeButton = UiFactory.createLinkButton("Remove");
		selectButton = UiFactory.createLinkButton("Select");
		upButton = UiFactory.createLinkButton("Up");
		downButton = UiFactory.createLinkButton("Down");
		
		availableLabel = UiFactory.createLabel("Available Items");
		selectedLabel = UiFactory.createLabel("Selected Items");
		
		removeButton.addActionListener(this);
		selectButton.addActionListener(this);
		upButton.addActionListener(this);
		downButton.addActionListener(this);
		
		layoutComponents();
		
		setItems(items);
	}
	
	/**
	 * Resets both sides: every item goes back to the left list in collection order, and the right
	 * list is emptied.
	 */
	public void setItems(Collection newItems) {
		this.items = new ArrayList(newItems);
		availableModel.removeAllElements();
		selectedModel.removeAllElements();
		for(Object i : this.items) {
			availableModel.addElement(i);
		}
	}
	
	/**
	 * Moves each named string that is present on the left to the end of the right list. Names that
	 * are absent are skipped. removeElement takes only the first equal entry, so a duplicate name
	 * moves one copy per occurrence in the array.
	 */
	public void selectItems(String[] itemsToSelect) {
		for(String s : itemsToSelect) {
			if (availableModel.removeElement(s)) selectedModel.addElement(s);
		}
	}
	
	/**
	 * Left column: label, list and Select button. Right column: label, list, and Remove, Up and
	 * Down side by side in grid columns 0 to 2 under a list that spans those three columns.
	 */
	private void layoutComponents() {
		setLayout(new GridLayout(0,2));
		JPanel panel1 = new JPanel();
		JPanel panel2 = new JPanel();
		add(panel1);
		add(panel2);
		
		panel1.setLayout(new GridBagLayout());
		panel2.setLayout(new GridBagLayout());
		
		GridBagConstraints g0 = UiFactory.gridConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NONE);
		panel1.add(availableLabel, g0);
				g0 = UiFactory.gridConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NONE);
		panel2.add(selectedLabel, g0);
		
		g0 = UiFactory.gridConstraintsCopy(0,1,3,1,1.0,1.0,GridBagConstraints.BOTH);
		panel1.add(UiFactory.createScrollPane(availableList), g0);
		
		g0 = UiFactory.gridConstraintsCopy(0,1,3,1,1.0,1.0,GridBagConstraints.BOTH);
		panel2.add(UiFactory.createScrollPane(selectedList), g0);
		
		g0 = UiFactory.gridConstraintsCopy(0,2,1,1,0.0,0.0,GridBagConstraints.NONE);
		panel1.add(selectButton, g0);
				
		g0 = UiFactory.gridConstraintsCopy(0,2,1,1,0.0,0.0,GridBagConstraints.NONE);
		g0.insets = new Insets(1,1,1,1);
		panel2.add(removeButton, g0);
		
		g0 = UiFactory.gridConstraintsCopy(1,2,1,1,0.0,0.0,GridBagConstraints.NONE);
		g0.insets = new Insets(1,1,1,1);
		panel2.add(upButton, g0);
		g0 = UiFactory.gridConstraintsCopy(2,2,1,1,0.0,0.0,GridBagConstraints.NONE);
		g0.insets = new Insets(1,1,1,1);
		panel2.add(downButton, g0);
	}
	
	/**
	 * Snapshot taken from the model's array: a fixed-size list that later moves do not change.
	 */
	public List getSelectedItems() {
		return Arrays.asList(selectedModel.toArray());
	}
	
	/**
	 * Dispatches on the action command, which for a JButton defaults to its text, so renaming a
	 * button label breaks its branch.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Select")) {
			// All picked values are removed first and then appended, so moved items land at the
			// end of the other list in selection order, not at their former positions.
			Object[] items = availableList.getSelectedValues();
			for(Object o : items) {
				availableModel.removeElement(o);
			}
			for(Object o : items) {
				selectedModel.addElement(o);
			}
		}else if (command.equals("Remove")) {
			Object[] items = selectedList.getSelectedValues();
			for(Object o : items) {
				selectedModel.removeElement(o);
			}
			for(Object o : items) {
				availableModel.addElement(o);
			}
		}else if (command.equalsIgnoreCase("Up")){
			int selection = selectedList.getSelectedIndex();
			// Top row or no selection: nothing to move. Example: index 2 is removed, reinserted at
			// 1, then reselected and scrolled into view.
			if (selection==0 || selection==-1) return;
			Object o = selectedModel.getElementAt(selection);
			selectedModel.removeElementAt(selection);
			selectedModel.insertElementAt(o,selection-1);
			selectedList.setSelectedValue(o,true);
		}else if (command.equalsIgnoreCase("Down")){
			int selection = selectedList.getSelectedIndex();
			// Last row or no selection: nothing to move.
			if (selection==selectedModel.getSize()-1 || selection==-1) return;
			Object o = selectedModel.getElementAt(selection);
			selectedModel.removeElementAt(selection);
			selectedModel.insertElementAt(o,selection+1);
			selectedList.setSelectedValue(o,true);
		}
	}
	
	/**
	 * Demo with five strings; prints the right-hand list after the modal dialog returns.
	 */
	public static void main(String[] args) throws Exception{
		ArrayList l = new ArrayList();
		l.add("aaa");
		l.add("bbbb");
		l.add("vvvv");
		l.add("ccc");
		l.add("nnn");

		ListSelectorPanel p = new ListSelectorPanel(l);
		
		JFrame f = new JFrame();
		f.setTitle("asdf asdf");
		f.setSize(400,400);
		f.setVisible(true);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		DialogHelper.showTitledDialog(f,p,"Selector",null,f);

		System.out.println(p.getSelectedItems());
	}
}
