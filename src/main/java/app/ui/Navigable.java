package app.ui;

/**
 * A list of items that a viewer steps through.
 */
public interface Navigable {
	boolean hasNext();

	boolean hasPrevious();

	Object getNext();

	Object getPrevious();

	Object get(int index);

	int getIndex(Object o);

	int getCount();

	Object getCurrentObject();

	int getCurrentIndex();
}
