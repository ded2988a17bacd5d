/*
 * IOException subtype for protocol-level failures, carrying only a message.
 */
package net.renvatec.events;

import java.io.IOException;

public class ProtocolException extends IOException
{
    public ProtocolException(String message)
    {
        super(message);
    }
}
