/*
 * Computes MD5 digests as lowercase hex, from bytes or from a string encoded by a named charset.
 */
package com.renlatix.pdfjar;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/*按字符集计算字符串的MD5，32位小写*/
	public static String MD5(String text, String charset) {
		try {
			return MD5(text.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name becomes an unchecked IllegalArgumentException; a null text
			// throws NullPointerException.
			throw new IllegalArgumentException(e);
		}
	}

	/*计算字节的MD5，32位小写*/
	public static String MD5(byte[] data) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				// b & 0xff turns a byte such as -85 into 171, printed ab; %02x pads 5 to 05, so 16
				// bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
