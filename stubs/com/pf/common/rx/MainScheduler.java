// Stand-in for the maker's com.pf.common.rx.MainScheduler (also called as RxErrors, ErrorConsumers, ErrorHandler,
// RxErrorHandler(s), RxHelper.ON_ERROR, RxExtKt, CallbackScheduler): the shared Rx error consumer, which logs.
package com.pf.common.rx;

import android.util.Log;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class MainScheduler {
    private MainScheduler() {
    }

    /** Logs an error that reached the end of an Rx chain. */
    public static final Consumer<Throwable> ERROR_CONSUMER = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
            Log.e("MainScheduler", "Rx error", t);
        }
    };

    /** A consumer that ignores its value and runs the action. */
    public static <T> Consumer<T> toConsumer(final Action action) {
        return new Consumer<T>() {
            @Override
            public void accept(T value) throws Exception {
                action.run();
            }
        };
    }
}
