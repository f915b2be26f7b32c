package app.ui;

/**
 * The controller that views hand their events to and ask for the models they show.
 */
public interface Session {
	void handleEvent(ViewEvent e);

	ActionRequest getRequest(NodeKind kind, Object key);
}
