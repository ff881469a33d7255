// Stand-in for the maker's com.pf.common.utility.ElapsedTimer: a stopwatch that runs from creation; pause()
// stops it, start() resumes it, reset() zeroes it, getElapsedTime() gives the running time in milliseconds.
package com.pf.common.utility;

import android.os.SystemClock;

public class ElapsedTimer {
    private long elapsed;
    private long startedAt = SystemClock.elapsedRealtime();
    private boolean running = true;

    public synchronized void start() {
        if (!running) {
            startedAt = SystemClock.elapsedRealtime();
            running = true;
        }
    }

    public synchronized void pause() {
        if (running) {
            elapsed += SystemClock.elapsedRealtime() - startedAt;
            running = false;
        }
    }

    public synchronized void reset() {
        elapsed = 0;
        startedAt = SystemClock.elapsedRealtime();
    }

    public synchronized long getElapsedTime() {
        return elapsed + (running ? SystemClock.elapsedRealtime() - startedAt : 0);
    }
}
