package net.renvatec.client;

import io.ReplyReader;
import net.renvatec.events.ProtocolException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One FTP control connection (RFC 959). Transfers use passive data connections; names go over the
 * wire in {@link #encoding}.
 */
public class FtpConnection extends ListenedClient {

	/** Code of the TYPE command for {@link #command(int, String)}. */
	public static final int TYPE = 40;

	private static final Pattern PASV_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

	public ReplyReader replyReader;
	public BufferedWriter commandWriter;
	public String encoding = "ISO-8859-1";
	public int replyCode;
	public List<String> replyLines = new ArrayList<>();
	/** 0 ASCII, 2 binary. */
	public int fileType;
	/** 2: passive, the data connection is opened from this side. */
	public int dataConnectionMode = 2;
	public String passiveHost;
	public int passivePort = -1;

	/**
	 * Reads the next reply into replyCode and replyLines and reports it to the listeners.
	 */
	public void readReply() throws IOException {
		replyLines = replyReader.readReply();
		String first = replyLines.get(0);
		try {
			replyCode = Integer.parseInt(first.substring(0, 3));
		} catch (NumberFormatException e) {
			throw new ProtocolException("Bad reply: " + first);
		}
		fireReplyEvent(replyCode, String.join("\n", replyLines));
	}

	/**
	 * A new session starts in ASCII type with no passive address.
	 */
	public void afterConnect() {
		fileType = 0;
		passiveHost = null;
		passivePort = -1;
	}

	public int sendCommand(String command, String arg) throws IOException {
		commandWriter.write(arg == null ? command : command + " " + arg);
		commandWriter.write("\r\n");
		commandWriter.flush();
		readReply();
		return replyCode;
	}

	public int command(int code, String arg) throws IOException {
		if (code != TYPE) {
			throw new IllegalArgumentException("Unknown command code " + code);
		}
		return sendCommand("TYPE", arg);
	}

	/**
	 * Closes the socket without a QUIT; a null socket marks the connection as closed.
	 */
	public void disconnect() {
		try {
			if (socket != null) socket.close();
		} catch (IOException ignored) {
		}
		socket = null;
		input = null;
		output = null;
		replyReader = null;
		commandWriter = null;
	}

	/**
	 * Logs out with QUIT when connected, then disconnects.
	 */
	public void close() {
		try {
			if (socket != null && !socket.isClosed()) sendCommand("QUIT", null);
		} catch (IOException ignored) {
		}
		disconnect();
	}

	/**
	 * The entry of one path (MLST), or null when the server has none.
	 */
	public FtpFileEntry getEntry(String path) throws IOException {
		if (!FtpReply.isPositiveCompletion(sendCommand("MLST", path))) {
			return null;
		}
		for (String line : replyLines) {
			if (line.startsWith(" ")) return new FtpFileEntry(line.substring(1));
		}
		return null;
	}

	/**
	 * The entries of a directory (MLSD), without the directory itself and its parent.
	 */
	public FtpFileEntry[] listFiles(String path) throws IOException {
		List<FtpFileEntry> entries = new ArrayList<>();
		try (Socket data = openDataConnection("MLSD", path)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(data.getInputStream(), encoding));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty()) continue;
				FtpFileEntry entry = new FtpFileEntry(line);
				if (!entry.self) entries.add(entry);
			}
		}
		completeTransfer("MLSD", path);
		return entries.toArray(new FtpFileEntry[0]);
	}

	/**
	 * Copies the remote file to out (RETR); out stays open.
	 */
	public void retrieve(String path, OutputStream out) throws IOException {
		try (Socket data = openDataConnection("RETR", path)) {
			copy(data.getInputStream(), out);
		}
		completeTransfer("RETR", path);
	}

	/**
	 * Stores in to the remote path (STOR); in stays open.
	 */
	public void upload(String path, InputStream in) throws IOException {
		try (Socket data = openDataConnection("STOR", path)) {
			OutputStream out = data.getOutputStream();
			copy(in, out);
			out.flush();
		}
		completeTransfer("STOR", path);
	}

	public boolean rename(String from, String to) throws IOException {
		return FtpReply.isPositiveIntermediate(sendCommand("RNFR", from))
				&& FtpReply.isPositiveCompletion(sendCommand("RNTO", to));
	}

	/**
	 * Asks for a passive address (PASV), connects to it and sends the transfer command.
	 */
	private Socket openDataConnection(String command, String path) throws IOException {
		if (!FtpReply.isPositiveCompletion(sendCommand("PASV", null))) {
			throw new ProtocolException("PASV refused: " + replyLines.get(0));
		}
		Matcher m = PASV_ADDRESS.matcher(replyLines.get(0).substring(3));
		if (!m.find()) {
			throw new ProtocolException("Bad PASV reply: " + replyLines.get(0));
		}
		passiveHost = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
		passivePort = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		Socket data = socketFactory.createSocket();
		try {
			data.connect(new InetSocketAddress(passiveHost, passivePort), 60000);
			if (!FtpReply.isPreliminary(sendCommand(command, path))) {
				throw new ProtocolException(command + " " + path + " refused: " + replyLines.get(0));
			}
		} catch (IOException e) {
			data.close();
			throw e;
		}
		return data;
	}

	/** Reads the reply that closes a transfer. */
	private void completeTransfer(String command, String path) throws IOException {
		readReply();
		if (!FtpReply.isPositiveCompletion(replyCode)) {
			throw new ProtocolException(command + " " + path + " failed: " + replyLines.get(0));
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
