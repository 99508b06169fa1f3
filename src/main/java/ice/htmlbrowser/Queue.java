package ice.htmlbrowser;

import java.util.Vector;

/**
 * A first-in first-out queue. It stays a Vector, so callers may also read it by index.
 */
class Queue extends Vector<Object> {

	/**
	 * Appends o at the tail.
	 */
	void enqueue(Object o) {
		// Vector.addElement is itself synchronized, so enqueue needs no modifier.
		addElement(o);
	}

	/**
	 * Removes and returns the head, or returns null when the queue is empty.
	 */
	synchronized Object dequeue() {
		// Synchronized so that the check, read and removal happen as one step against other
		// dequeuers.
		if (isEmpty())
			return null;
		Object o = elementAt(0);
		removeElementAt(0);
		return o;
	}
}
