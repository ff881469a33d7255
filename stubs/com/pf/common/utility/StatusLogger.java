// Stand-in for the maker's com.pf.common.utility.StatusLogger: logs a named status line under its tag.
package com.pf.common.utility;

public class StatusLogger {
    private final String tag;

    public StatusLogger(String tag) {
        this.tag = tag;
    }

    public void log(String name, String status) {
        Log.info(tag, name + ": " + status);
    }
}
