package com.dalrator.utils;

public class StringUtils {

	/**
	 * Whether the text holds a Chinese (Han) character, which a WLAN passkey may not.
	 */
	public static boolean containChineseChar(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The characters of a hex string, ready for Hex.decodeHex: a '0' goes in front of an odd
	 * count, so that they make whole bytes.
	 */
	public static char[] prepareCharArray(String hex) {
		return (hex.length() % 2 == 0 ? hex : "0" + hex).toCharArray();
	}
}
