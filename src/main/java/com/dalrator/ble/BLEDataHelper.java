package com.dalrator.ble;

import java.nio.charset.StandardCharsets;

/**
 * The link layer between the app and a UCON.
 * <pre>
 * fragment     : index (2 bytes) | total length (2 bytes) | payload (at most 16 bytes)
 * ACK          : status (2 bytes, signed): 0 all received, n &gt; 0 fragment n expected next,
 *                n &lt; 0 error
 * notification : data length (1 byte) | type (1 byte) | data
 * </pre>
 * Multi-byte numbers are big-endian.
 */
public class BLEDataHelper {
	public static final int FRAGMENT_HEADER_SIZE = 4;

	public static byte[] buildFragment(byte[] payload, int index, int totalLength) {
		byte[] fragment = new byte[FRAGMENT_HEADER_SIZE + payload.length];
		fragment[0] = (byte) (index >> 8);
		fragment[1] = (byte) index;
		fragment[2] = (byte) (totalLength >> 8);
		fragment[3] = (byte) totalLength;
		System.arraycopy(payload, 0, fragment, FRAGMENT_HEADER_SIZE, payload.length);
		return fragment;
	}

	/**
	 * An empty ACK counts as an error, -1.
	 */
	public static int parseACK(byte[] response) {
		if (response == null || response.length == 0) {
			return -1;
		}
		if (response.length == 1) {
			return response[0];
		}
		return (short) (((response[0] & 0xFF) << 8) | (response[1] & 0xFF));
	}

	/**
	 * The data of a notification as text; a length beyond the notification's end is cut to it.
	 */
	public static String parseUserData(byte[] notification) {
		int length = Math.min(notification[0] & 0xFF, notification.length - 2);
		return new String(notification, 2, Math.max(length, 0), StandardCharsets.UTF_8);
	}

	/**
	 * The sum of the first length bytes, unsigned, in size bytes.
	 */
	public static byte[] buildChecksum(byte[] content, int length, int size) {
		long sum = 0;
		for (int i = 0; i < length; i++) {
			sum += content[i] & 0xFF;
		}
		byte[] checksum = new byte[size];
		for (int i = size - 1; i >= 0; i--) {
			checksum[i] = (byte) sum;
			sum >>= 8;
		}
		return checksum;
	}
}
