// Stand-in for the maker's com.cyberlink.uma.internal.ThrowableUtils: lets a checked throwable pass
// where only unchecked ones may be thrown.
package com.cyberlink.uma.internal;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /** The throwable itself when unchecked, else wrapped in a RuntimeException; errors are rethrown. */
    public static RuntimeException asUnchecked(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        return new RuntimeException(throwable);
    }
}
