// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkFile: files sent to the
// servers.
package com.cyberlink.beautycircle.model.network;

import java.io.File;

public final class NetworkFile {

    private NetworkFile() {
    }

    /** A local file to send: its path and name. */
    public static class FileInfo {
        public String filePath;
        public String name;

        public FileInfo(String filePath) {
            this.filePath = filePath;
            this.name = new File(filePath).getName();
        }
    }
}
