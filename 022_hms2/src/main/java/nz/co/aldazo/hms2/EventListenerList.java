package nz.co.aldazo.hms2;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * The listeners of an event source.
 */
public class EventListenerList {

	private final List<EventListener> listeners = new ArrayList<EventListener>();

	public synchronized void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	public synchronized EventListener[] getEventListeners() {
		return listeners.toArray(new EventListener[listeners.size()]);
	}
}
