package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.util.DisplayMetrics;

import com.pf.common.AppContext;

/** The screen's size in pixels, in portrait terms. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getWidthInPixel() {
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** Taller than 4:3, e.g. 16:9, so wide images fit it better. */
    public static boolean isWideScreen() {
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels) * 3 > Math.min(metrics.widthPixels, metrics.heightPixels) * 4;
    }
}
