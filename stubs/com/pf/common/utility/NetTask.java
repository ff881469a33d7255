// Stand-in for the maker's com.pf.common.utility.NetTask: its error codes, and the history of requests made
// (by URL) that the debug screen lists; request helpers add to it through record().
package com.pf.common.utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetTask {
    private static final Map<String, NetworkHistoryEntry> HISTORY = Collections.synchronizedMap(new LinkedHashMap<>());

    private NetTask() {
    }

    public static Map<String, NetworkHistoryEntry> getRequestHistory() {
        return HISTORY;
    }

    public static void record(NetworkHistoryEntry entry) {
        HISTORY.put(entry.url, entry);
    }

    public enum ErrorCode {
        INVALID_PARAMETER(-1001);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
