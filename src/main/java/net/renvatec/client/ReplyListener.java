/*
 * Single-method callback that receives an EventSource through onReply.
 */
package net.renvatec.client;

import net.renvatec.events.EventSource;

public interface ReplyListener
{
	void onReply(EventSource eventSource);
}
