// Stand-in for the maker's com.pf.common.concurrent.AsyncHelper (also imported from the async, futures and rx
// packages): attaches callbacks to ListenableFutures on a chosen thread and waits for results.
package com.pf.common.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class AsyncHelper {
    private AsyncHelper() {
    }

    /** Runs the callback on the main thread once the future is done; returns the future. */
    public static <V, F extends ListenableFuture<V>> F addCallback(F future, FutureCallback<? super V> callback) {
        return addCallback(future, callback, CallingThread.MAIN);
    }

    public static <V, F extends ListenableFuture<V>> F addCallback(F future, final FutureCallback<? super V> callback,
            CallingThread thread) {
        Futures.addCallback(future, new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                try {
                    callback.onSuccess(result);
                } finally {
                    complete(callback);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                try {
                    if (t instanceof java.util.concurrent.CancellationException && callback instanceof ResultCallback2) {
                        ((ResultCallback2<?>) callback).onCancel();
                    } else {
                        callback.onFailure(t);
                    }
                } finally {
                    complete(callback);
                }
            }
        }, thread.executor());
        return future;
    }

    /** Lets the future run on its own; a failure is logged. */
    public static <V, F extends ListenableFuture<V>> F addCallback(F future) {
        return addCallback(future, new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
            }

            @Override
            public void onFailure(Throwable t) {
                com.pf.common.utility.Log.error("AsyncHelper", t);
            }
        });
    }

    private static void complete(FutureCallback<?> callback) {
        if (callback instanceof AbstractFutureCallback) {
            ((AbstractFutureCallback<?>) callback).onComplete();
        }
    }

    /** Waits for the future; a failure is thrown unchecked. */
    public static <V> V getOrThrow(ListenableFuture<V> future) {
        return Futures.getUnchecked(future);
    }
}
