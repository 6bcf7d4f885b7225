/*
 * Wraps android.util.Log with one fixed tag and labels each message with the calling class, method
 * and line, found from the current thread's stack. Each level has its own public switch flag, and
 * setDebugEnable sets them all at once. Every public method checks its flag, gets the caller frame
 * from getCallerStackTraceElement, builds a label with generateTag and logs "[label]->content".
 */
package com.welranix.piano.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
	

	
	private Logger() {
	}
	
	private static final String TAG = "WelraNixPiano";

	public static String customTagPrefix = "";


	private static boolean DEBUG = true;

	/**
	 * These flags copy DEBUG only when the class loads. Changing DEBUG later has no effect on them
	 * except through setDebugEnable.
	 */
	public static boolean d = DEBUG;

	public static boolean e = DEBUG;

	public static boolean i = DEBUG;

	public static boolean v = DEBUG;

	public static boolean w = DEBUG;

	public static boolean wtf = DEBUG;
	
	public static void setDebugEnable(boolean debug) {
		DEBUG = debug;
		d = e = i = v = w = wtf = debug;
	}

	private static String generateTag(StackTraceElement caller) {

		String tag = "%s.%s(Line:%d)"; // 占位符
		String callerClazzName = caller.getClassName(); // 获取到类名
		callerClazzName = callerClazzName.substring(callerClazzName
				.lastIndexOf(".") + 1);
		tag = String.format(tag, callerClazzName, caller.getMethodName(),
				caller.getLineNumber()); // 替换
		tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":"
				+ tag;
		return tag;
	}

	public static void d(String content) {
		if (!d)
			return;

		// 获取线程堆栈
		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.d(TAG, "[" + tag + "]->" + content);
	}

	public static void d(String content, Throwable tr) {
		if (!d)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.d(TAG, "[" + tag + "]->" + content, tr);
	}

	public static void e(String content) {
		if (!e)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.e(TAG, "[" + tag + "]->" + content);
	}

	public static void e(String content, Throwable tr) {
		if (!e)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.e(TAG, "[" + tag + "]->" + content, tr);
	}

	/**
	 * Logs each frame of tr as its own line under the caller label.
	 */
	public static void e(String content, StackTraceElement[] tr) {
		if (!e)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		for (StackTraceElement st : tr) {
			Log.e(TAG, "[" + tag + "]->" + st.toString());
		}
	}

	public static void i(String content) {
		if (!i)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.i(TAG, "[" + tag + "]->" + content);
	}

	public static void i(String content, Throwable tr) {
		if (!i)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.i(TAG, "[" + tag + "]->" + content, tr);
	}

	public static void v(String content) {
		if (!v)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.v(TAG, "[" + tag + "]->" + content);
	}

	public static void v(String content, Throwable tr) {
		if (!v)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.v(TAG, "[" + tag + "]->" + content, tr);
	}

	public static void w(String content) {
		if (!w)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.w(TAG, "[" + tag + "]->" + content);
	}

	public static void w(String content, Throwable tr) {
		if (!w)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.w(TAG, "[" + tag + "]->" + content, tr);
	}

	/**
	 * Logs only the throwable's string form, not its stack trace.
	 */
	public static void w(Throwable tr) {
		if (!w)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.w(TAG, "[" + tag + "]->" + tr);
	}

	public static void wtf(String content) {
		if (!wtf)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.wtf(TAG, "[" + tag + "]->" + content);
	}

	public static void wtf(String content, Throwable tr) {
		if (!wtf)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.wtf(TAG, "[" + tag + "]->" + content, tr);
	}

	/**
	 * 这里的4指的是此函数的线程堆栈
	 */
	public static StackTraceElement getCallerStackTraceElement() {
		// The fixed index 4 assumes exactly one Logger method sits between this call and the code
		// being labelled. Calling it through any other helper labels a different frame.
		return Thread.currentThread().getStackTrace()[4];
	}

	public static void wtf(Throwable tr) {
		if (!wtf)
			return;

		StackTraceElement caller = getCallerStackTraceElement();
		String tag = generateTag(caller);

		Log.wtf(TAG, "[" + tag + "]->" + tr);

	}
}
