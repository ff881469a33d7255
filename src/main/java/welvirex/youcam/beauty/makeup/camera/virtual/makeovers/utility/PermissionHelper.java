package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;

import com.pf.common.permission.PermissionRequest;

/** Starts the app's permission flows; the message tells the user what a refusal costs. */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static PermissionRequest.FlowBuilder builder(Activity activity, int deniedMessage) {
        return new PermissionRequest.FlowBuilder(activity, deniedMessage);
    }
}
