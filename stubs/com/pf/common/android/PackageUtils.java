// Stand-in for the maker's com.pf.common.android.PackageUtils: installed packages and the activities they offer.
package com.pf.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.pf.common.AppContext;

import java.util.List;

public final class PackageUtils {
    private PackageUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether this build came preinstalled on the system image. */
    public static boolean isPreloadedBuild() {
        return (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** Whether this app is the maker's shop app: it is not. */
    public static boolean isShopPackage() {
        return false;
    }

    /** Whether this app is the maker's beauty app: it is not. */
    public static boolean isBeautyApp() {
        return false;
    }

    /** The package's activity that handles the action for the mime type, or null. */
    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category, String mimeType) {
        Intent intent = new Intent(action).addCategory(category).setPackage(packageName);
        if (mimeType != null) {
            intent.setType(mimeType);
        }
        return first(pm.queryIntentActivities(intent, 0));
    }

    public static ActivityInfo findActivityForAction(PackageManager pm, String packageName, String action, String category) {
        return findActivity(pm, packageName, action, category, null);
    }

    private static ActivityInfo first(List<ResolveInfo> infos) {
        return infos == null || infos.isEmpty() ? null : infos.get(0).activityInfo;
    }
}
