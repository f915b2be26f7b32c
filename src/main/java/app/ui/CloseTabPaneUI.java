/*
 * Replaces the basic tabbed-pane layout with one that puts a small "X" button near the right edge
 * of every tab and pads each tab so the button has room. Each button carries a fixed tab index,
 * and pressing it removes the tab at that index. When the pane is a BlinkingTabbedPane with a
 * close listener, that listener is told first. The layout also listens to the buttons' mouse
 * events, turning their text black while hovered and grey again on exit.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class CloseTabPaneUI extends BasicTabbedPaneUI {

	@Override
	protected LayoutManager createLayoutManager() {
		return new TabLayout();
	}

	@Override
    protected Insets getTabInsets(int tabPlacement, int tabIndex) {
	  Insets insets = super.getTabInsets(tabPlacement, tabIndex);
	  // Copy before changing, since the base class may hand back its own insets object, which
	  // would otherwise gain more padding on every call.
	  insets = (Insets) insets.clone();
	  // The extra 40 pixels on the right hold the close button, which sits 20 pixels in from the
	  // tab's right edge.
	  insets.right += 40;
	  insets.top += 4;
	  insets.bottom += 4;
	  return insets;
	}

	class TabLayout extends BasicTabbedPaneUI.TabbedPaneLayout 
	implements MouseListener, FocusListener
	{
		/**
		 * Button i is created with index i and kept at position i, so the list only grows and
		 * surplus buttons are reused when tabs come back.
		 */
		ArrayList closeButtons = new ArrayList();
	
		TabLayout() {
		  super();
		}
		
		@Override
	    public void layoutContainer(Container container) {
		  super.layoutContainer(container);
		  // create new close buttons if necessary
		  while(tabPane.getTabCount() > closeButtons.size()) {
		    closeButtons.add(new CloseButton(closeButtons.size()));
		  }
		  Rectangle rectRight = new Rectangle();
		  int i = 0;
		  for (;i < tabPane.getTabCount(); i++) {
		    rectRight = getTabBounds(i, rectRight);
		    JButton btn = (JButton)closeButtons.get(i);
			// For a tab at x=100 with width 80, the 15-pixel button starts at x=160, 5 pixels
			// below the tab's top.
			btn.setLocation(rectRight.x + rectRight.width - 20, rectRight.y + 5);
			btn.setSize(15, 15);
		    tabPane.add(btn);
		  }
	
		  // Buttons past the current tab count are taken off the pane but stay in the list.
		  for (; i < closeButtons.size(); i++) {
		    tabPane.remove((Component)closeButtons.get(i));
		  }
		}
	
		@Override
	    public void focusLost(FocusEvent e) {
		  
		}
	
		@Override
	    public void focusGained(FocusEvent e) {
		  
		}

		@Override
		public void mousePressed(MouseEvent e) {
			
		}
	
		@Override
	    public void mouseReleased(MouseEvent e) {
		  
		}
	
		@Override
	    public void mouseClicked(MouseEvent e) {
		  
		}
	
		@Override
	    public void mouseEntered(MouseEvent e) {
		  Component component = (Component)e.getSource();
		  component.setForeground(new Color(0, 0 ,0));
		}
	
		@Override
	    public void mouseExited(MouseEvent e) {
			Component component = (Component)e.getSource();
			component.setForeground(new Color(150, 150 ,150));
		}
	
		class CloseButton extends JButton implements UIResource {
			int index = -1;
		  
		  public CloseButton(int index) {
			  super(new CloseAction(index));
			  this.index = index;

			  setBorder(null);
			  setToolTipText("Close");
			  setForeground(new Color(150, 150 ,150));
			  setMargin(new Insets(0,0,0,0));
			  addMouseListener(TabLayout.this);
			  setFocusable(false);
			  setBorderPainted(false);
			  setRolloverEnabled(false);
		  }
		}
		
		class CloseAction extends AbstractAction {
	        int index;
			public CloseAction(int index) {
				super("X");
				this.index = index;
			}
	
			@Override
			public void actionPerformed(ActionEvent e)
			{
                if(tabPane instanceof BlinkingTabbedPane){
                	BlinkingTabbedPane bpane=(BlinkingTabbedPane)tabPane;
                	// The listener is called before the removal so it can still read the component
                	// at this index.
                	if(bpane.getCloseListener()!=null)
                		bpane.getCloseListener().removeTab(index, tabPane.getComponentAt(index));
                }
                
				tabPane.remove(index);
			}
		
		}
	
	}

}
