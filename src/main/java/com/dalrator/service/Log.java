/*
 * Provides static logging helpers around android.util.Log. Each message first passes isShowLog,
 * which accepts it when DEBUG is true or the platform reports TAG as loggable at that level. It is
 * then written to logcat under TAG with a header that names the calling source line. If FILE_DEBUT
 * is set, or a caller forces it, the message is also appended to a file under DIR on external
 * storage. configLog overwrites TAG, the version, the flags and DIR, which are static fields
 * shared by every caller without synchronization. Further helpers cover hex dumps, echoing
 * streams, exception text and per-day record files.
 */
package com.dalrator.service;

import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志类
 * 
 */
public class Log {
	public static final boolean SHOW_BEAR_LOG = false;
	/**
	 * FILE_LOG only seeds FILE_DEBUT, and SHOW_BEAR_LOG only seeds FOR_DEBUT; configLog can change
	 * FILE_DEBUT at runtime.
	 */
	public static final boolean FILE_LOG = false;
	private static final boolean USE_BUGLY = false;
	public static final String FMT_YMD_HMSS = "yyyy-MM-dd HH:mm:ss:SSS";
	/**
	 * Masks a signed byte to the range 0..255 before hex conversion, for example (byte)0xF3 = -13,
	 * and -13 & 0xff = 243, which gives "f3".
	 */
	public static final int BYTE_FORMATE = 0xff;
	public static final String FMT_YMD = "yyyy-MM-dd";
	private static final int BYTE_BUFFER_SIZE = 1024;
	public static boolean SHOW_STREAM = false;
	public static String TAG = "beam";
	public static boolean DEBUG = true;
	private static boolean FILE_DEBUT = FILE_LOG;
	public static boolean FOR_DEBUT = SHOW_BEAR_LOG;
	/**
	 * Longest piece that d(String) sends to logcat in one call; longer messages are split into
	 * pieces of this size.
	 */
	private static final int ONE_LOG_CAT_BUFFLENGTH = 2048;
	/**
	 * Relative to the external storage root; newFileByName joins DIR and the file name with no
	 * separator, so DIR must end in "/".
	 */
	private static String DIR = "beam/";
	private static String mVersion = "1.0";




	/**
	 * 配置log 初始化
	 */
	public static void configLog(String tag, String v, boolean debug,
			boolean fileDebug, boolean stream, String fileDir) {
		// Replaces all shared settings at once, so a later call fully overrides an earlier one;
		// fileDir follows the same trailing-slash rule as DIR.
		System.out.println("tag = " + tag);
		TAG = tag;
		mVersion = v;
		DEBUG = debug;
		FILE_DEBUT = fileDebug;
		SHOW_STREAM = stream;
		DIR = fileDir;
	}

	public static void i(String mod, String inf) {
		if (isShowLog(android.util.Log.DEBUG)) {
			// i(inf) also passes the message to logcatTOSDCard.
			i(inf);
		}
	}

	public static void printInfo(String s, String message) {
		d(s + " " + message);
	}

	public static void datalog(String string) {
		if (FOR_DEBUT) {
			d(string);
		}
	}

	/**
	 * Splitting example: a 5000-character message gives line = 2 + 1 = 3. The loop logs [0,2048)
	 * and [2048,4096), then the rest [4096,5000) is logged. A message of exactly 4096 gives line =
	 * 2. Each piece recurses, goes to the else branch, and gets its own header. A null msg skips
	 * the split and is logged as "null".
	 */
	public static void d(String msg) {
		if (isShowLog(android.util.Log.DEBUG)) {
			if (msg != null && msg.length() > ONE_LOG_CAT_BUFFLENGTH) {
				int strLength = msg.length();
				int line = strLength / ONE_LOG_CAT_BUFFLENGTH
						+ (strLength % ONE_LOG_CAT_BUFFLENGTH > 0 ? 1 : 0);
				for (int i = 0; i < line - 1; i++) {
					String str = msg.substring(i * ONE_LOG_CAT_BUFFLENGTH, (i + 1)
							* ONE_LOG_CAT_BUFFLENGTH);
					d(str);
				}
				msg = msg.substring((line - 1) * ONE_LOG_CAT_BUFFLENGTH,
						strLength);
				d(msg);
			} else {
				android.util.Log.d(TAG, "D"+addBuglyLogHead() + msg);
				logcatTOSDCard(msg);
			}
		}
	}

	/**
	 * Uses the runtime class of the object, so a null first argument throws NullPointerException.
	 * Two String arguments resolve to d(String, String) instead of this method.
	 */
	public static void d(Object classname, String message) {
		String className = classname.getClass().getSimpleName();
		Log.d(className + " " + message);
	}

	public static void d(String TAG, String message) {
		d(TAG + " " + message);
	}



	/**
	 * Null arguments are skipped; d("a", 1, null, "b") logs "===> a : 1 : b".
	 */
	public static void d(String string, Object... msg) {
		if (isShowLog(android.util.Log.DEBUG)) {
			String message = new String();
			for (Object object : msg) {
				if (object != null) {
					message += " : " + object.toString();
				}
			}
			String full = "===> " + string + message;
			d(full);

		}
	}

	/**
	 * log VERBOSE
	 * 
	 * @param strTag
	 * @param strInfo
	 */
	public static void v(String strTag, String strInfo) {
		// Passing this check is not enough, because d(String) checks again at DEBUG level and
		// always writes at debug priority. The same holds for w and e below.
		if (isShowLog(android.util.Log.VERBOSE)) {
			d(strTag, strInfo);
		}
	}

	/**
	 * log WARNING
	 * 
	 * @param strTag
	 * @param strInfo
	 */
	public static void w(String strTag, String strInfo) {
		if (isShowLog(android.util.Log.WARN)) {
			d(strTag, strInfo);
		}
	}

	/**
	 * log ERROR
	 * 
	 * @param strTag
	 * @param strInfo
	 */
	public static void e(String strTag, String strInfo) {
		if (isShowLog(android.util.Log.ERROR)) {
			d(strTag, strInfo);
		}
	}

	public static void e(Throwable t) {
		// Unlike the level-gated methods, the three e overloads that take a Throwable always write
		// to logcat and offer the message to the file log.
		android.util.Log.e(TAG, "", t);
		logcatTOSDCard(t.getMessage());
	}
	

	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, msg, t);
		logcatTOSDCard(msg + t.getMessage());
	}

	public static void e(String tag, String msg, Throwable e) {
		android.util.Log.e(TAG, msg, e);
		logcatTOSDCard(msg + e.getMessage());
	}

	/**
	 * 判断是否需要打印 Log 优先级依次增大
	 * @param exceptionLevel
	 *            android.util.Log.VERBOSE 2 <br>
	 *            android.util.Log.DEBUG 3 <br>
	 *            android.util.Log.INFO 4 <br>
	 *            android.util.Log.WARN 5 <br>
	 *            android.util.Log.ERROR 6 <br>
	 * @return false Don't print true print
	 */
	public static boolean isShowLog(int exceptionLevel) {
		// When DEBUG is true every level passes; otherwise the platform's per-tag log level
		// decides.
		return DEBUG
				|| android.util.Log.isLoggable(TAG, exceptionLevel);
	}

	public static void logcatTOSDCard(String msg) {
		logcatTOSDCard(msg, false);
	}

	/**
	 * Passing b = true writes the file entry even when FILE_DEBUT is false. writeToSDCard(File,
	 * String) adds a second timestamp, so an entry looks like "[ts]\n[ts]----->msg\n".
	 */
	public static void logcatTOSDCard(String msg, boolean b) {

		if (FILE_DEBUT || b) {
			writeToSDCard("error_log.log", "[" + getDateTime() + "]----->" + msg + "\n");
		}

	}

	private static String getDateTime() {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String tsStr = ts.toString();
		return tsStr;
	}

	public static void writeToSDCard(String fileName, String message) {
		// When external storage is not mounted, the message is dropped without a log line or an
		// exception.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			android.util.Log.e(TAG, message);
			// newFileByName can return null; FileOutputStream then throws NullPointerException,
			// which the catch below absorbs.
			File file = newFileByName(fileName);
			writeToSDCard(file, message);

		}
	}

	public static void writeToSDCard(File file, String message) {
		FileOutputStream fos = null;
		try {
			// Opens in append mode, so entries build up across calls; getBytes encodes with the
			// platform default charset.
			fos = new FileOutputStream(file, true);
			String date = getDateTime();
			message = "[" + date + "]" + "\n" + message;
			fos.write(message.getBytes());
		} catch (Exception e) {
			android.util.Log.e(TAG, "writeToSDCard", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					android.util.Log.e(TAG, "writeToSDCard", e);
				}
			}
		}

	}

	public static void logByte(byte[] data) {
		String printHexString = printHexString(data);
		Log.d(printHexString);
	}

	/**
	 * 定制String
	 * @param b
	 *            byte 数据
	 * @return string
	 */
	public static String printHexString(byte[] b) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// 每个数据的16进制字符串
			StringBuffer subBuffer = new StringBuffer();
			int x = b[i] & BYTE_FORMATE;
			String byteHex = Integer.toHexString(x);
			subBuffer.append(byteHex);
			// 两位格式 不足补0
			if (subBuffer.length() == 1) {
				subBuffer.insert(0, '0');
			}
			// 所有数据拼接
			stringBuffer.append(subBuffer);
		}
		return stringBuffer.toString();
	}

	/**
	 * When enabled, this reads the whole stream into memory, closes the original, logs the text
	 * and returns a new stream over the same bytes, so the caller can still read the data.
	 * Otherwise the original stream is returned untouched. If a read fails partway, only the bytes
	 * already read are logged and returned.
	 */
	public static InputStream logStream(InputStream inputStream) {

		if (inputStream == null) {
			android.util.Log.d(TAG, "logStream inputStream is null");
			return null;
		}
		if (isShowLog(android.util.Log.DEBUG) && SHOW_STREAM) {
			ByteArrayOutputStream os = null;

			try {
				byte[] buff = new byte[BYTE_BUFFER_SIZE];
				os = new ByteArrayOutputStream();

				int len = 0;
				while ((len = inputStream.read(buff)) != -1) {
					os.write(buff, 0, len);
				}
			} catch (Exception e) {
				android.util.Log.e(TAG, "log write to file", e);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					android.util.Log.e(TAG, "log write to file", e);
				}
			}
			byte[] b = os.toByteArray();
			Log.d("log Stream");
			d(new String(b));
			inputStream = new ByteArrayInputStream(b);
		}
		return inputStream;
	}

	private static void record(String tag, String message) {
		// Writes one file per day, named by the current date in yyyy-MM-dd form plus ".txt". Each
		// entry is the tag on one line and then the time and message.
		String fileName = format(FMT_YMD) + ".txt";
		File file = newFileByName(fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, true);
			String date = format(FMT_YMD_HMSS);
			String content = String.format(Locale.getDefault(),
					"%s\n %s %s \n", tag, date, message);
			fos.write(content.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 打印 记录到日志文件
	 * 
	 * @param tag
	 *            TAG
	 * @param message
	 *            日志信息
	 * @param addRecord
	 *            true 追加到日志文件
	 */
	public static void print(String tag, String message, boolean addRecord) {
		// The record file is written whenever addRecord is true, regardless of FILE_DEBUT or
		// isShowLog.
		i(message);
		if (addRecord) {
			record(tag, message);
		}
	}

	/**
	 * 获取异常信息 ,异常打印堆栈
	 * 
	 * @param ex
	 * @return
	 */
	public static String exceptionDetail(Throwable ex) {
		StringBuilder builder = new StringBuilder();
		builder.append(Log.TAG);
		builder.append(ex.toString() + "\n");
		builder.append(Log.TAG);
		builder.append(ex.getLocalizedMessage() + "\n");
		StackTraceElement[] es = ex.getStackTrace();
		for (StackTraceElement element : es) {
			builder.append(Log.TAG);
			builder.append(element.toString() + "\n");
		}
		// For causes, only their stack frames are added; their toString and message lines are not.
		Throwable cause = ex.getCause();
		while (cause != null) {
			es = cause.getStackTrace();
			for (StackTraceElement element : es) {
				builder.append(Log.TAG);
				builder.append(element.toString() + "\n");
			}
			cause = cause.getCause();
		}
		return builder.toString();
	}

	/**
	 * Returns null for an empty name or when createNewFile fails. That includes a DIR that does
	 * not exist yet, which getBaseRoutDir can create.
	 */
	public static File newFileByName(String name) {
		File file = null;
		if (!TextUtils.isEmpty(name)) {
			file = new File(Environment.getExternalStorageDirectory(), DIR
					+ name);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					file = null;
					android.util.Log.e(Log.class.getSimpleName(), "name= "
							+ name, e);
				}
			}
		}
		return file;
	}

	public static File getBaseRoutDir() {
		// Creates the whole DIR path when it is missing and returns null if mkdirs fails.
		File file = new File(Environment.getExternalStorageDirectory(), DIR);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				file = null;
				android.util.Log.e(Log.class.getSimpleName(), "getBaseRoutDir= " + DIR);
			}
		}
		return file;
	}

	public static String format(String fmtYmd) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmtYmd, Locale.getDefault());
		long l = System.currentTimeMillis();
		Date date = new Date(l);
		return sdf.format(date);
	}

	/**
	 * Works like d(String) with an "I" prefix in place of "D", but never splits long messages.
	 */
	public static void i(String	message) {
		if (Log.isShowLog(android.util.Log.DEBUG)) {
			android.util.Log.d(TAG, "I"+addBuglyLogHead() + message);
			Log.logcatTOSDCard(message);
		}
	}

	/**
	 * Scans the stack for this method's own frame, then takes the first later frame whose class is
	 * not Log as the caller. If no such frame is found, logStart stays 0. The result looks like "
	 * [1.0|th:1|Foo.java:42] ".
	 */
	private static String addBuglyLogHead() {
		boolean logUtilStart = false;
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int logStart = 0;
		for (int i = 0; i < trace.length; ++i) {
			// addBuglyLogHead之后第一个非Log类的栈帧即日志调用位置
			if (logUtilStart && !Log.class
				.getName().equals(trace[i].getClassName())) {
				logStart = i;
				break;
			}

			if ("addBuglyLogHead".equals(trace[i]
				.getMethodName())) {
				logUtilStart = true;
			}
		}
		// Both traces are taken inside this method at the same depth, so an index found in the
		// first trace points to the same frame in this one.
		StackTraceElement traceElement = Thread.currentThread().getStackTrace()[logStart];
		return " [" + mVersion + "|" + "th:" + Thread.currentThread().getId() + "|" + traceElement
			.getFileName() + ":" + traceElement.getLineNumber() + "] ";
	}

	public static String getStackTraceString(Throwable e) {

		return android.util.Log.getStackTraceString(e);
	}

}
