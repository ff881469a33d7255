// Stand-in for the maker's ycl.livecore.model.network.downloader.task.DownloadTask.
package ycl.livecore.model.network.downloader.task;

public class DownloadTask {
}
