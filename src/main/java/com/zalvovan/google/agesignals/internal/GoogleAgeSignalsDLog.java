/*
 * Sends debug messages by looking up a logging class by name and invoking its static method with
 * the message and a null Context. If the class or method is absent or the call throws, the message
 * is silently dropped.
 */
package com.zalvovan.google.agesignals.internal;

import android.content.Context;

import java.lang.reflect.Method;

final class GoogleAgeSignalsDLog {

	private static final String TARGET_CLASS = "com.zalvovan.pushnotification.util.DLog";

	private GoogleAgeSignalsDLog() {
	}

	static void d(String message) {
		invoke("d", message);
	}

	private static void invoke(String method, String message) {
		try {
			Class<?> targetClass = Class.forName(TARGET_CLASS);
			Method target = targetClass.getDeclaredMethod(method, String.class, Context.class);
			target.invoke(null, message, null);
		} catch (Throwable throwable) {
			//Suppress exceptions.
		}
	}
}
