package io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads FTP replies from the control connection. A reply is one line "123 text", or several lines
 * from "123-text" up to the closing "123 text".
 */
public class ReplyReader extends BufferedReader {

	public ReplyReader(Reader reader) {
		super(reader);
	}

	/**
	 * Returns every line of the next reply; the first line starts with the three-digit code.
	 */
	public List<String> readReply() throws IOException {
		List<String> lines = new ArrayList<>();
		String line = readLine();
		if (line == null || line.length() < 3) {
			throw new EOFException("Connection closed without a reply");
		}
		lines.add(line);
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			do {
				line = readLine();
				if (line == null) {
					throw new EOFException("Connection closed inside a reply");
				}
				lines.add(line);
			} while (!line.startsWith(end));
		}
		return lines;
	}
}
