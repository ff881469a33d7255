// Stand-in for the maker's com.pf.common.utility.NetworkHistoryEntry: one request in the debug network history.
package com.pf.common.utility;

import java.io.Serializable;

public class NetworkHistoryEntry implements Serializable {
    public final String url;
    public final long time;
    public final String response;

    public NetworkHistoryEntry(String url, long time, String response) {
        this.url = url;
        this.time = time;
        this.response = response;
    }

    @Override
    public String toString() {
        return url + " (" + time + "): " + response;
    }
}
