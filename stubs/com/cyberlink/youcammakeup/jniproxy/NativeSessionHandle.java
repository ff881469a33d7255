// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle: an
// editing session of the engine on an image of a given size. Its dump is a debug aid: the
// stand-in writes an empty file.
package com.cyberlink.youcammakeup.jniproxy;

import java.io.File;
import java.io.IOException;

public class NativeSessionHandle {
    private final int width;
    private final int height;

    public NativeSessionHandle(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean dumpToFile(String path) {
        try {
            File file = new File(path);
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            return false;
        }
    }
}
