// Stand-in for the maker's com.pf.common.push.PushHelper: the device's push service. No push service
// can be had here: it keeps the on/off switch and hands each message it receives (onMessageReceived)
// to the app's listener on the main thread while pushes are on.
package com.pf.common.push;

import android.content.Context;

import com.pf.common.AppContext;

public final class PushHelper {
    private static volatile boolean enabled = true;
    private static volatile Listener listener;

    /** The app's side of the push service. */
    public interface Listener {
        void onMessageReceived(Context context, PushPayload.PushMessage message);
    }

    private PushHelper() {
    }

    public static void init(Listener appListener) {
        listener = appListener;
    }

    public static void setEnabled(boolean enabled) {
        PushHelper.enabled = enabled;
    }

    /** A message the push service received. */
    public static void onMessageReceived(PushPayload.PushMessage message) {
        final Listener current = listener;
        if (enabled && current != null) {
            AppContext.runOnUiThread(() -> current.onMessageReceived(AppContext.getContext(), message));
        }
    }
}
