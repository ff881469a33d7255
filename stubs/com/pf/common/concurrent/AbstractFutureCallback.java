// Stand-in for the maker's com.pf.common.concurrent.AbstractFutureCallback: a FutureCallback that logs failures.
package com.pf.common.concurrent;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

public abstract class AbstractFutureCallback<V> implements FutureCallback<V> {
    @Override
    public void onFailure(Throwable t) {
        Log.w("AbstractFutureCallback", "future failed", t);
    }
}
