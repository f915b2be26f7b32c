package app.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import app.bank.DesignComponent;

public class InputPanel extends JPanel {
	HashSet targets;
	HashSet movables;
	HashSet textFields;

	HashMap components = new HashMap();
	
	public InputPanel(Collection comps) {
		// Zero rows with two columns lets the grid grow, pairing each label with its field.
		setLayout( new GridLayout(0,2,5,5));
		
		targets = new HashSet(5);
		movables = new HashSet(5);
		textFields = new HashSet(5) ;
		if (comps!= null) {
			Iterator ii = comps.iterator();
			while (ii.hasNext()) {
				DesignComponent dc = (DesignComponent)ii.next();
				// Each element must be a DesignComponent with a non-null type. Types other than
				// these three are ignored.
				if ( dc.getType().equals ( "TARGET") ) 	targets.add(dc);
				else if ( dc.getType().equals ( "MOVABLE") ) movables.add(dc);
				else if ( dc.getType().equals ( "TEXTFIELD") ) textFields.add(dc);				
			}	
		}
		buildFields();
	}
	
	/**
	 * This method build the components (fields) to input a design item
	 */
	private void buildFields() {
		// HashSet order is undefined, so the row order of targets can differ from the input order.
		Iterator ii = targets.iterator();
		
		while (ii.hasNext()) {
			/* There two are produced for each target:
			 *  A label
			 *  a combo of existing movables
			 */
			DesignComponent target = (DesignComponent)ii.next();
			add( new JLabel( target.getName() ));
			JComboBox combo = createMovableCombo();
			add( combo );
			// Fields are keyed by name. A second component with the same name replaces the map
			// entry, although both rows are still shown.
			components.put( target.getName(), combo );

		}
		
		ii = textFields.iterator();		
		while (ii.hasNext()) {
			/* There two are produced for each text field component:
			 *  A label
			 *  a text field
			 */
			DesignComponent textFieldComp = (DesignComponent)ii.next();
			add( new JLabel( textFieldComp.getName() ));
			JComponent tf = new JTextField();
			// "-X-" must match the split in getValues and the join in setValues.
			tf.setToolTipText("You may enter multiple correct options by separating them with -X-");
			add( tf );
			components.put( textFieldComp.getName(), tf );

		}
		
	}
	
	private JComboBox createMovableCombo() {
		JComboBox combo = new JComboBox(); 
		combo.setRenderer(new ChoiceRenderer());
		Iterator ii = movables.iterator();
		while (ii.hasNext()) {
			DesignComponent c = (DesignComponent)ii.next();
			combo.addItem(c);
		}
		return combo;
	}
	
	/**
	 * Return the values of all fields.
	 * The retuned HashMap maps:
	 *  targetName -> String (combo) or String[] (text field).
	 */
	public HashMap getValues() {
		HashMap vals = new HashMap();
		Iterator keys = components.keySet().iterator();
		while (keys.hasNext()) {
			String target = (String)keys.next();
			JComponent field = (JComponent) components.get(target);
			
			if ( field instanceof JComboBox ) {
				DesignComponent comp = (DesignComponent) ((JComboBox) field).getSelectedItem();
				// With no selection the target is left out of the result.
				if ( comp != null ) vals.put(target , comp.getName());
			}
			else if ( field instanceof JTextField) {
				// For example "a-X-b" gives ["a","b"]. Empty text gives a single empty string, not
				// an empty array.
				String[] possibleCorrectOptions = ((JTextField) field).getText().split("-X-");
				vals.put(target,possibleCorrectOptions);
			}
		}
		return vals;
	}
	
	/**
	 * Sets the values of the fields.
	 * This field contains:
	 *  targetName -> String (combo) or String[] (text field)
	 */
	public void setValues(HashMap vals) {
		Iterator targets = vals.keySet().iterator();
		while (targets.hasNext()) {
			String target = (String)targets.next();
			Object item = vals.get(target);
			if (item instanceof String) {
				String movableName = (String) item;				
				// A String value is expected only for a key that maps to a combo.
				JComboBox combo = (JComboBox)components.get(target);
				// skip values without a matching combo
				if(combo==null)
					continue;
				int itemCount = combo.getItemCount();
				for (int i=0;i<itemCount;i++) {
					// The first item with a matching name is selected. If none matches, the
					// current selection stays.
					if ( ((DesignComponent)combo.getItemAt(i)).getName().equals(movableName) ) {
						((JComboBox)components.get(target)).setSelectedIndex(i);
						break;
					}
				}
			} else if (item instanceof String[]) {
				String[] optionsVec = (String[]) item;
				// An empty array leaves the field blank.
				String correctOptionText="";
				
				if(optionsVec.length>0)
				{
					correctOptionText=optionsVec[0];
					
					for(int i=1;i<optionsVec.length;i++)
					{
						// Joining ["a","b"] gives "a-X-b", the inverse of getValues.
						correctOptionText+="-X-"+optionsVec[i];
					}
				}
				JTextField field = (JTextField)components.get(target);
				// skip values without a matching text field
				if(field==null)
					continue;
				field.setText(correctOptionText);
			}
		}
	}
	

	class ChoiceRenderer extends JLabel implements ListCellRenderer {
		private Font uhOhFont;
		public ChoiceRenderer() {setOpaque(true);}

		/*
		 * Shows the component's name, with its value and
		 * reusability as tooltip.
		 */
		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			DesignComponent comp = (DesignComponent) value;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			// A null value keeps the text from the previous render, because this one label is
			// reused for every cell.
			if ( comp != null) {
				setText( comp.getName());
				setToolTipText(" " + comp.getValue() + " : " + ( comp.isReusable() ?  "Reusable" : "Non Reusable" ));
				
			}
			return this;
		}		

	}

}
