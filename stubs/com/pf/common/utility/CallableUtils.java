// Stand-in for the maker's com.pf.common.utility.CallableUtils: calls a Callable, giving null (logged) if it fails.
package com.pf.common.utility;

import java.util.concurrent.Callable;

public final class CallableUtils {
    private CallableUtils() {
    }

    public static <T> T callSafely(Callable<T> callable) {
        try {
            return callable == null ? null : callable.call();
        } catch (Exception e) {
            Log.warn("CallableUtils", "call failed", e);
            return null;
        }
    }
}
