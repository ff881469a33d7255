// Stand-in for the maker's com.pf.common.utility.Bitmaps: writes bitmaps as JPEG or as PNG (the default).
package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class Bitmaps {
    private Bitmaps() {
    }

    public enum Saver {
        DEFAULT(Bitmap.CompressFormat.PNG), JPEG(Bitmap.CompressFormat.JPEG);

        private final Bitmap.CompressFormat format;

        Saver(Bitmap.CompressFormat format) {
            this.format = format;
        }

        public void save(Bitmap bitmap, OutputStream out) throws IOException {
            if (!bitmap.compress(format, 95, out)) {
                throw new IOException("bitmap not written");
            }
        }

        /** Writes the file; a failure is thrown unchecked, as the callers expect. */
        public void save(Bitmap bitmap, File file) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                save(bitmap, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
