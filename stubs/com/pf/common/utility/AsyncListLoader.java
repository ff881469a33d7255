// Stand-in for the maker's com.pf.common.utility.AsyncListLoader: a list that fills itself from a Callable run in
// the background; then, on the main thread, onLoaded (after success) and onFinished (always) run.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class AsyncListLoader<T> extends ArrayList<T> {
    public AsyncListLoader(final Callable<List<T>> source) {
        final Handler main = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            List<T> items = null;
            try {
                items = source.call();
            } catch (Exception e) {
                Log.error("AsyncListLoader", "load failed", e);
            }
            final List<T> loaded = items;
            main.post(() -> {
                try {
                    if (loaded != null) {
                        addAll(loaded);
                        onLoaded();
                    }
                } finally {
                    onFinished();
                }
            });
        });
    }

    protected void onLoaded() {
    }

    protected void onFinished() {
    }
}
