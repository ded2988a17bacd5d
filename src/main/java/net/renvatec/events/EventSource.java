/*
 * Serializable pair of an event origin and its ListenerList; SocketClient iterates the list to
 * dispatch replies.
 */
package net.renvatec.events;

import util.ListenerList;

import java.io.Serializable;

public class EventSource implements Serializable {

	public final ListenerList listeners = new ListenerList();
	public final Object source;

	public EventSource(Object source) {
		this.source = source;
	}
}
