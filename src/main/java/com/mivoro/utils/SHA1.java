/*
 * Hashes a string with SHA-1 and writes the digest as lower-case hex.
 */
package com.mivoro.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a string, as the login calls send it (twitter_id_encoded, facebook_id_encoded).
 */
public class SHA1 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Hashes the UTF-8 bytes of text. The result is always 40 lower-case hex digits: every byte
	 * gives two digits, so leading zeros are kept.
	 */
	public static String getSHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash = md.digest(text.getBytes("UTF-8"));

		StringBuilder hex = new StringBuilder(sha1hash.length * 2);
		for (byte b : sha1hash) {
			// The byte is signed, so the shift can bring in sign bits, and the mask keeps only the
			// high nibble. Example: byte 0xA5 (-91) gives HEX[10], 'a', then HEX[5], '5'.
			hex.append(HEX[(b >> 4) & 0x0F]);
			hex.append(HEX[b & 0x0F]);
		}
		return hex.toString();
	}
}
