package com.rentanix.adlib.util;

import android.util.Log;

/**
 * The SDK's log: every line goes to android.util.Log under the tag ADLIB_SDK, prefixed with the
 * calling class. A message may be a String or an exception; an exception is logged with its
 * stack trace.
 */
public final class LogUtil {
	private static final String TAG = "ADLIB_SDK";
	private static final LogUtil instance = new LogUtil();

	public static LogUtil getInstance() {
		return instance;
	}

	public final void debug(Class<?> cls, Object msg) {
		Log.d(TAG, format(cls, msg));
	}

	public final void info(Class<?> cls, Object msg) {
		Log.i(TAG, format(cls, msg));
	}

	public final void warning(Class<?> cls, Object msg) {
		Log.w(TAG, format(cls, msg));
	}

	public final void error(Class<?> cls, Object msg) {
		Log.e(TAG, format(cls, msg));
	}

	/**
	 * Logs the same line as error(cls, e).
	 */
	public final void exception(Class<?> cls, Throwable e) {
		Log.e(TAG, format(cls, e));
	}

	private static String format(Class<?> cls, Object msg) {
		// A Throwable gets its full stack trace; a null message prints as "null".
		String text = (msg instanceof Throwable) ? Log.getStackTraceString((Throwable) msg) : String.valueOf(msg);
		// A null class gives an empty prefix, e.g. "[] text".
		return "[" + (cls != null ? cls.getSimpleName() : "") + "] " + text;
	}
}
