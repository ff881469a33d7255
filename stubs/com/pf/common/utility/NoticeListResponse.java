// Stand-in for the maker's com.pf.common.utility.NoticeListResponse (a repeating timer): once started, runs its
// task on the main thread every period until paused; reset() starts the current period over.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

public class NoticeListResponse {
    private final long periodMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, periodMillis);
            if (task != null) {
                task.run();
            }
        }
    };

    public NoticeListResponse(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, periodMillis);
        }
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void reset() {
        if (running) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, periodMillis);
        }
    }
}
