package app.bank;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This is the container to contain any number of DesignComponent object
 */
public class DragDropView extends SerializableBase
  {
  private byte[] imagedata;
  private int width;
  private int height;
  private String title = "Default Title for DnD View";
  /**
   * Holds DesignComponents. Because equality is by name, add() leaves an existing component with
   * the same name in place rather than replacing it.
   */
  private HashSet components = new HashSet();
  private HashMap associations = new HashMap();
  private boolean optionsDependent = false;

  /**
   * Getter of property imagedata
   * 
   * @return Returns the imagedata.
   */
  public byte[] getImagedata()
    {
    return imagedata;
    }

  /**
   * Getter of property components
   * 
   * @return Returns the components.
   */
  public Collection getComponents()
    {
    // Returns the live set, so changes made through it change this view.
    return components;
    }

  /**
   * Getter of property height
   * 
   * @return Returns the height.
   */
  public int getHeight()
    {
    return height;
    }

  /**
   * Getter of property width
   * 
   * @return Returns the width.
   */
  public int getWidth()
    {
    return width;
    }

  /**
   * Setter of property imagedata
   * 
   * @param data The imagedata to set.
   */
  public void setImagedata(byte[] data)
    {
    this.imagedata = data;
    }

  /**
   * Setter of property components
   * 
   * @param components The components to set.
   */
  public void setComponents(Collection components)
    {
    // The argument is copied into a new set, and entries with the same name collapse to one.
    this.components = new HashSet(components);
    }

  /**
   * Setter of property height
   * 
   * @param height The height to set.
   */
  public void setHeight(int height)
    {
    this.height = height;
    }

  /**
   * @param width The width to set.
   */
  public void setWidth(int width)
    {
    this.width = width;
    }

  /**
   * Adds a compnent to the container
   * 
   * @param dc the DesignComponent to add
   */
  public void addComponent(DesignComponent dc)
    {
    components.add(dc);
    }

  /**
   * Removes a compnent from the container
   * 
   * @param dc the DesignComponent to remove
   */
  public void removeComponent(DesignComponent dc)
    {
    components.remove(dc);
    }

  /**
   * A compagnion method to remove by name
   * 
   * @param name the name of the component to remove
   */
  public void removeComponent(String name)
    {
    // Removal goes through the iterator so that the set can change while it is walked. Every
    // component with the given name is removed.
    Iterator i = components.iterator();
    while (i.hasNext())
      {
      Object obj = i.next();
      if (((DesignComponent) obj).getName().equals(name))
        i.remove();
      }
    }

  /**
   * Getter of property title
   * 
   * @return Returns the title.
   */
  public String getTitle()
    {
    return title;
    }

  /**
   * Setter of property title
   * 
   * @param title The title to set.
   */
  public void setTitle(String title)
    {
    this.title = title;
    }

  /**
   * Getter of property associations
   * 
   * @return Returns the associations.
   */
  public HashMap getAssociations()
    {
    return associations;
    }

  /**
   * Getter of property optionsDependent
   * 
   * @return Returns the optionsDependent.
   */
  public boolean isOptionsDependent()
    {
    return optionsDependent;
    }

  /**
   * @param associations The associations to set.
   */
  public void setAssociations(HashMap associations)
    {
    // The map itself is stored, not copied.
    this.associations = associations;
    }

  /**
   * @param associations The associations to set.
   */
  public void setAssociations(HashMap associations, boolean optionsDependent)
    {
    this.associations = associations;
    this.optionsDependent = optionsDependent;
    }

  /**
   * @param optionsDependent The optionsDependent to set.
   */
  public void setOptionsDependent(boolean optionsDependent)
    {
    this.optionsDependent = optionsDependent;
    }

  /**
   * Returns a HashMap with answer indexes (positions of the answer in the array
   * of answers) as keys, and Map of the actual answers completing associations
   * as value.
   * 
   * @return HashMap
   */
  public HashMap getDependentAnswers()
    {
    HashMap dependentAnswers = new HashMap(4);
    // Each value is either a String or a String[]. Any other type fails the cast below.
    Object keys[] = associations.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
      {
      Object answer = associations.get(keys[i]);
      String ansarray[];
      if (answer instanceof String)
        {
        ansarray = new String[1];
        ansarray[0] = answer + "";
        }
      else
        {
        ansarray = (String[]) answer;
        }
      //do the dependent answers
      for (int j = 0; j < ansarray.length; j++)
        {
        HashMap answers = (HashMap) dependentAnswers.get(j);
        if (answers == null)
          {
          answers = new HashMap(5);
          dependentAnswers.put(j, answers);
          }
        answers.put(keys[i], ansarray[j]);
        }
      }
    return dependentAnswers;
    }

  }
