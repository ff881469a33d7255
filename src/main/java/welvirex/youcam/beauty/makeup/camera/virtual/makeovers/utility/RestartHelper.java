package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.content.Context;
import android.content.Intent;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** Restarts the app at its launcher in a new task, so a changed setting (the country) applies everywhere. */
public final class RestartHelper {
    private RestartHelper() {
    }

    public static void restart() {
        Context context = Globals.getInstance();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
