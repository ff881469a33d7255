/*
 * Provides the FaceMe model folder, downloading and unpacking it when its signature file is
 * missing. getSignatureFile looks for signature.txt in the model folder; if it is absent, the
 * folder is wiped, a download-item request resolves a fixed model entry to an archive URI, and
 * that archive is downloaded with retries and unzipped into the folder. The returned Single yields
 * the model folder itself in both the cached and the downloaded case.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.faceme;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public enum FaceMeInitHelper {

    /**
     * Single enum constant used as the shared instance.
     */
    Instance;

    private boolean isInitSharedObjects;

    /**
     * Model folder under the download root; the trailing slash lets file names be appended
     * directly.
     */
    private final static String modelDir = DownloadFolderHelper.getRootPath() + "/faceme_model/";

    public Single<File> getSignatureFile() {
        return getModelFile("signature.txt");
    }

    private Single<File> getModelFile(String fileName) {
        // A missing file is treated as an absent or incomplete model, so the whole folder is
        // deleted and fetched again rather than patched.
        if (!new File(modelDir + fileName).exists()) {
            FileUtils.deleteRecursively(new File(modelDir));
            // The value is sent as the single entry of a download-item request, whose response
            // supplies the archive URI.
            return downloadModel("FACEME_ANDROID_MODEL_3_4_0");
        } else {
            return Single.just(new File(modelDir));
        }
    }

    private static Single<File> downloadModel(String url) {
        return new NetworkCacheRequests
                .DownloadItemRequest(Collections.singletonList(url))
                .fetch()
                .map(FaceMeInitHelper::extractFirstItem)
                .flatMap(FaceMeInitHelper::createDownloadSource);
    }

    private static DownloadItemResponse.DownloadItem extractFirstItem(final DownloadItemResponse response) throws Exception {
        // An empty item list fails the Single with IllegalArgumentException; otherwise only the
        // first item is used.
        if (CollectionUtils.isEmpty(response.getItems())) {
            throw new IllegalArgumentException("download item is empty");
        }
        return response.getItems().get(0);
    }

    private static SingleSource<File> createDownloadSource(final DownloadItemResponse.DownloadItem downloadItem) throws Exception {
        return new FaceMeModelDownloader(downloadItem.uri, new File(modelDir)).downloadWithRetry();
    }

    private static final class FaceMeModelDownloader {

        private final URI uri;
        private final File targetDir;

        private FaceMeModelDownloader(URI uri, File targetDir) {
            this.uri = uri;
            this.targetDir = targetDir;
        }

        private SingleSource<File> attemptDownload() throws Exception {
            return downloadArchive(uri);
        }

        Single<File> downloadWithRetry() {
            // defer builds a fresh download for each subscription, so retry(3) really restarts it:
            // a failed download or unzip gets at most four attempts in all.
            return Single.defer(this::attemptDownload)
                    .retry(3L);
        }

        private Single<File> downloadArchive(URI uri) throws IOException {
            // The archive lands in a per-URI download folder and carries its own bounded retry
            // count, separate from the outer retry.
            return new FileDownloadRequest()
                    .setUri(uri)
                    .setTargetFolder(DownloadFolderHelper.getFolderFor(uri))
                    .setRetryLimit(RetryLimits.getBoundedRetryCount())
                    .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                    .asSingle()
                    .map(this::unzipArchive);
        }

        private File unzipArchive(final DownloadCompleteReport report) throws Exception {
            // Extracts into the model folder and then deletes the archive; returning the folder
            // gives callers the same File as the cached path.
            UnzipHelper.unzip(report.getFile(), targetDir);
            FileUtils.deleteRecursively(report.getFile());

            return targetDir;
        }
    }
}
