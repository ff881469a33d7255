// Stand-in for the maker's com.pf.common.restart.RestartService: tells the user why, then restarts the app at its
// launcher in a new task.
package com.pf.common.restart;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class RestartService {
    private RestartService() {
    }

    public static void restartWithMessage(final Context context, final int messageResId) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
