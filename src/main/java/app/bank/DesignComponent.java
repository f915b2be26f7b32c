/*
 * Holds the serializable description of one drag-and-drop element: its name, display value, type
 * string, size, position, flags and optional image bytes. The two static factories turn it into a
 * Swing component, with the type string choosing the kind. LABEL gives a StaticLabel in the
 * designer and a plain JLabel otherwise. TEXTFIELD gives a JTextField, TARGET a yellow
 * TargetLabel, and MOVABLE a blue MovableLabel. Identity in equals and hashCode rests on the name
 * alone, and that name is copied onto every component built. The static showToolTip flag is read
 * when a TargetLabel is constructed, so it must be set before targets are created.
 */
package app.bank;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DesignComponent extends SerializableBase
  {
  /**
   * Property to show the tooltips or not
   */
  public static boolean showToolTip = false;
  private String name;
  private String value;
  private String type;
  private int width;
  private int height;
  private int locationx;
  private int locationy;
  private boolean movable;
  private boolean targetable;
  private boolean reusable;
  /**
   * Raw image bytes passed to ImageIcon. They are used only when value is the "<<img>>" marker and
   * the type is LABEL or MOVABLE.
   */
  private byte[] data;
  /**
   * The type field is matched against these constants with equals. Any other type string, or null,
   * makes both factories return null.
   */
  public static final String TARGET = "TARGET";
  public static final String TEXTFIELD = "TEXTFIELD";
  public static final String MOVABLE = "MOVABLE";
  public static final String LABEL = "LABEL";
  /**
   * Per-instance flag that defaults to true. While it is set, toString shows the help text instead
   * of the bare name.
   */
  public boolean helpMode = true;

  /**
   * Normal no-arg constructor
   */
  public DesignComponent()
    {
    }

  /**
   * Full arg constructor
   */
  public DesignComponent(String name, String value, String type, int width,
      int height, int locationx, int locationy, boolean movable,
      boolean targetable, boolean reusable)
    {
    this.name = name;
    this.value = value;
    this.type = type;
    this.width = width;
    this.height = height;
    this.locationx = locationx;
    this.locationy = locationy;
    this.movable = movable;
    this.targetable = targetable;
    this.reusable = reusable;
    }

  public int getHeight()
    {
    return height;
    }

  public int getLocationx()
    {
    return locationx;
    }

  public int getLocationy()
    {
    return locationy;
    }

  public boolean isMovable()
    {
    return movable;
    }

  public String getName()
    {
    return name;
    }

  public boolean isReusable()
    {
    return reusable;
    }

  public boolean isTargetable()
    {
    return targetable;
    }

  public String getType()
    {
    return type;
    }

  public String getValue()
    {
    return value;
    }

  public int getWidth()
    {
    return width;
    }

  public void setHeight(int i)
    {
    height = i;
    }

  public void setLocationx(int i)
    {
    locationx = i;
    }

  public void setLocationy(int i)
    {
    locationy = i;
    }

  public void setMovable(boolean b)
    {
    movable = b;
    }

  public void setName(String string)
    {
    name = string;
    }

  public void setReusable(boolean b)
    {
    reusable = b;
    }

  public void setTargetable(boolean b)
    {
    targetable = b;
    }

  public void setType(String string)
    {
    type = string;
    }

  public void setValue(String string)
    {
    value = string;
    }

  public void setWidth(int i)
    {
    width = i;
    }

  /**
   * Helper method to create a designer JComponent based on the given
   * DesignComponent
   * 
   * @return The JComponent constructed
   */
  public static JComponent createComponentForDesigner(DesignComponent dc)
    {
    // Stays null when the type matches none of the constants, so callers must handle a null
    // result.
    JComponent cpt = null;
    if (LABEL.equals(dc.type))
      //- Label
      {
      // The "<<img>>" marker asks for an image from data instead of text. If building the icon
      // throws, the fallback label shows the marker text itself.
      if (dc.value != null && dc.value.equals("<<img>>"))
        {
        try
          {
          ImageIcon icon = new ImageIcon(dc.data);
          cpt = new StaticLabel(icon);
          }
        catch (Exception e)
          {
          cpt = new StaticLabel(dc.value);
          }
        }
      else
        {
        cpt = new StaticLabel(dc.value);
        }
      }
    else
      if (TEXTFIELD.equals(dc.getType()))
        //- JTextField
        {
        // Width is passed as the field's column count, not pixels. Height and location are not
        // applied to the component here.
        cpt = new JTextField(dc.getWidth());
        ((JTextField) cpt).setText(dc.getValue());
        }
      else
        if (TARGET.equals(dc.getType()))
          //- TargetLabel
          {
          // Width and height become the columns and rows of blank text that give the target its
          // size.
          cpt = new TargetLabel(dc.getName(), dc.getWidth(), dc.getHeight());
          }
        else
          if (MOVABLE.equals(dc.getType()))
            {
            if (dc.value != null && dc.value.equals("<<img>>"))
              {
              try
                {
                ImageIcon icon = new ImageIcon(dc.data);
                cpt = new MovableLabel(icon);
                }
              catch (Exception e)
                {
                cpt = new MovableLabel(dc.value);
                }
              }
            else
              {
              cpt = new MovableLabel(dc.getValue());
              }
            }
    // Copies the same name that equals and hashCode use onto the Swing component, so the component
    // carries that key.
    if (cpt != null)
      {
      cpt.setName(dc.name);
      }
    return cpt;
    }

  /**
   * Helper method to create a JComponent based on the given DesignComponent
   * 
   * @return The JComponent constructed
   */
  public static JComponent createComponent(DesignComponent dc)
    {
    // Differs from createComponentForDesigner only in the LABEL branch. That branch builds a plain
    // JLabel, which has no listener that requests focus on a mouse press.
    JComponent cpt = null;
    if (LABEL.equals(dc.type))
      //- Label
      {
      if (dc.value != null && dc.value.equals("<<img>>"))
        {
        try
          {
          ImageIcon icon = new ImageIcon(dc.data);
          cpt = new JLabel(icon);
          }
        catch (Exception e)
          {
          cpt = new JLabel(dc.value);
          }
        }
      else
        {
        cpt = new JLabel(dc.value);
        }
      }
    else
      if (TEXTFIELD.equals(dc.getType()))
        //- JTextField
        {
        cpt = new JTextField(dc.getWidth());
        ((JTextField) cpt).setText(dc.getValue());
        }
      else
        if (TARGET.equals(dc.getType()))
          //- TargetLabel
          {
          cpt = new TargetLabel(dc.getName(), dc.getWidth(), dc.getHeight());
          }
        else
          if (MOVABLE.equals(dc.getType()))
            {
            if (dc.value != null && dc.value.equals("<<img>>"))
              {
              try
                {
                ImageIcon icon = new ImageIcon(dc.data);
                cpt = new MovableLabel(icon);
                }
              catch (Exception e)
                {
                cpt = new MovableLabel(dc.value);
                }
              }
            else
              {
              cpt = new MovableLabel(dc.getValue());
              }
            }
    if (cpt != null)
      {
      cpt.setName(dc.name);
      }
    return cpt;
    }

  /**
   * Compares names only, so components with different values or positions are still equal. The
   * argument's name must be non-null; a null name on this side just yields false.
   */
  public boolean equals(Object obj)
    {
    if (obj instanceof DesignComponent)
      {
      if (((DesignComponent) obj).getName().equals(name))
        {
        return true;
        }
      }
    return false;
    }

  /**
   * Uses only the name, which keeps it consistent with equals. The name must be set before the
   * object is put into a hash-based set or map.
   */
  public int hashCode()
    {
    return name.hashCode();
    }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString()
    {
    return helpMode ? toHelpString() : name;
    }

  /**
   * For example, value "Paris" with reusable true gives "Paris : Reusable". A null value prints as
   * "null".
   */
  public String toHelpString()
    {
    return value + (reusable ? " : Reusable" : "");
    }

  /**
   * Getter of property data
   * 
   * @return Returns the data.
   */
  public byte[] getData()
    {
    return data;
    }

  /**
   * @param data The data to set.
   */
  public void setData(byte[] data)
    {
    this.data = data;
    }

  /**
   * This is the JLabel subclass that user can drag and drop to other targets
   * (TargetLabel)
   */
  public static class MovableLabel extends JLabel implements MouseListener
    {
    public MovableLabel(String key)
      {
      super(key);
      // Enabling key events and listening to the mouse are paired with the focus request in
      // mousePressed, so the label can be targeted for keyboard input.
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      addMouseListener(this);
      setToolTipText("Please drag this and drop it to one of the yellow targets.");
      this.setForeground(Color.BLUE);
      }

    public MovableLabel(Icon icon)
      {
      super(icon);
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      addMouseListener(this);
      setToolTipText("Please drag this and drop it to one of the yellow targets.");
      this.setForeground(Color.BLUE);
      }

    public void mouseClicked(MouseEvent e)
      {
      }

    /**
     * Pressing the mouse is the only event handled; it asks for focus within the window. The other
     * listener methods do nothing.
     */
    public void mousePressed(MouseEvent e)
      {
      this.requestFocusInWindow();
      }

    public void mouseDragged(MouseEvent e)
      {
      }

    public void mouseMoved(MouseEvent e)
      {
      }

    public void mouseEntered(MouseEvent e)
      {
      }

    public void mouseExited(MouseEvent e)
      {
      }

    public void mouseReleased(MouseEvent e)
      {
      }
    }

  /**
   * Represents a label that takes the focus when the mouse is pressed on it
   */
  public static class StaticLabel extends JLabel implements MouseListener
    {
    public StaticLabel(String key)
      {
      // Same focus-on-press setup as MovableLabel, but without the tooltip or the blue text.
      super(key);
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      addMouseListener(this);
      }

    public StaticLabel(Icon icon)
      {
      super(icon);
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      addMouseListener(this);
      }

    public void mouseClicked(MouseEvent e)
      {
      }

    public void mousePressed(MouseEvent e)
      {
      this.requestFocusInWindow();
      }

    public void mouseDragged(MouseEvent e)
      {
      }

    public void mouseMoved(MouseEvent e)
      {
      }

    public void mouseEntered(MouseEvent e)
      {
      }

    public void mouseExited(MouseEvent e)
      {
      }

    public void mouseReleased(MouseEvent e)
      {
      }
    }

  /**
   * This is the JLabel class marking a drop target. It is opaque and yellow in
   * color, so we know where the user can drop the input, and is sized by the
   * given number of columns and rows.
   */
  public static class TargetLabel extends JLabel implements MouseListener
    {
    public TargetLabel(String name, int columns, int rows)
      {
      // No text is given to super here; the sizing text is built below and set with setText.
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      addMouseListener(this);
      setOpaque(true);
      setBackground(Color.YELLOW);
      // The HTML text sizes the label. For columns 3 and rows 2 the result is
      // "<html>&nbsp;&nbsp;&nbsp;<br>&nbsp;</html>". For columns 0 and rows 1 it is
      // "<html></html>".
      StringBuffer text = new StringBuffer("<html>");
      for (int i = 0; i < columns; i++)
        {
        text.append("&nbsp;");
        }
      // Rows run to rows minus one because the first row is the column line above. Each further
      // row adds a single space, since the first line already fixes the width. Rows of 0 or 1 give
      // a single line.
      for (int j = 0; j < (rows - 1); j++)
        {
        text.append("<br>&nbsp;");
        }
      text.append("</html>");
      setText(text.toString());
      setBorder(javax.swing.BorderFactory.createLineBorder(Color.BLACK));
      // The target's name appears as a tooltip only when showToolTip was true at construction
      // time.
      if (showToolTip)
        this.setToolTipText(name);
      }

      public void mouseClicked(MouseEvent e)
        {
        }

      public void mousePressed(MouseEvent e)
        {
        this.requestFocusInWindow();
        }

      public void mouseDragged(MouseEvent e)
        {
        }

      public void mouseMoved(MouseEvent e)
        {
        }

      public void mouseEntered(MouseEvent e)
        {
        }

      public void mouseExited(MouseEvent e)
        {
        }

      public void mouseReleased(MouseEvent e)
        {
        }
    }

  }
