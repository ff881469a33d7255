// Stand-in for the maker's com.pf.common.utility.FileUtils: deletes, copies and moves files and folders.
package com.pf.common.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes the file, or the folder with everything in it; true if nothing is left. */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** Like deleteRecursively, but a folder that cannot be fully deleted is an IOException. */
    public static void deleteDirectory(File directory) throws IOException {
        if (!deleteRecursively(directory)) {
            throw new IOException("Unable to delete " + directory);
        }
    }

    /** Copies a file, or a folder with everything in it. */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(target, child.getName()));
                }
            }
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            StreamUtils.copy(in, out);
        }
    }

    public static void move(File source, File target) throws IOException {
        if (!source.renameTo(target)) {
            copy(source, target);
            deleteRecursively(source);
        }
    }

    public static String getBaseName(String name) {
        String file = new File(name).getName();
        int dot = file.lastIndexOf('.');
        return dot < 0 ? file : file.substring(0, dot);
    }

    public static String getExtension(File path) {
        String file = path.getName();
        int dot = file.lastIndexOf('.');
        return dot < 0 ? "" : file.substring(dot + 1);
    }
}
