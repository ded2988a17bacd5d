/*
 * Listener with separate ProtocolEvent callbacks for commands and for replies.
 */
package net.renvatec.events;

import java.util.EventListener;

public interface ProtocolListener extends EventListener
{
	void onCommand(ProtocolEvent protocolevent);

	void onReply(ProtocolEvent protocolevent);
}
