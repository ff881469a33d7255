// Stand-in for the maker's com.pf.common.utility.ErrorUtils: turns an error value (a Throwable or a server error
// object) into an unchecked exception to throw.
package com.pf.common.utility;

public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static RuntimeException toException(Object error) {
        if (error instanceof RuntimeException) {
            return (RuntimeException) error;
        }
        if (error instanceof Throwable) {
            return new RuntimeException((Throwable) error);
        }
        return new RuntimeException(String.valueOf(error));
    }
}
