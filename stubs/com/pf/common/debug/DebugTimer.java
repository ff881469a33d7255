// Stand-in for the maker's com.pf.common.debug.DebugTimer: when enabled, logs how long each started session
// lasted (on close); checkpoint logs a named point of app start-up.
package com.pf.common.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

public final class DebugTimer {
    private static final String TAG = "DebugTimer";

    private final boolean enabled;
    private final String name;

    private DebugTimer(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static DebugTimer create(boolean enabled, String name) {
        return new DebugTimer(enabled, name);
    }

    public static void checkpoint(String name) {
        Log.debug(TAG, "checkpoint " + name + " at " + SystemClock.uptimeMillis() + " ms");
    }

    public Session start() {
        return new Session();
    }

    public final class Session implements AutoCloseable {
        private final long startedAt = SystemClock.elapsedRealtime();

        @Override
        public void close() {
            if (enabled) {
                Log.debug(TAG, name + " took " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
            }
        }
    }
}
