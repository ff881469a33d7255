// Stand-in for the maker's com.pf.common.concurrent.AbstractFutureCallback: a FutureCallback that logs failures,
// and hands a success to onSuccess() for callbacks that need no result.
package com.pf.common.concurrent;

import android.util.Log;
import com.google.common.util.concurrent.FutureCallback;

public abstract class AbstractFutureCallback<V> implements FutureCallback<V> {
    @Override
    public void onSuccess(V result) {
        onSuccess();
    }

    /** The success hook of a callback that needs no result. */
    public void onSuccess() {
    }

    /** Runs once the future is done, after onSuccess or onFailure (AsyncHelper hands it on). */
    public void onComplete() {
    }

    @Override
    public void onFailure(Throwable t) {
        Log.w("AbstractFutureCallback", "future failed", t);
    }
}
