package com.dalrator.utils;

import android.content.Context;

import com.dalrator.R;
import com.dalrator.bean.LCDIcon;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Codes what a UCON remote's LCD shows: a name on one line of LCD_CELLS cells, and icons.
 * <p>
 * A printable ASCII character (space to '~') takes one cell and is coded as its own byte. A wide
 * character from the table R.string.lcd_wide_chars takes two cells and is coded as two bytes,
 * 0x80 | (index &gt;&gt; 8) and index &amp; 0xFF, index being its place in the table. So a code has
 * one byte a cell. Other characters, and spaces at the ends of the name, are not shown.
 * <p>
 * An icon is 16 x 16 dots, a bit a dot, two bytes a row from the top, the left dot in the high
 * bit: 32 bytes. Each is one solid shape.
 */
public class LCDCodeUtils {
	public static final int LCD_CELLS = 16;

	public static final int ICON_SQUARE = 0;
	public static final int ICON_DIAMOND = 1;
	public static final int ICON_BAR = 2;
	public static final int ICON_PLUS = 3;
	public static final int ICON_CIRCLE = 4;
	public static final int ICON_TRIANGLE = 5;

	private final String mWideChars;

	public LCDCodeUtils(Context context) {
		mWideChars = context.getString(R.string.lcd_wide_chars);
	}

	/**
	 * The name's code, null when it needs more than LCD_CELLS cells, empty when none of it can be
	 * shown.
	 */
	public byte[] buildLCDCode(String name) {
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		for (char c : name.trim().toCharArray()) {
			int wide = mWideChars.indexOf(c);
			if (c >= ' ' && c <= '~') {
				code.write(c);
			} else if (wide >= 0) {
				code.write(0x80 | (wide >> 8));
				code.write(wide);
			}
		}
		return code.size() > LCD_CELLS ? null : code.toByteArray();
	}

	/**
	 * The three icons a remote shows beside its name: its kind, told by the category (see
	 * Constants.CATEGORY; 100 is added for sub category 3), then its power and its mode key.
	 */
	public List<LCDIcon> buildLCDIcon(int category) {
		int kind = Math.abs(category) % 4;
		List<LCDIcon> icons = new ArrayList<LCDIcon>();
		for (int shape : new int[] {kind, ICON_CIRCLE, ICON_TRIANGLE}) {
			icons.add(new LCDIcon(shape, drawIcon(shape)));
		}
		return icons;
	}

	private static byte[] drawIcon(int shape) {
		byte[] icon = new byte[32];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				float dx = Math.abs(x - 7.5f);
				float dy = Math.abs(y - 7.5f);
				boolean dot;
				switch (shape) {
				case ICON_DIAMOND:
					dot = dx + dy <= 8;
					break;
				case ICON_BAR:
					dot = dx <= 7 && dy <= 3;
					break;
				case ICON_PLUS:
					dot = (dx <= 2 || dy <= 2) && dx <= 7 && dy <= 7;
					break;
				case ICON_CIRCLE:
					dot = dx * dx + dy * dy <= 49;
					break;
				case ICON_TRIANGLE:
					dot = y >= 2 && y <= 13 && dx <= (y - 1) / 2f;
					break;
				default:
					dot = dx <= 6 && dy <= 6;
					break;
				}
				if (dot) {
					icon[y * 2 + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		return icon;
	}
}
