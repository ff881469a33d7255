// Stand-in for the maker's com.pf.common.concurrent.CallingThread: the thread a future's callback runs on.
package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public enum CallingThread implements Executor {
    /** The main (UI) thread. */
    MAIN,
    /** Whichever thread completes the future. */
    ANY;

    private static final Executor MAIN_EXECUTOR = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                handler.post(command);
            }
        }
    };

    public Executor executor() {
        return this == MAIN ? MAIN_EXECUTOR : MoreExecutors.directExecutor();
    }

    /** Runs the command on this thread. */
    @Override
    public void execute(Runnable command) {
        executor().execute(command);
    }
}
