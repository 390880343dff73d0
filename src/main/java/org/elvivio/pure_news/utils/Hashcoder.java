package org.elvivio.pure_news.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashcoder
 * Gives a stable hex MD5 key for a string (used as URI segment and as database key).
 */
public class Hashcoder {

	private static Hashcoder instance = null;

	private MessageDigest mDigest;

	private Hashcoder() {
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized Hashcoder getInstance() {
		if (instance == null) {
			instance = new Hashcoder();
		}
		return instance;
	}

	/**
	 * Synchronized because the one shared MessageDigest keeps state between calls.
	 */
	public synchronized String getHashcode(String str) {
		// A null str hashes as "null". getBytes uses the platform default charset.
		byte[] digest = mDigest.digest(String.valueOf(str).getBytes());
		StringBuilder builder = new StringBuilder();
		for (byte b : digest) {
			// Two hex digits per byte, high nibble first, giving 32 lowercase chars. Byte 0x0A
			// gives "0a", where toHexString alone would give "a".
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}
}
