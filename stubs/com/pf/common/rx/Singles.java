// Stand-in for the maker's com.pf.common.rx.Singles: Singles from futures and lists of Singles.
package com.pf.common.rx;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.CallingThread;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class Singles {
    private Singles() {
    }

    /** Emits the future's result (or failure) on the given thread. */
    public static <T> Single<T> fromFuture(final ListenableFuture<T> future, final CallingThread thread) {
        return Single.create(new SingleOnSubscribe<T>() {
            @Override
            public void subscribe(final SingleEmitter<T> emitter) {
                AsyncHelper.addCallback(future, new FutureCallback<T>() {
                    @Override
                    public void onSuccess(T result) {
                        emitter.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        emitter.tryOnError(t);
                    }
                }, thread);
            }
        });
    }

    /** All results in order; fails when one fails. */
    public static <T> Single<List<T>> whenAll(List<? extends Single<? extends T>> singles) {
        if (singles.isEmpty()) {
            return Single.<List<T>>just(new ArrayList<T>());
        }
        return Single.zip(singles, values -> {
            List<T> list = new ArrayList<>();
            for (Object v : values) {
                list.add((T) v);
            }
            return list;
        });
    }

    /** The results that succeeded, in order; the failed ones are left out. */
    public static <T> Single<List<T>> successfulAsList(List<? extends Single<? extends T>> singles) {
        List<Single<List<T>>> each = new ArrayList<>();
        for (Single<? extends T> single : singles) {
            each.add(single.<List<T>>map(v -> {
                List<T> one = new ArrayList<>();
                one.add(v);
                return one;
            }).onErrorReturnItem(new ArrayList<T>()));
        }
        return whenAll(each).map(lists -> {
            List<T> all = new ArrayList<>();
            for (List<T> l : lists) {
                all.addAll(l);
            }
            return all;
        });
    }
}
