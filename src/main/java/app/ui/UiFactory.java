/*
 * Central factory and look-and-feel setup for the Swing UI. Static helpers create preconfigured
 * components, load images and icons from class path resources and build grid-bag constraints.
 * Loading the class runs its static initializers in text order. The first computes arrow-key focus
 * traversal sets from a throwaway panel, and the second installs Verdana fonts into the UI
 * defaults, so components created after first use pick up those fonts. Several members are shared
 * state: the link colour, the hyperlink listener attached by both editor-pane create methods, the
 * traversal key sets and the font scale read by scale.
 */
package app.ui;

import com.l2fprod.common.swing.JLinkButton;

import app.security.App;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableModel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeModel;

public class UiFactory {
    public static Color linkColor = new Color(0,102,200);
    public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    private static Insets defaultInsets = new Insets(2,5,2,5);

    static SimpleAttributeSet textStyle = new SimpleAttributeSet();
    public static LinkOpener linkListener = new LinkOpener();

    //Set the traversal keys
    static JPanel p = new JPanel(); //only to get default traversal keys
    public static Set forwardKeys;
    public static Set backwardKeys;
    public static Set defaultForwardKeys = p.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
    public static Set defaultBackwardKeys;
    static{
        // Right arrow joins forward traversal and left arrow joins backward traversal. The copies
        // are needed because getFocusTraversalKeys returns unmodifiable sets, and they leave the
        // default sets untouched.
        KeyStroke rightKey = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0);
        forwardKeys = new HashSet(defaultForwardKeys);
        forwardKeys.add(rightKey);
        
        defaultBackwardKeys = p.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
        KeyStroke leftKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0);
        backwardKeys = new HashSet(defaultBackwardKeys);
        backwardKeys.add(leftKey);
    }
    
    static{
        // Runs at class load, after the traversal block: bold and plain fonts at 10 points plus
        // the shared offset, and a tree font two points larger.
        installFonts(new FontUIResource("Verdana",Font.BOLD,10+FontScaler.fontSizeOffset), new FontUIResource("Verdana",Font.PLAIN,10+FontScaler.fontSizeOffset), new FontUIResource("Verdana", Font.PLAIN,12+FontScaler.fontSizeOffset));
    }

    /**
     * Given a component, binds the scroll keys in its window to the scroll actions,
     * like in a typical scroll pane.
     */
    public static void installScrollKeys(JComponent c){
        // The keys fire whenever any component in c's window has focus, but only if c's action map
        // resolves these action names.
        InputMap im =  c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "positiveUnitIncrement");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "negativeUnitIncrement");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "positiveBlockIncrement");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "negativeBlockIncrement");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "maxScroll");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "minScroll");
    }

    /**
     * Loads an image from a class path resource.
     */
    public static Image loadImage(String name){
        // Reads as many bytes as available() reports, looping because read may return fewer than
        // asked. Reaching end of stream early throws, and the method then returns null, as it does
        // for a missing resource. createImage returns at once while the image loads in the
        // background.
        Image img = null;
        try (InputStream is = UiFactory.class.getResourceAsStream(name)) {
            int s = is.available();
            byte[] b = new byte[s];
            for (int i=0; i<b.length;){
                int ret = is.read(b, i, b.length-i);
                if (ret < 0) throw new Exception();
                i+=ret;
            }
            img = Toolkit.getDefaultToolkit().createImage(b);
        }catch(Exception ex){
            //if we get an exception, just return null
        }
        return img;
    }
    
    public static Image loadImageSync(String name){
        // Unlike loadImage, this waits: prepareImage starts loading, and the loop polls every 100
        // ms until the status has ALLBITS, ERROR or ABORT set. The image is returned even when
        // loading ended in error; only exceptions, such as a missing resource, give null.
        try (InputStream is = UiFactory.class.getResourceAsStream(name)) {
            int s = is.available();
            byte[] b = new byte[s];
            is.readNBytes(b, 0, b.length);
            Image img = Toolkit.getDefaultToolkit().createImage(b);
            Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
        	while((Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0){
        		try{
        			Thread.sleep(100);
        		}catch(Exception ex){}
        	}
    		return img;
            
        }catch(Exception ex){
            //if we get an exception, just return null
        	return null;
        }
    }

    public static ImageIcon loadIcon(String name){
        // ImageIcon loads the bytes before returning, so the icon's size is known at once.
        // Failures print a stack trace and return null, which callers such as PrintLabel pass
        // straight to setIcon.
        try (InputStream is = UiFactory.class.getResourceAsStream(name)) {
            int s = is.available();
            byte[] b = new byte[s];
            is.readNBytes(b, 0, b.length);
            return new ImageIcon(b);
        }catch(Exception ex){
            //if we get an exception, just return null
        	ex.printStackTrace();
            return null;
        }
    }
    
    public static ImageIcon loadIconDefault(String name){
    	return loadIconChecked(name, 0);
    }
    
    public static ImageIcon loadIconChecked(String name, int expected){
    	// Names ending in ico, in any letter case, are refused with an exception; all others go to
    	// loadIcon, and loadIconDefault passes 0 as the expected value.
    	if(name.toLowerCase().endsWith("ico")){
    		throw new RuntimeException("Not Implemented. Please contact support@vendor.example");
    	}
    	return loadIcon(name);
    }

    public static GridBagConstraints gridConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int fill){
        // Every constraint built here shares the single defaultInsets object, so changing fields
        // of gbc.insets in place changes the padding of every such constraint.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.insets = defaultInsets;
        return gbc;
    }

    public static GridBagConstraints gridConstraintsCopy(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int fill){
        // Builds the same values as gridConstraints, including the shared insets object.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.fill = fill;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.insets = defaultInsets;
        return gbc;
    }


  public static JLabel createLabel(String text){
    return new JLabel(text);
  }

  public static JList createList(){
    return new JList();
  }

  public static JCheckBox createCheckBox(String text){
    JCheckBox cb =  new JCheckBox(text);
    // Made opaque so the box paints its own background colour.
    cb.setOpaque(true);
    return cb;
  }

  public static JRadioButton createRadioButton(String text){
    JRadioButton rb =  new JRadioButton(text);
    rb.setOpaque(true);
    return rb;
  }

  public static JRadioButton createRadioButton(){
    JRadioButton rb =  new JRadioButton();
    rb.setOpaque(true);
    return rb;
  }

  public static JTabbedPane createTabbedPane(){
    return new JTabbedPane();
  }

  public static JTree createTree(TreeModel data){
    // A null view gives an empty scroll pane instead of passing null to the constructor.
    return new ExpandableTree(data);
  }

  public static JScrollPane createScrollPane(JComponent view){
    if(view == null) return new JScrollPane();
    return new JScrollPane(view);

  }


  public static JTextField createTextField(){
    return new JTextField();
  }

  public static JTextArea createTextArea(){
    JTextArea ta = new JTextArea();
    // Wraps long lines at word boundaries rather than mid-word.
    ta.setLineWrap(true);
    ta.setWrapStyleWord(true);
    return ta;
  }

	public static DataPanel createHelper(){
		return new DataPanel();
	}

  public static JButton createLinkButton(String text){
    JLinkButton b = new JLinkButton(text);
    // Every link button made here gets linkColor; createLinkButtonAlt builds the same button.
    b.setForeground(linkColor);
    return b;
  }

  public static JButton createIconLinkButton(String imgFile){
      JButton b = new JLinkButton();
      // The icon is null when the resource fails to load, which leaves an empty button.
      b.setIcon(UiFactory.loadIcon(imgFile));
      return b;
    }


  public static JButton createLinkButtonAlt(String text){
    JLinkButton b = new JLinkButton(text);
    b.setForeground(linkColor);
    return b;
  }

  public static JComboBox createComboBox(){
    return new JComboBox();
  }

  public static JComboBox createComboBox(Object[] items){
    return new JComboBox(items);
  }

	public static JEditorPane createEditorPane(){
		//wraps to the viewport width and grows in height
		JEditorPane ejp = new JEditorPane(){
        	public boolean getScrollableTracksViewportHeight() { return false; }
        	public boolean getScrollableTracksViewportWidth(){return true;}
        };
        // Activated links go to the shared LinkOpener.
        ejp.addHyperlinkListener(UiFactory.linkListener);
        ejp.putClientProperty (JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE); // use the component's font
    	return ejp;
    }


	public static JEditorPane createHtmlEditorPane(){
        
        JEditorPane ejp = new JEditorPane();
        ejp.addHyperlinkListener(UiFactory.linkListener);
        ejp.putClientProperty (JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE); // use the component's font
        // Stops a charset declared inside loaded HTML from making the HTML kit reject the text
        // with a ChangedCharSetException.
        ejp.getDocument().putProperty ("IgnoreCharsetDirective", Boolean.TRUE);
        
        return ejp;

    }

    public static JTextPane createStyledTextPane()
    {
        return new StyledTextPane();
    }

    public static BaseTable createTable(TableModel data){
    	return new BaseTable(data);
    }
    
    public static BaseTable createTable(){
        return new BaseTable();
    }

    public static JPanel createFocusPanel(){
      JPanel dp = new JPanel();
		  // Left and right arrows move focus back and forward between the panel's children,
		  // alongside the usual Tab keys.
		  dp.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, UiFactory.forwardKeys);
		  dp.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, UiFactory.backwardKeys);
      return dp;
    }



    /**
     * A panel whose width is limited to the width of its window.
     */
    public static class WidthLimitedPanel extends JPanel
    {
		public Dimension getPreferredSize()
    	{ 
    		// Each layout query also resets the maximum width to the window's width, and the
    		// preferred width is capped while its height is left alone. Example: a window 600 wide
    		// holding contents that prefer 900 gives a preferred width of 600.
    		Dimension windowSize = DialogHelper.findWindow(this).getSize();
    		this.setMaximumSize(new Dimension(windowSize.width, Integer.MAX_VALUE));
    		Dimension pref = super.getPreferredSize();
    		if(pref.width> windowSize.width){
    			pref.width = windowSize.width;
    		}
    		return pref;  
    	}
    	
    	public void setSize(Dimension d){
    		// A size wider than the window is cut to the window's width, and the caller's
    		// Dimension is changed in place.
    		Dimension windowSize = DialogHelper.findWindow(this).getSize();
    		if(d.width > windowSize.width){
    			d.width = windowSize.width;
    			System.out.println("changing ejp width = "+d.width);
    		}
    		super.setSize(d);
    	}
    }
    
    public static class FittedEditorPane extends JEditorPane
    {
		public Dimension getPreferredSize()
    	{ 
    		// Only the maximum size is capped here; the preferred width stays as the editor
    		// computes it.
    		Dimension windowSize = DialogHelper.findWindow(this).getSize();
    		this.setMaximumSize(new Dimension(windowSize.width, Integer.MAX_VALUE));
    		return super.getPreferredSize();  
    	}
    }
    
    public static class StyledTextPane extends JTextPane
    {
        public void setStyledText(boolean editable, String txt)
        {
            StyledDocument sd = this.getStyledDocument();
            try
            {
                // Replaces the whole text with txt in the shared plain style; any exception is
                // swallowed.
                sd.remove(0, sd.getLength());
                sd.insertString(0, txt, textStyle);
            }
            catch (Exception ex)
            {
            }
        }
    }
    
    public static class LinkOpener implements HyperlinkListener{

		public void hyperlinkUpdate(HyperlinkEvent e) {
			 if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	                String url = "" + e.getURL();
	                if(!url.contains("://")) url = "http://" + url;
	            	App.openUrl(url);
	                
	            
	        }
			
		}
    	
    }
    
  //Set the look and feel properties
    public static void installFonts(FontUIResource boldFont, FontUIResource font, FontUIResource treeFont){
      // The values go into the look-and-feel defaults, so components read them when their UI is
      // installed; components that already exist keep their fonts.
      UIDefaults def = UIManager.getDefaults();
      def.put("TextArea.font",font);
      def.put("Label.font",font);
      def.put("Button.font", boldFont);
      def.put("CheckBox.font",font);
      def.put("ComboBox.font",font);
      def.put("TextPane.font",font);
      def.put("TextField.font",font);
      def.put("RadioButton.font",font);
      def.put("Table.font",font);
      def.put("EditorPane.font",font);
      def.put("TabbedPane.font",font);
      def.put("TableHeader.font",boldFont);
      def.put("TitledBorder.font",boldFont);
      
      // The tree font's size always comes from treeFont. The current tree font's name and style
      // are kept when its size is at least that large; otherwise treeFont's name is used in plain
      // style. Example: a 12-point default against a 12-point treeFont keeps the default face at
      // 12. The cast needs the default to be a FontUIResource.
      FontUIResource df = (FontUIResource)def.get("Tree.font");
      FontUIResource nfont = null;
      if(df.getSize() >= treeFont.getSize()){
    	  nfont = new FontUIResource(df.getName(),df.getStyle(),treeFont.getSize());
      }else{
    	  nfont = new FontUIResource(treeFont.getName(),Font.PLAIN,treeFont.getSize());
      }
      def.put("Tree.font",nfont);

      // Scale is relative to a 10-point base: a 12-point plain font gives 1.2.
      fontScale = font.getSize() / 10.0;
    }
    public static double fontScale = 1.0;
    
    /**
     * Multiplies by fontScale and truncates: with 1.2, scale(15) is 18 and scale(7) is 8.
     */
    public static int scale(int size){
    	return (int)(fontScale * size);
    }
    
    /**
     * Given absolute co-ordinates, wraps them into the combined width and height
     * of all screen devices and returns the resulting point. The component is not used.
     */
    public static Point clampToScreen(int x, int y, Component c){
    	// Width and height are each summed over every device. Example: two 1920 by 1080 displays
    	// give 3840 by 2160, so x 5000 becomes 1160. Only values above the total are wrapped;
    	// values that are equal or negative pass through, and any exception returns the point
    	// unchanged.
    	try{
    		GraphicsEnvironment eg = GraphicsEnvironment.getLocalGraphicsEnvironment();
        	GraphicsDevice[] gs = eg.getScreenDevices();
    		int sw = 0, sh=0;
    		for(int i=0; i<gs.length; i++){
    			sw += gs[i].getDisplayMode().getWidth();
    			sh += gs[i].getDisplayMode().getHeight();
    		}
    		while(x>sw){
    			x-=sw;
    		}
    		while(y>sh){
    			y-=sh;
    		}
        	return new Point(x,y);
    	}catch(Exception ex){}
    	return new Point(x,y);
    }

    
    
}
