// Stand-in for the maker's com.pf.common.utility.ExceptionUtils: rethrows any throwable unchecked.
package com.pf.common.utility;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** Throws the throwable as it is when unchecked, else wrapped; declared to return so callers may write "throw". */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new RuntimeException(throwable);
    }
}
