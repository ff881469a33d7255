// Stand-in for the maker's com.perfectcorp.utility.FileCleaner: empties a folder, keeping the folder.
package com.perfectcorp.utility;

import java.io.File;

public final class FileCleaner {

    private FileCleaner() {
    }

    public static void clean(File folder) {
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clean(child);
            }
            child.delete();
        }
    }
}
