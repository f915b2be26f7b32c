/*
 * Question carrying a drag-and-drop view; its content comparison returns the fixed code DND
 * whatever it is given.
 */
package app.bank;

public class DragDropQuestion extends ComparableContent implements Cloneable {
	private DragDropView panelInfo;

	public DragDropView getPanelInfo() {
		return panelInfo;
	}

	public void setPanelInfo(DragDropView view) {
		panelInfo = view;
	}
	@Override
	public String compareContents(ComparableContent other) {
		return "DND";
	}
}
