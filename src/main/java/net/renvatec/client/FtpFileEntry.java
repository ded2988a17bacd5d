package net.renvatec.client;

import java.nio.charset.StandardCharsets;

/**
 * One entry of a machine listing (MLSD/MLST, RFC 3659): "fact=value;fact=value; pathname".
 */
public class FtpFileEntry {

	public static final int FILE = 0;
	public static final int DIRECTORY = 1;
	public static final int OTHER = 2;

	/** The pathname as the listing gave it. */
	public final String formattedName;
	/** The last segment of the pathname. */
	public final String name;
	public final int type;
	public final long size;
	/** "cdir" or "pdir": the listed directory itself or its parent. */
	final boolean self;

	public FtpFileEntry(String line) {
		int space = line.indexOf(' ');
		formattedName = line.substring(space + 1);
		String trimmed = formattedName.endsWith("/") && formattedName.length() > 1
				? formattedName.substring(0, formattedName.length() - 1) : formattedName;
		name = trimmed.substring(trimmed.lastIndexOf('/') + 1);
		String kind = "";
		long length = 0;
		for (String fact : line.substring(0, space).split(";")) {
			int eq = fact.indexOf('=');
			if (eq < 0) continue;
			String key = fact.substring(0, eq).toLowerCase();
			if (key.equals("type")) {
				kind = fact.substring(eq + 1).toLowerCase();
			} else if (key.equals("size")) {
				length = Long.parseLong(fact.substring(eq + 1));
			}
		}
		self = kind.equals("cdir") || kind.equals("pdir");
		type = kind.equals("file") ? FILE : kind.equals("dir") || self ? DIRECTORY : OTHER;
		size = length;
	}

	public boolean isDirectory() {
		return type == DIRECTORY;
	}

	/**
	 * The entry for logs, its name read as UTF-8 bytes sent over the ISO-8859-1 control channel.
	 */
	public String debugUTF() {
		String utf = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		return "{name:" + utf + ", type:" + type + ", size:" + size + "}";
	}
}
