/*
 * Turns one download request into an RxJava Single that yields the downloaded file. The request's
 * address and name pick the destination, and the shared network task manager runs the transfer
 * with the default retry count.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;

import java.io.File;

import io.reactivex.Single;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

public final class DownloadUtils {

    /** Fetches one named file into the download folder of its address. */
    public static final class Downloader {
        private final YMKNetworkAPI.DownloadRequest request;

        public Downloader(YMKNetworkAPI.DownloadRequest request) {
            this.request = request;
        }

        public Single<File> download() {
            // The destination is the folder the helper picks for the address, joined with the
            // request's name. The map drops the rest of the completion report and emits only its
            // file.
            return new FileDownloadRequest()
                    .setUri(request.getUri())
                    .setDestination(new File(DownloadFolderHelper.getFolderFor(request.getUri()), request.getName()))
                    .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                    .setRetryLimit(RetryLimits.getDefaultRetryCount())
                    .asSingle()
                    .map(DownloadCompleteReport::getFile);
        }
    }
}
