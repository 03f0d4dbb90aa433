/*
 * Writes messages to the Android log under a caller-supplied tag, but only while the static useLog
 * flag is true; the api* helpers go through i with a fixed tag, so the same flag silences them.
 * Each level method turns a null message into an empty one and passes makeFullLogMessage an Action
 * that picks the android.util.Log level. makeFullLogMessage cuts text longer than 3000 characters
 * into consecutive pieces and adds the caller's class, method and line, found on the stack by
 * getClassApiInfo, to the last piece only.
 */
package com.zalvovan.googleplay.internal;

import java.util.ArrayList;

public class Log {
    private static final String TAG = "GooglePlayBilling";

    /**
     * Every logging call reads this switch; while it is false, d, e, i, v, w and every api* method
     * print nothing.
     */
    public static boolean useLog = false;

    /**
     * Lets the five level methods share one chunking routine while each supplies its own
     * android.util.Log call.
     */
    private interface Action {
        void doAction(String message);
    }

    public static void apiCallback(String apiName) {
        apiCallback(apiName, null);
    }

    public static void apiCallback(String apiName, final String extras) {
        Log.i(TAG, "[API] ===  " + apiName + "  callback ===");
        if (useLog && extras != null)
            Log.i(TAG, "response: " + extras);
    }

    public static void apiCalled(String apiName) {
        apiCalled(apiName, null);
    }

    public static void apiCalled(String apiName, String extras) {
        Log.i(TAG, "[API] ===  " + apiName + "  called ===");
        if (useLog && extras != null)
            Log.i(TAG, "request: " + extras);
    }

    public static void apiReturn(String apiName) {
        apiReturn(apiName, null);
    }

    public static void apiReturn(String apiName, String extras) {
        Log.i(TAG, "[API] ===  " + apiName + "  return ===");
        // Unlike apiCallback and apiCalled there is no null check here, so the one-argument form
        // logs the text "result: null".
        if (useLog)
            Log.i(TAG, "result: " + extras);
    }

    public static void d(final String tag, String message) {
        if (useLog) {
            if (message == null)
                message = "";

            makeFullLogMessage(message, new Action() {
                @Override
                public void doAction(String message) {
                    android.util.Log.d(tag, message);
                }
            });
        }
    }

    public static void e(final String tag, String message) {
        if (useLog) {
            if (message == null)
                message = "";

            makeFullLogMessage(message, new Action() {
                @Override
                public void doAction(String message) {
                    android.util.Log.e(tag, message);
                }
            });
        }
    }

    /**
     * Index 3 follows from the call chain: 0 is this method, 1 is makeFullLogMessage, 2 is the
     * level method such as i, and 3 is whoever called that. For a call made through apiCalled, the
     * reported frame is apiCalled itself. A stack shorter than four frames gives [Unknown].
     */
    private static String getClassApiInfo() {

        Throwable throwable = new Throwable();
        throwable.fillInStackTrace();
        StackTraceElement[] elements = throwable.getStackTrace();

        if (elements.length < 4)
            return " [Unknown]";

        String className = elements[3].getClassName();
        // Keeps the simple class name: for a.b.Foo, lastIndexOf('.') is 3 and the substring is
        // Foo, while a name without dots gives -1 + 1 = 0 and stays whole.
        String classNameInfo = className.substring(className.lastIndexOf('.') + 1);
        String methodName = elements[3].getMethodName();
        int lineNumber = elements[3].getLineNumber();

        return " [" + classNameInfo + "." + methodName + "() : " + lineNumber + "]";
    }

    public static void i(final String tag, String message) {
        if (useLog) {
            if (message == null)
                message = "";

            makeFullLogMessage(message, new Action() {
                @Override
                public void doAction(String message) {
                    android.util.Log.i(tag, message);
                }
            });
        }
    }

    private static void makeFullLogMessage(String message, Action action) {
        int maxLogSize = 3000;
        int lastSubSize = 0;
        int currSubSize = maxLogSize;

        if (message.length() <= maxLogSize) {
            action.doAction(message + getClassApiInfo());
            return;
        }

        // Example for 7000 characters: the loop adds 0-3000, then 3000-6000, which moves
        // currSubSize to 9000, past the end. The tail from 6000 is then added and the loop stops,
        // giving three parts. Exactly 6000 characters gives 0-3000 and the tail 3000-6000.
        ArrayList<String> messageBuilder = new ArrayList<String>();
        while (currSubSize < message.length()) {
            messageBuilder.add(message.substring(lastSubSize, currSubSize));
            currSubSize += maxLogSize;

            if (currSubSize >= message.length()) {
                messageBuilder.add(message.substring(lastSubSize + maxLogSize));
            }
            lastSubSize = currSubSize - maxLogSize;
        }

        for (int i = 0; i < messageBuilder.size(); i++) {
            String messagePart = messageBuilder.get(i);
            // Only the final piece carries the location suffix, so a split message shows it once.
            if (i == messageBuilder.size() - 1) {
                messagePart += getClassApiInfo();
            }
            action.doAction(messagePart);
        }
    }

    public static void v(final String tag, String message) {
        if (useLog) {
            if (message == null)
                message = "";

            makeFullLogMessage(message, new Action() {
                @Override
                public void doAction(String message) {
                    android.util.Log.v(tag, message);
                }
            });
        }
    }

    public static void w(final String tag, String message) {
        if (useLog) {
            if (message == null)
                message = "";

            makeFullLogMessage(message, new Action() {
                @Override
                public void doAction(String message) {
                    android.util.Log.w(tag, message);
                }
            });
        }
    }

}
