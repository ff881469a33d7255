// Stand-in for the maker's com.pf.common.utility.ResourceUtils: the app's resources by id.
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.pf.common.AppContext;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    private static Resources resources() {
        return AppContext.getContext().getResources();
    }

    public static String getString(int id) {
        return resources().getString(id);
    }

    public static String getString(int id, Object... args) {
        return resources().getString(id, args);
    }

    public static int getColor(int id) {
        return resources().getColor(id, null);
    }

    public static float getDimension(int id) {
        return resources().getDimension(id);
    }

    public static int getDimensionPixelSize(int id) {
        return resources().getDimensionPixelSize(id);
    }

    public static Drawable getDrawable(int id) {
        return resources().getDrawable(id, null);
    }

    public static int getScreenWidth() {
        return resources().getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources().getDisplayMetrics());
    }

    public static float sumDimensions(int[] ids) {
        float sum = 0;
        for (int id : ids) {
            sum += getDimension(id);
        }
        return sum;
    }

    public static float maxDimension(int[] ids) {
        float max = 0;
        for (int id : ids) {
            max = Math.max(max, getDimension(id));
        }
        return max;
    }
}
