/*
 * Event record holding the event type, the node kind it targets, the originating panel, and
 * optional payload, details and data. Fields are public, and the shorter constructors leave the
 * rest null.
 */
package app.ui;

public class ViewEvent {
	
	public ViewEvent() {
	}
	
	public ViewEvent(EventType type, NodeKind target, BasePanel source
					, Object payload, ActionRequest details, Object data) {
		this.type = type;
		this.source = source;
		this.payload = payload;
		this.details = details;
        this.data = data;
		this.target = target;
	}
	
	public ViewEvent(EventType type, NodeKind target, BasePanel source,
			 Object payload) {
		this.type = type;
		this.source = source;
		this.payload = payload;
		this.target = target;
	}
	
	public ViewEvent(EventType type, NodeKind target, BasePanel source) {
		this.type = type;
		this.source = source;
		this.target = target;
	}
	
	public BasePanel source;
    public Object data;
	public Object payload;
    public EventType type;
    public NodeKind target;
    public ActionRequest details;
	
	/**
	 * Shows type, target and data only; payload, details and source are left out.
	 */
	public String toString() {
		return "[ETSViewEvent : " + type + ", " + target + ", " + data + "]";
	}
	public enum EventType {
		QP_EDIT_SECTION,	QP_EDIT_QID,
		ADD_TO_PROGRESSREPORT
		,REMOVE_FROM_PROGRESSREPORT,
		NEW, DELETE, EDIT, OPEN,
		SAVE, SAVEAS, CHANGE_WORK_FOLDER,
		CHECK_FOR_BANK_UPDATE,
		CONTINUETEST, MODEL_UPDATED, SAVEBAKUP,
		SYNCHWEB,TESTFINISHED,RECOMPUTEPR;

	    public static EventType[] copyValues() {
	    	return values().clone();
	    }

	    /**
	     * Takes the exact constant name, case-sensitive. An unknown name throws
	     * IllegalArgumentException, and null throws NullPointerException.
	     */
	    public static EventType parse( String name ){
	    	return Enum.valueOf(EventType.class,name);
	    }
	}
}
