/*
 * Modal dialog that hands each fired event to its session listener on a fresh thread, so the
 * handling order is not fixed.
 */
package app.ui;

import javax.swing.JFrame;

public class EventForwarder extends EscapeCloseDialog{
	protected Session listener;
	
	public EventForwarder(JFrame mainFrame) {
		super(mainFrame,true);
	}
	
	public void setListener(Session s) {
		listener = s;
	}
	
	public void fireEvent(final ViewEvent e) {
		// Read once; with no listener set, the event is dropped.
		final Session l = listener;
		if (l!=null) {
			new Thread(){
				public void run(){
					l.handleEvent(e);
				}
			}.start();
		}
	}
}
