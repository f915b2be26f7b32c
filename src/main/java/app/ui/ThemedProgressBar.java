package app.ui;

public class ThemedProgressBar extends BlinkingTabbedPane{
	
	public ThemedProgressBar(){
		System.out.println(getUI().getClass());
		setUI(new CloseTabPaneUI());
	}
}
