package sconnect.io;

import org.apache.commons.codec.digest.DigestUtils;

public class File {

	/** The MD5 of the UTF-8 bytes of the text, as 32 lowercase hex digits. */
	public static String MD5(String text) {
		return DigestUtils.md5Hex(text);
	}
}
