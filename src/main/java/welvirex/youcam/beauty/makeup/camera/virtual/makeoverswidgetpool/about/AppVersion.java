/*
 * Asks the package manager for this package's info on each call, falling back to an empty name or
 * code 0 when it can't be found.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/** This app's version, as the package manager knows it. */
public final class AppVersion {

    private AppVersion() {
    }

    public static String getVersionName() {
        final PackageInfo info = packageInfo();
        // A null versionName also gives an empty string, so callers never get null.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static long getVersionCode() {
        final PackageInfo info = packageInfo();
        return info != null ? info.getLongVersionCode() : 0L;
    }

    private static PackageInfo packageInfo() {
        try {
            return Globals.getInstance().getPackageManager().getPackageInfo(Globals.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
