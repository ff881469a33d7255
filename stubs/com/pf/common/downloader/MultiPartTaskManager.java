// Stand-in for the maker's com.pf.common.downloader.MultiPartTaskManager: the timeout record of a
// download's parts (FileDownloadRequest downloads in one part and records its timeouts here).
package com.pf.common.downloader;

import java.util.ArrayList;
import java.util.List;

public final class MultiPartTaskManager {
    private MultiPartTaskManager() {
    }

    /** The parts of one download. */
    public static final class TaskSet {
        public final List<PartTask> tasks = new ArrayList<>();
    }

    /** One part: the connect and read timeouts (ms) of the attempts that timed out. */
    public static final class PartTask {
        public final List<Integer> connectionTimeouts = new ArrayList<>();
        public final List<Integer> readTimeouts = new ArrayList<>();
    }
}
