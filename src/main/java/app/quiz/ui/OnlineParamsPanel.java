/*
 * Shows the parameters an online test expects as an editable property sheet built from the test's
 * encoded parameter string. The constructor first parses that string into sheet properties and a
 * map of default values, then loads the map into the sheet; refresh commits any open edit and
 * writes the sheet back into the same map, which getValues exposes.
 */
package app.quiz.ui;

import app.bank.TestSpec;
import app.security.SheetProperty;
import app.ui.BasePanel;
import app.ui.UiFactory;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import javax.swing.JLabel;

public class OnlineParamsPanel extends BasePanel {
    
    SheetProperty[] paramProperties;
    PropertySheetPanel propertySheet = null;
    TestSpec params;
    private Map values = new HashMap(5);    
    public OnlineParamsPanel(TestSpec params){
        this.params = params;
        // Must run before the sheet is built, since it fills paramProperties and values; a null or
        // empty string yields no properties.
        initParameters();
        // create the property editor:
        propertySheet = new PropertySheetPanel();
        propertySheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
        propertySheet.setProperties(paramProperties);
        propertySheet.setDescriptionVisible(true);
        propertySheet.setPreferredSize(new Dimension(300, 300));
        PropertyChangeListener listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Property p = (Property) evt.getSource();
            }
        };
        propertySheet.addPropertySheetChangeListener(listener);

        setLayout(new GridBagLayout());
        JLabel desc = UiFactory.createLabel("<html>The server expects the following parameters.<br>You may change the defaults for parameters marked with a *.</html>");
        GridBagConstraints c = UiFactory.gridConstraintsCopy(0, 0, 2, 1, 1d, 0d, GridBagConstraints.HORIZONTAL);
        add(desc, c);

        c = UiFactory.gridConstraintsCopy(0, 1, 2, 1, 1d, 1d, GridBagConstraints.BOTH);
        add(propertySheet, c);

        propertySheet.readFromObject(values);
    }
    
    public void initParameters() {
        String params  = this.params.getOnlineparams();
        if (params == null || params.length() == 0) {
            paramProperties = new SheetProperty[0];
            return;
        }
        
        // each parameter: name|label|description|type|default value|editable
        String[] tokens = params.split(";");
        paramProperties = new SheetProperty[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String[] props = tokens[i].split("\\|");
            boolean isEditable = "true".equalsIgnoreCase(props[5]);
            paramProperties[i] = new SheetProperty(props[0], "Parameters", props[1] + (isEditable?" *":""), props[2], isEditable);
            if (props[3].equalsIgnoreCase("int")){
                values.put(props[0], new Integer(props[4]));
                paramProperties[i].setType(Integer.class);
            }
            else{
                values.put(props[0], props[4]);
                paramProperties[i].setType(String.class);
            }                
        }
    }
    
    @Override
    public void update(Observable o, Object arg) {
    }
    
    @Override
    public void refresh(){
        // Commits a cell still being edited so its value is included in the write.
        propertySheet.getTable().commitEditing();
        propertySheet.writeToObject(values);
    }

    public Map getValues() {
        return values;
    }

    /**
     * Replaces the map without reloading the sheet; the next refresh writes into the new map.
     */
    public void setValues(Map values) {
        this.values = values;
    }
}
