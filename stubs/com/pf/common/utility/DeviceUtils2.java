// Stand-in for the maker's com.pf.common.utility.DeviceUtils2: network state and its broadcasts.
package com.pf.common.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pf.common.AppContext;


public final class DeviceUtils2 {
    private DeviceUtils2() {
    }

    public static boolean isNetworkConnected() {
        return isNetworkConnected(AppContext.getContext());
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether a web view's error code (WebViewClient.ERROR_*) comes from the network rather than from the page. */
    public static boolean isNetworkError(int errorCode) {
        switch (errorCode) {
            case android.webkit.WebViewClient.ERROR_HOST_LOOKUP:
            case android.webkit.WebViewClient.ERROR_CONNECT:
            case android.webkit.WebViewClient.ERROR_TIMEOUT:
            case android.webkit.WebViewClient.ERROR_IO:
                return true;
            default:
                return false;
        }
    }

    /** The web views use the default cache while the network is up. */
    public static boolean shouldUseDefaultCache() {
        return isNetworkConnected();
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            Log.warn("DeviceUtils2", "receiver was not registered");
        }
    }
}
