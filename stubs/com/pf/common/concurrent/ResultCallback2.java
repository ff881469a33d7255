// Stand-in for the maker's com.pf.common.concurrent.ResultCallback2 (also imported from the async and futures
// packages, and as ResultCallback): an AbstractFutureCallback whose hooks default to nothing, onCancel for a cancelled future,
// plus onComplete (AbstractFutureCallback's) after either.
package com.pf.common.concurrent;

import android.util.Log;
import com.google.common.util.concurrent.FutureCallback;


public abstract class ResultCallback2<V> extends AbstractFutureCallback<V> {
    @Override
    public void onFailure(Throwable t) {
        Log.w("ResultCallback2", "future failed", t);
    }

    /** Called instead of onFailure when the future was cancelled (by AsyncHelper). */
    public void onCancel() {
    }

    public FutureCallback<V> asFutureCallback() {
        return this;
    }
}
