/*
 * Picks a tab UI that matches the installed look and feel, using WindowsTabUI or MetalTabUI where
 * they apply and CloseTabPaneUI otherwise. Any Error raised while doing so also falls back to
 * CloseTabPaneUI. main shows three tabs and blinks the third.
 */
package app.ui;

import com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

public class TabbedDemo extends BlinkingTabbedPane {
	
	public TabbedDemo()
	{
		super();
		System.out.println(this.getUI().getClass());
		try{
		if(this.getUI() instanceof WindowsTabbedPaneUI) {
			setUI(new WindowsTabUI());			
		}
		else if(this.getUI() instanceof MetalTabbedPaneUI) {
			setUI(new MetalTabUI());
		}
		else {
			setUI(new CloseTabPaneUI());
		}
		}
		catch(Error e){
			e.printStackTrace();
			setUI(new CloseTabPaneUI());
		}
	}
	
	public static void main(String[] args) {
		JFrame frame = new JFrame("Tabs");
		BlinkingTabbedPane pane = new TabbedDemo();
		pane.add("Tab 1", new JPanel());
		pane.add("Tab 2", new JPanel());
		pane.add("Tab 3", new JPanel());
		frame.add(pane);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 300);
		frame.setVisible(true);
		pane.blinkTab(2);
	}
	
}
