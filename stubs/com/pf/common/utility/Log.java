// Stand-in for the maker's com.pf.common.utility.Log: logs to android.util.Log.
package com.pf.common.utility;

public final class Log {
    private static final String DEFAULT_TAG = "Log";

    private Log() {
    }

    public static void verbose(String tag, Object... messages) {
        android.util.Log.v(tag, join(messages));
    }

    /** Logs the calling class and method (a trace point). */
    public static void debug() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        android.util.Log.d(DEFAULT_TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void debug(String message) {
        android.util.Log.d(DEFAULT_TAG, message);
    }

    public static void debug(Throwable throwable) {
        android.util.Log.d(DEFAULT_TAG, String.valueOf(throwable), throwable);
    }

    public static void debug(String tag, Object... messages) {
        android.util.Log.d(tag, join(messages), throwableOf(messages));
    }

    public static void info(String tag, Object... messages) {
        android.util.Log.i(tag, join(messages), throwableOf(messages));
    }

    public static void warn(String tag, Object... messages) {
        android.util.Log.w(tag, join(messages), throwableOf(messages));
    }

    public static void error(Throwable throwable) {
        android.util.Log.e("Log", String.valueOf(throwable), throwable);
    }

    public static void error(String tag, Object... messages) {
        android.util.Log.e(tag, join(messages), throwableOf(messages));
    }

    public static String getStackTraceString(Throwable throwable) {
        return android.util.Log.getStackTraceString(throwable);
    }

    /** The messages that are not throwables, joined; a throwable among them is logged with its stack. */
    private static String join(Object[] messages) {
        StringBuilder builder = new StringBuilder();
        for (Object message : messages) {
            if (!(message instanceof Throwable)) {
                builder.append(message);
            }
        }
        return builder.toString();
    }

    private static Throwable throwableOf(Object[] messages) {
        for (Object message : messages) {
            if (message instanceof Throwable) {
                return (Throwable) message;
            }
        }
        return null;
    }
}
