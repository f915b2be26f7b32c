/*
 * Prints the default tab UI class, then installs CloseTabPaneUI instead.
 */
package app.ui;

public class ClosableTabbedPane extends BlinkingTabbedPane{
	
	public ClosableTabbedPane(){
		System.out.println(getUI().getClass());
		setUI(new CloseTabPaneUI());
	}
}
