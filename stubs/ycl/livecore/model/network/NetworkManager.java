// Stand-in for the maker's ycl.livecore.model.network.NetworkManager: runs download tasks, the high
// priority ones on a queue of their own, and can cancel what runs or waits.
package ycl.livecore.model.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import ycl.livecore.model.network.downloader.task.DownloadTask;

public enum NetworkManager {
    INSTANCE;

    private final ListeningExecutorService normal = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(4));
    private final ListeningExecutorService high = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));
    private final Set<ListenableFuture<File>> tasks = ConcurrentHashMap.newKeySet();

    /** The folder for downloaded files: the process's temporary folder, the app's cache on Android. */
    public static File getCacheFolder() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public ListenableFuture<File> addTask(DownloadTask task) {
        return track(normal.submit(task));
    }

    public ListenableFuture<File> addHighPriorityTask(DownloadTask task) {
        return track(high.submit(task));
    }

    /** Cancels the tasks that have started. */
    public void cancelRunningTasks() {
        for (ListenableFuture<File> future : tasks) {
            future.cancel(true);
        }
    }

    /** Cancels the tasks still waiting (a waiting task is cancelled before it starts). */
    public void cancelWaitingTasks() {
        for (ListenableFuture<File> future : tasks) {
            future.cancel(false);
        }
    }

    private ListenableFuture<File> track(ListenableFuture<File> future) {
        tasks.add(future);
        future.addListener(() -> tasks.remove(future), MoreExecutors.directExecutor());
        return future;
    }
}
