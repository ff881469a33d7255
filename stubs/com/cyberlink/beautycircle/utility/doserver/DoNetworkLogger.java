// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkLogger: the video
// consultation's log, written to the Android log.
package com.cyberlink.beautycircle.utility.doserver;

import android.util.Log;

public class DoNetworkLogger {

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
