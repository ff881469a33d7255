// Stand-in for the maker's com.pf.common.concurrent.ThreadAssert (also called as ThreadUtils): checks the
// calling thread against the main looper.
package com.pf.common.concurrent;

import android.os.Looper;

public final class ThreadAssert {
    private ThreadAssert() {
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must run on the main thread");
        }
    }

    public static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not run on the main thread");
        }
    }
}
