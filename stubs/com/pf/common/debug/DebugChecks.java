// Stand-in for the maker's com.pf.common.debug.DebugChecks: a check that holds in debug builds; a null value is
// logged with its stack (the app goes on).
package com.pf.common.debug;

import com.pf.common.utility.Log;

public final class DebugChecks {
    private DebugChecks() {
    }

    public static <T> T check(T value) {
        if (value == null) {
            Log.error("DebugChecks", "unexpected null", new NullPointerException());
        }
        return value;
    }
}
