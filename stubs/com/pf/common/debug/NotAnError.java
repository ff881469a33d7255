// Stand-in for the maker's com.pf.common.debug.NotAnError: a throwable that only records where it was made, for logs.
package com.pf.common.debug;

public class NotAnError extends Throwable {
    public NotAnError() {
    }

    public NotAnError(String message) {
        super(message);
    }
}
