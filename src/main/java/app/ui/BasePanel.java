package app.ui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JPanel;

/**
 * This class may be used to represent any SwingComponent that can take care of
 * a certain part of the whole application. Each part or panel can handle some
 * Actions and respond to ViewEvents.
 *
 */
public abstract class BasePanel extends JPanel implements Observer {

	/**
	 * the controller providing tools and resources for this panel
	 */
	protected Session handler;

	/**
	 * Creates a new BasePanel object.
	 */
	public BasePanel() {
		// Replaces the default Tab and Shift-Tab focus keys with the sets kept in UiFactory; child
		// components that set no keys of their own inherit these.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, UiFactory.forwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, UiFactory.backwardKeys);
	}

	public void setHandler(Session handler) {
		this.handler = handler;
	}

	// methods to be overridden
	/**
	* the application panels may override this method to apply Action to
	* the necessary interface components
	 */
	public void applyAction(Object key, Action action) {
	}

	/**
*	uses applyAction on a whole ActionMap
	 */
	public void applyActionMap(ActionMap map) {
		// allKeys also returns keys from parent maps, and map.get resolves them through the
		// parent, so inherited actions are applied too.
		Object[] keys = map.allKeys();
		for (int i = 0; i < keys.length; i++)
			applyAction(keys[i], map.get(keys[i]));
	}

	/**
	* the application panels may override this method to
	* refresh the gui
	 */
	public void refresh() {
		// Do Nothing
	}

	/**
	*	convenience method to send out ViewEvents from anywhere in the level,
	* without needing to know the controller. the event is handed to the
	* controller on a new thread
	 */
	public void dispatch(final ViewEvent e) {
		// With no handler the event is dropped. Each event gets its own thread, so handleEvent
		// runs off the Swing event thread and two events may be handled in either order or at the
		// same time.
		if (handler != null) {
			new Thread() {
				public void run() {
					handler.handleEvent(e);
				}
			}.start();
		}
	}

	/**
	*	finds the window containing the panel
	 */
	public Window getWindow() {
		return DialogHelper.findWindow(this);
	}

	/**
	* this panel is reset
	 */
	public void reset() {
	}

}
