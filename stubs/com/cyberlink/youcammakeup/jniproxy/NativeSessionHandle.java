// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle: an
// editing session of the engine on an image of a given size, holding its ARGB pixels row by row.
// Its dump writes the size and the pixels, and loadFromFile reads them back.
package com.cyberlink.youcammakeup.jniproxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeSessionHandle {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeSessionHandle(int width, int height) {
        this(width, height, new int[width * height]);
    }

    public NativeSessionHandle(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public boolean dumpToFile(String path) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeInt(width);
            out.writeInt(height);
            for (int pixel : pixels) {
                out.writeInt(pixel);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The session a dump holds, or null when the file is missing or cut short. */
    public static NativeSessionHandle loadFromFile(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            int width = in.readInt();
            int height = in.readInt();
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = in.readInt();
            }
            return new NativeSessionHandle(width, height, pixels);
        } catch (IOException e) {
            return null;
        }
    }

    /** Takes the pixels of a dump of the same size; false when the file is missing or of another size. */
    public boolean loadPixels(String path) {
        final NativeSessionHandle loaded = loadFromFile(path);
        if (loaded == null || loaded.width != width || loaded.height != height) {
            return false;
        }
        System.arraycopy(loaded.pixels, 0, pixels, 0, pixels.length);
        return true;
    }

    /** Hands the engine's edits of the pixels back to the session; the stand-in edits them in place. */
    public void commit() {
    }
}
