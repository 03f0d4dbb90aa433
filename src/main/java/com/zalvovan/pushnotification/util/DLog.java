/*
 * Wraps android.util.Log so that nothing is logged unless the static useLog switch is true. Each
 * message is tagged with the method that called DLog and that method's own caller. For every
 * level, the one-argument form passes a null Context to the two-argument form. When a Context is
 * given, the same text is also appended with a timestamp to DebugLog.txt through writeLog.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DLog {

	private static final String TAG = "PushNotification";
	/**
	 * Defaults to false, so all console and file logging is off until something sets it.
	 */
	public static boolean useLog = false;

	public static void d(String msg)
	{
		d(msg, null);
	}

	public static void d(String msg, Context context)
	{
		if (useLog)
		{
			String logTxt = getLogTextWithCaller(msg);
			Log.d(TAG, logTxt);
			if (context != null) {
				writeLog(context, logTxt);
			}
		}
	}

	public static void e(String msg)
	{
		e(msg, null);
	}

	public static void e(String msg, Context context)
	{
		if (useLog)
		{
			String logTxt = getLogTextWithCaller(msg);
			Log.e(TAG, logTxt);
			if (context != null) {
				writeLog(context, logTxt);
			}
		}
	}

	// Appends the calling method (and its caller) found on the stack to the message.
	private static String getLogTextWithCaller(String msg)
	{
		// Frame i is this method, i+1 the level method such as d(msg, context), and i+2 its
		// caller. When i+1 and i+2 share a name, as when d(msg) calls d(msg, context), the caller
		// is one frame further up. Example: foo, called by bar, calls DLog.d("x"); entry skips
		// both d frames to land on foo, and the result is "x || [foo<-bar]".
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		int entry = 0;
		for (int i = 0 ; i < elements.length ; ++i)
		{
			if ( elements[i].getMethodName().equals("getLogTextWithCaller") )
			{
				entry = i + 2;

				if ( elements[entry-1].getMethodName().equals(elements[entry].getMethodName()) )
					entry++;
				break;
			}
		}

		// Skips one more frame when the chosen method and the frame above it have the same name,
		// such as an overload delegating to itself.
		if ( elements[entry].getMethodName().equals(elements[entry + 1].getMethodName()) )
			entry ++;

		String entryMethodName = elements[entry].getMethodName() + "";
		if (entry + 1 < elements.length)
		{
			String hasKotlin = "<-" + elements[entry + 1].getMethodName();

			// Caller names containing "$default" or "access$" are dropped, leaving only the entry
			// method in the brackets.
			if ( hasKotlin.contains("$default") || hasKotlin.contains("access$"))
				hasKotlin = "";

			entryMethodName += hasKotlin;
		}
		else
			entryMethodName = "";

		msg += " || [" + entryMethodName + "]";
		return msg;
	}

	public static void i(String msg)
	{
		i(msg, null);
	}

	public static void i(String msg, Context context)
	{
		if (useLog)
		{
			String logTxt = getLogTextWithCaller(msg);
			Log.i(TAG, logTxt);
			if (context != null) {
				writeLog(context, logTxt);
			}
		}
	}

	public static void v(String msg)
	{
		v(msg, null);
	}

	public static void v(String msg, Context context)
	{
		if (useLog)
		{
			String logTxt = getLogTextWithCaller(msg);
			Log.v(TAG, logTxt);
			if (context != null) {
				writeLog(context, logTxt);
			}
		}
	}

	public static void w(String msg)
	{
		w(msg, null);
	}

	public static void w(String msg, Context context)
	{
		if (useLog)
		{
			String logTxt = getLogTextWithCaller(msg);
			Log.w(TAG, logTxt);
			if (context != null) {
				writeLog(context, logTxt);
			}
		}
	}

	/**
	 * Synchronized so that lines from concurrent callers are not interleaved in the shared file.
	 */
	private static synchronized void writeLog(Context context, String msg) {

		ByteArrayOutputStream outputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			String fileName = "DebugLog.txt";

			File file = Utils.getFileWithName(context, fileName);

			StringBuilder buff = new StringBuilder();

			buff.append(Utils.getCurrentTime(Utils.FORMAT_TIME_YYYY_MM_DD_HH_MM_SS, Locale.US, false))
					.append(" | ").append(msg);

			outputStream = new ByteArrayOutputStream();
			outputStream.write(buff.toString().getBytes());

			// Opened in append mode, so earlier lines are kept across calls.
			fileOutputStream = new FileOutputStream(file, true);

			// A newline goes before every line except the first, so the file has no leading blank
			// line and no trailing newline.
			if (file.length() > 0)
				fileOutputStream.write("\n".getBytes());

			fileOutputStream.write(outputStream.toByteArray());

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) outputStream.close();
				if (fileOutputStream != null) fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
