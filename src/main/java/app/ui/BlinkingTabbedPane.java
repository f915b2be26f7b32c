/*
 * Keeps a tab-close listener for subclasses and flashes a tab's title between two colours.
 */
package app.ui;

import java.awt.Color;

import javax.swing.JTabbedPane;

public abstract class BlinkingTabbedPane extends JTabbedPane {
    protected TabCloseListener closeListener;
    
    public void setCloseListener(TabCloseListener s) {
    	closeListener = s;
    }
    
    public TabCloseListener getCloseListener() {
    	return closeListener;
    }
    
    public void blinkTab(int index){
    	// Blocks the caller about 100 seconds; an interrupt restores the flag and stops early.
    	for(int i=0; i<100;i++){
    		setForegroundAt(index,i%2==0?(Color.red):Color.GREEN);
    		try{
    			Thread.sleep(1000);
    		}catch(InterruptedException x){
    			Thread.currentThread().interrupt();
    			return;
    		}
    	}
    }
}
