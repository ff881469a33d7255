// Stand-in for the maker's com.pf.common.concurrent.ThreadGuard: verify() fails on the main thread, where the
// guarded face and editor work must not run.
package com.pf.common.concurrent;

public final class ThreadGuard {
    private ThreadGuard() {
    }

    public static void verify() {
        ThreadAssert.assertNotMainThread();
    }
}
