package util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

/**
 * The listeners registered on an EventSource, in the order they were added.
 */
public class ListenerList implements Iterable<EventListener>, Serializable {

	public final List<EventListener> items = new ArrayList<>();

	@Override
	public Iterator<EventListener> iterator() {
		return items.iterator();
	}
}
