package com.dalrator.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Dates travel as "yyyy-MM-dd" strings.
 */
public class VeDate {
	private static final String FMT_YMD = "yyyy-MM-dd";

	/**
	 * The current time in milliseconds since the epoch (UTC).
	 */
	public static long getLocalTime() {
		return System.currentTimeMillis();
	}

	public static String dateToStr(Date date) {
		return new SimpleDateFormat(FMT_YMD, Locale.US).format(date);
	}

	/**
	 * The day that lies the given number of days after the given "yyyy-MM-dd" date, e.g.
	 * ("2026-12-31", "1") gives "2027-01-01". An unreadable date gives "".
	 */
	public static String getNextDay(String date, String delay) {
		Date d = new SimpleDateFormat(FMT_YMD, Locale.US).parse(date, new ParsePosition(0));
		if (d == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(delay));
		return dateToStr(c.getTime());
	}
}
