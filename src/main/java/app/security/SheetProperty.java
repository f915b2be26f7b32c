package app.security;

import com.l2fprod.common.propertysheet.Property;

import java.beans.PropertyChangeListener;
import java.util.Map;

public class SheetProperty implements Property {
    private String name;
    private String category;
    private String displayName;
    private String shortDescription;
    private Class  type;
    private boolean editable = true;
    public Object value;
    private PropertyChangeListener listener;

    @Override
    public Property getParentProperty() {
        return null;
    }

    @Override
    public Property[] getSubProperties() {
        return null;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ex) {

        }
        return null;
    }

    public SheetProperty(String name, String category, String displayName, String shortDescription) {
        setName(name);
        this.category = category;
        this.displayName = displayName;
        this.shortDescription = shortDescription;
    }

    public SheetProperty(String name, String category, String displayName, String shortDescription, boolean editable) {
        setName(name);
        this.category = category;
        this.displayName = displayName;
        this.shortDescription = shortDescription;
        this.editable = editable;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        setListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (getListener() == listener) {
            setListener(null);
        }
    }

    @Override
    public void writeToObject(Object object) {
        try {
            Map map = (Map) object;
            map.put(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void readFromObject(Object object) {
        try {
            Map map = (Map) object;
            this.value = map.get(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyChangeListener getListener() {
        return listener;
    }

    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    @Override
    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }



}
