/*
 * Adapts one field of a bean class to the property sheet's Property interface by finding its type
 * and accessor methods through reflection. setName finds the field on the class or a superclass,
 * then looks up the matching getter or is-getter and the setter on the bean class. readFromObject
 * and writeToObject then move the cached value between a bean instance and this object. Reflection
 * failures are printed rather than thrown, which leaves type, readMethod or writeMethod null. A
 * single listener is held at a time, and adding one replaces the previous one.
 */
package app.security;

import com.l2fprod.common.propertysheet.Property;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectiveProperty implements Property {
  private Class beanType;
  private PropertyChangeListener listener;
  private String category;
  private String displayName;
  private String name;
  private String shortDescription;
  private Class type;
  private boolean editable = true;
  private Method readMethod;
  private Method writeMethod;

  /**
   * Cache filled by readFromObject and pushed to a bean by writeToObject; getValue and setValue
   * act on this same field.
   */
  public Object value;

  /**
   * beanType must be assigned before setName, because setName searches that class for the field
   * and its accessors.
   */
  public ReflectiveProperty(Class $beanType, String $name, String $category, String $displayName, String $shortDescription) {
    beanType = $beanType;
    setName($name);
    category = $category;
    displayName = $displayName;
    shortDescription = $shortDescription;
  }

  public ReflectiveProperty(Class $beanType, String $name, String $category, String $displayName, String $shortDescription, boolean $editable) {
    beanType = $beanType;
    setName($name);
    category = $category;
    displayName = $displayName;
    shortDescription = $shortDescription;
    editable = $editable;
  }


  public void addPropertyChangeListener(PropertyChangeListener $listener) {
    setListener($listener);
  }

  /**
   * Clears the listener only when the given one is the one currently held, compared by identity.
   */
  public void removePropertyChangeListener(PropertyChangeListener $listener) {
    if (getListener() == $listener) {
      setListener(null);
    }
  }

  /**
   * If setName could not resolve the setter, writeMethod is null and the resulting exception is
   * only printed, so the bean is left unchanged.
   */
  public void writeToObject(Object $object) {
    try {
      writeMethod.invoke($object, value);
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public void readFromObject(Object $object) {
    try {
      value = readMethod.invoke($object);
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public void setName(String $name) {
    name = $name;
    try {
      Field field = null;
      // Walks up from beanType until the field turns up; once the top of the hierarchy is passed
      // without a match, NoSuchFieldException is rethrown and caught below, leaving type and both
      // accessors unset.
      for (Class owner = beanType; field == null; owner = owner.getSuperclass()) {
        try { field = owner.getDeclaredField($name); } catch (NoSuchFieldException x) { if (owner.getSuperclass() == null) throw x; }
      }
      type = field.getType();
      // Matches only the primitive boolean, whose getName is "boolean"; a java.lang.Boolean field
      // takes the get branch. For a field named "enabled" this looks up isEnabled() and
      // setEnabled(boolean), both public methods of beanType.
      if (type.getName().equalsIgnoreCase("boolean")) {
        readMethod = beanType.getMethod("is" + $name.substring(0,1).toUpperCase() + $name.substring(1));
        writeMethod = beanType.getMethod("set" + $name.substring(0, 1).toUpperCase() + $name.substring(1), type);
      } else {
        readMethod = beanType.getMethod("get" + $name.substring(0,1).toUpperCase() + $name.substring(1));
        writeMethod = beanType.getMethod("set" + $name.substring(0, 1).toUpperCase() + $name.substring(1), type);
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public PropertyChangeListener getListener() {
    return listener;
  }

  public void setListener(PropertyChangeListener listener) {
    this.listener = listener;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getName() {
    return name;
  }

  public String getShortDescription() {
    return shortDescription;
  }

  public void setShortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
  }

  public Class getType() {
    return type;
  }

  /**
   * type always comes from the field resolved in setName, so any explicit change is refused by
   * throwing.
   */
  public void setType(Class type) {
    throw new RuntimeException("This is a wrapper. Can't set type explicitly");
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public Property getParentProperty() {
    return null;
  }

  public Property[] getSubProperties() {
    return null;
  }

  /**
   * Shallow copy: the clone shares the Method objects, listener and value reference, and any
   * failure yields null.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (Exception x) {
      return null;
    }
  }

}
