// Stand-in for the maker's com.cyberlink.beautycircle.utility.CallbackRunner: runs a task, and its
// fallback when the task fails.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

public final class CallbackRunner {

    private CallbackRunner() {
    }

    public static void run(Activity activity, Runnable task, Runnable fallback) {
        try {
            task.run();
        } catch (RuntimeException e) {
            fallback.run();
        }
    }
}
