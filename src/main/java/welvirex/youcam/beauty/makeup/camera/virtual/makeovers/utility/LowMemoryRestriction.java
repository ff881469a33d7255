package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.ActivityManager;
import android.content.Context;

import com.pf.common.AppContext;

/**
 * On a low-memory device the app leaves out what it can do without: animations, banners, the
 * trending feed, the footer and the camera preload.
 */
public final class LowMemoryRestriction {

    private LowMemoryRestriction() {
    }

    public static boolean isRestricted() {
        ActivityManager manager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }
}
