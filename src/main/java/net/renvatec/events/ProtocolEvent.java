/*
 * EventObject passed to ProtocolListener callbacks; one constructor takes a reply code, the other
 * a command.
 */
package net.renvatec.events;

import java.util.EventObject;

public class ProtocolEvent extends EventObject
{
	public ProtocolEvent(Object source, int code, String message)
	{
		super(source);
	}

	public ProtocolEvent(Object source, String command, String message)
	{
		super(source);
	}
}
