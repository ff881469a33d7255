// Stand-in for the maker's com.pf.common.utility.AsyncTaskBase: runs doInBackground on a background thread
// and hands the result or the error to an AsyncTaskListener on the main thread.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncTaskBase<Param, Progress, Result> {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Param... params) throws Throwable;

    @SafeVarargs
    public final AsyncTaskBase<Param, Progress, Result> execute(final AsyncTaskListener<Result> listener,
            final Param... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                Throwable error = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    error = t;
                }
                deliver(listener, result, error);
            }
        });
        return this;
    }

    private void deliver(final AsyncTaskListener<Result> listener, final Result result, final Throwable error) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (error == null) {
                        listener.onSuccess(AsyncTaskBase.this, result);
                    } else {
                        listener.onError(AsyncTaskBase.this, error);
                    }
                } catch (Throwable t) {
                    Log.error("AsyncTaskBase", "listener failed", t);
                } finally {
                    listener.onComplete(AsyncTaskBase.this, result);
                }
            }
        });
    }

    /** Hooks run on the main thread: onSuccess or onError, then onComplete after either. */
    public abstract static class AsyncTaskListener<Result> {
        public void onSuccess(AsyncTaskBase<?, ?, Result> task, Result result) {
        }

        public void onError(AsyncTaskBase<?, ?, Result> task, Throwable error) throws Throwable {
            Log.error("AsyncTaskBase", "task failed", error);
        }

        public void onComplete(AsyncTaskBase<?, ?, Result> task, Result result) {
        }
    }
}
