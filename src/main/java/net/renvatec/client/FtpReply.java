package net.renvatec.client;

/**
 * FTP reply code classes (RFC 959): 1yz preliminary, 2yz completion, 3yz intermediate.
 */
public final class FtpReply {

	private FtpReply() {
	}

	public static boolean isPreliminary(int code) {
		return code >= 100 && code < 200;
	}

	public static boolean isPositiveCompletion(int code) {
		return code >= 200 && code < 300;
	}

	public static boolean isPositiveIntermediate(int code) {
		return code >= 300 && code < 400;
	}
}
