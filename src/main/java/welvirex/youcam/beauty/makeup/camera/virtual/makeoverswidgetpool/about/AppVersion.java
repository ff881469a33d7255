package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pf.common.AppContext;

/**
 * The installed app's version name and code, read from the package manager.
 */
public final class AppVersion {

    private AppVersion() {
    }

    /** The version name, such as "5.12.3"; empty when it can't be read. */
    public static String getVersionName() {
        final PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** The version code; 0 when it can't be read. */
    public static int getVersionCode() {
        final PackageInfo info = packageInfo();
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo packageInfo() {
        final Context context = AppContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
