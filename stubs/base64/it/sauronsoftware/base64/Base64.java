/*
 * Stand-in for the javabase64 library (it.sauronsoftware.base64), which no package registry
 * serves. Only the members the app calls, handing on to java.util.Base64; text is UTF-8 unless a
 * charset is named, as on Android.
 */
package it.sauronsoftware.base64;

import java.io.UnsupportedEncodingException;

public class Base64 {

	public static String encode(String string) {
		return java.util.Base64.getEncoder().encodeToString(bytes(string));
	}

	public static String decode(String string) {
		return decode(string, "UTF-8");
	}

	public static String decode(String string, String charset) {
		try {
			return new String(java.util.Base64.getMimeDecoder().decode(bytes(string)), charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported charset: " + charset, e);
		}
	}

	private static byte[] bytes(String string) {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
