// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle: an
// editing session of the engine. Its dump is a debug aid: the stand-in writes an empty file.
package com.cyberlink.youcammakeup.jniproxy;

import java.io.File;
import java.io.IOException;

public class NativeSessionHandle {
    public boolean dumpToFile(String path) {
        try {
            return new File(path).createNewFile() || new File(path).isFile();
        } catch (IOException e) {
            return false;
        }
    }
}
