/*
 * Reads a color resource through the app-wide Globals instance, using getColor(id, null) on API 23
 * and later and the single-argument form on older versions.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.annotation.TargetApi;
import android.os.Build;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

public class ColorUtils
{
    @TargetApi(23)
    public static int getColorCompat(int id)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Globals.getInstance().getResources().getColor(id, null) :
                Globals.getInstance().getResources().getColor(id);
    }
}
