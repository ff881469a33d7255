// Stand-in for the maker's com.pf.common.utility.BaiduAutoUpdateUtils: the Baidu app-store update check. The store
// cannot be reached here, so the check finds no update.
package com.pf.common.utility;

import android.app.Activity;

public enum BaiduAutoUpdateUtils {
    INSTANCE;

    public void checkUpdate(Activity activity) {
        Log.info("BaiduAutoUpdateUtils", "update check: no update available");
    }
}
