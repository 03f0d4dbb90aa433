/*
 * Formats a category and message under a fixed prefix and hands the line to the reflective debug
 * logger.
 */
package com.zalvovan.google.agesignals.internal;

public final class AgeSignalsLog {

	private static final String PREFIX = "[AgeSignals/google] ";

	private AgeSignalsLog() {
	}

	public static void trace(String category, String message) {
		GoogleAgeSignalsDLog.d(PREFIX + category + " — " + message);
	}
}
