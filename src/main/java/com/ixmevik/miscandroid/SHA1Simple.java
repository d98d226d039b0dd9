package com.ixmevik.miscandroid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Simple {

	/**
	 * Returns the SHA-1 hash of the UTF-8 bytes of the text as lowercase hex.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder result = new StringBuilder();
		for (byte b : hash) {
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}
}
