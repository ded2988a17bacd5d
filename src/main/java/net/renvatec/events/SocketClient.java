/*
 * Abstract socket base: connect2 opens a TCP socket through the configured factory, builds a
 * reader and writer in the subclass encoding, reads the server greeting and then calls
 * afterConnect. It reaches subclass state by casting this to FtpConnection, and fireReplyEvent
 * casts this to ListenedClient, so a concrete subclass must be both.
 */
package net.renvatec.events;

import net.renvatec.client.FtpConnection;
import net.renvatec.client.FtpReply;
import net.renvatec.client.ListenedClient;
import io.ReplyReader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.EventListener;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketClient {

	public static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY;
	public static final SocketFactory DEFAULT_SOCKET_FACTORY;
	public InputStream input;
	public OutputStream output;
	public Socket socket;
	public ServerSocketFactory serverSocketFactory;
	public SocketFactory socketFactory;

	public void connect2(String host, int port)
	{
		try
		{
			InetAddress inetaddress = InetAddress.getByName(host);
			socket = socketFactory.createSocket();
			// The connect attempt is limited to 60000 ms (60 s); a slower handshake throws
			// SocketTimeoutException.
			socket.connect(new InetSocketAddress(inetaddress, port), 60000);
			FtpConnection ftpconnection = (FtpConnection)this;
			socket.setSoTimeout(0);
			input = ftpconnection.socket.getInputStream();
			output = ftpconnection.socket.getOutputStream();
			ftpconnection.replyReader = new ReplyReader(new InputStreamReader(ftpconnection.input, ftpconnection.encoding));
			ftpconnection.commandWriter = new BufferedWriter(new OutputStreamWriter(ftpconnection.output, ftpconnection.encoding));
			// Here originalTimeout is 0 from the earlier setSoTimeout call, so once the finally
			// block runs, reads block without limit again.
			int originalTimeout = ftpconnection.socket.getSoTimeout();
			ftpconnection.socket.setSoTimeout(60000);

			try
			{
				ftpconnection.readReply();
				// a preliminary reply is followed by the actual greeting
				if (FtpReply.isPreliminary(ftpconnection.replyCode))
				{
					ftpconnection.readReply();
				}
			} catch (SocketTimeoutException e) {
				// The timeout is rewrapped as an IOException with the original exception kept as
				// its cause.
				IOException ioexception = new IOException("Timed out waiting for initial connect reply");
				ioexception.initCause(e);
				throw ioexception;
			} finally {
				ftpconnection.socket.setSoTimeout(originalTimeout);
			}
			ftpconnection.afterConnect();
		} catch (Throwable t) {
			// Checked exceptions escape without a declaration, so callers can receive IOException
			// even though connect2 has no throws clause.
			throw sneakyThrow(t);
		}
	}

	public void fireReplyEvent(int code, String message)
	{
		ListenedClient listenedclient = (ListenedClient)this;
		// The size check skips building a ProtocolEvent when no listener is registered.
		if (listenedclient.eventSource.listeners.items.size() > 0)
		{
			EventSource eventsource = listenedclient.eventSource;
			ProtocolEvent protocolevent = new ProtocolEvent(eventsource.source, code, message);
			// Each listener is cast to ProtocolListener, so any other type in the list throws
			// ClassCastException.
			for (EventListener listener : eventsource.listeners)
			{
				((ProtocolListener)listener).onReply(protocolevent);
			}
		}
	}

	public SocketClient()
	{
		Charset.defaultCharset();
		socket = null;
		input = null;
		output = null;
		socketFactory = DEFAULT_SOCKET_FACTORY;
		serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;
	}

	public InetAddress getRemoteAddress()
	{
		// Throws NullPointerException if called before connect2 assigns socket.
		return socket.getInetAddress();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked at runtime, so the original throwable propagates
		// unchanged; the return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

	static {
		// Both factories are resolved once when the class loads and become every new instance's
		// defaults.
		DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
		DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();
	}
}
