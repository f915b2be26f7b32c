package app.ui;

import java.util.Observable;

import app.bank.AppConfig;

/**
 * One value and the kind of item it is, observed by the views that show it.
 * Observers are notified without the caller marking the request changed.
 */
public class ActionRequest extends Observable {
	public NodeKind kind;
	private Object value;

	public void setData(Object value, NodeKind kind) {
		this.value = value;
		this.kind = kind;
	}

	public void set(Object value, NodeKind kind) { setData(value, kind); }

	public Object getValue() {
		return value;
	}

	public Object getMap() { return value; }
	public Object getData() { return value; }
	public Object get() { return value; }
	public Object getConfig() { return value; }
	public Object getItem() { return value; }
	public Object getPayload() { return value; }
	public AppConfig getInfo() { return (AppConfig) value; }

	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
}
