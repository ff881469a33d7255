// Stand-in for the maker's com.perfectcorp.utility.AppStorage: the app's storage folders.
package com.perfectcorp.utility;

import android.content.Context;

import java.io.File;

public final class AppStorage {

    private AppStorage() {
    }

    public static File getCacheFolder(Context context) {
        File external = context.getExternalCacheDir();
        return external != null ? external : context.getCacheDir();
    }
}
