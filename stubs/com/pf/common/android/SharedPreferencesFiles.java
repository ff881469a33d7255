// Stand-in for the maker's com.pf.common.android.SharedPreferencesFiles: the app's shared-preference files.
package com.pf.common.android;

import com.pf.common.AppContext;

import java.io.File;

public final class SharedPreferencesFiles {
    private SharedPreferencesFiles() {
    }

    /** The files in the app's shared_prefs folder, or null when it cannot be listed. */
    public static File[] getAll() {
        return new File(AppContext.getContext().getApplicationInfo().dataDir, "shared_prefs").listFiles();
    }
}
