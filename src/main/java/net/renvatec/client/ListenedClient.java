package net.renvatec.client;

import net.renvatec.events.EventSource;
import net.renvatec.events.SocketClient;

/**
 * A socket client whose replies are reported to the listeners of its event source.
 */
public abstract class ListenedClient extends SocketClient {

	public final EventSource eventSource = new EventSource(this);
}
