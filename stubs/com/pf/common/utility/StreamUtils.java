// Stand-in for the maker's com.pf.common.utility.StreamUtils: copies a stream into another.
package com.pf.common.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
