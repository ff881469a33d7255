// Stand-in for the maker's com.pf.common.downloader.UnzipHelper: unzips an archive into a folder.
package com.pf.common.downloader;

import com.pf.common.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UnzipHelper {
    private UnzipHelper() {
    }

    /** Extracts every entry of zipFile under targetDir; entries that would land outside it fail. */
    public static void unzip(File zipFile, File targetDir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            String root = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    IO.copy(in, os);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
