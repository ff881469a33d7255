/*
 * Makes sure a named model file is present in the download folder's venus_model_2 directory, and
 * fetches it when it is absent. The constructor records the model's path only if the file already
 * exists. load() checks again and, if the file is missing, clears the older venus_model folder and
 * the current folder's entries. It then asks the network cache for the item's URI, downloads the
 * zip, unzips it into venus_model_2 and deletes the zip. Failures are only logged, and load()
 * returns before the download finishes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.DownloadItemResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public final class VenusModelHelper
{
    private static final String TAG = "VenusModelHelper";

    /**
     * Older model folder, removed in full whenever a download is needed.
     */
    private static final String VENUS_MODEL_DIR = DownloadFolderHelper.getDownloadFolder() + "/venus_model/";                      // old
    private static final String VENUS_MODEL_2_DIR = DownloadFolderHelper.getDownloadFolder() + "/venus_model_2/";                  // new

    private final String modelName;
    private final String modelPath;

    public VenusModelHelper(final String modelName)
    {
        this.modelName = modelName;
        // The path is fixed here. It stays empty if the file was missing at construction, even
        // after load() downloads it, so a new helper is needed to get the downloaded path.
        this.modelPath = isModelDownloaded(modelName) ? (VENUS_MODEL_2_DIR + modelName) : "";
    }

    public String getModelPath()
    {
        return this.modelPath;
    }

    private static boolean isModelDownloaded(final String modelName)
    {
        // The model counts as downloaded only when the unzipped archive placed an entry with
        // exactly this name directly under venus_model_2.
        return new File(VENUS_MODEL_2_DIR + modelName).exists();
    }


    public void load()
    {
        loadModel(this.modelName);
    }

    private static void loadModel(final String modelName)
    {
        if (!isModelDownloaded(modelName)) {
            // Clearing runs before the query, so models of any other name in venus_model_2 are
            // removed as well.
            clearOldModels();
            queryAndDownload(modelName);
        }
    }

    private static void clearOldModels()
    {
        FileUtils.deleteRecursively(new File(VENUS_MODEL_DIR));
        // listFiles returns null when the folder does not exist or cannot be read, and in that
        // case no deletion happens.
        File[] old_files = new File(VENUS_MODEL_2_DIR).listFiles();
        if (old_files != null)
        {
            deleteFiles(old_files);
        }
    }

    private static void deleteFiles(final File... files)
    {
        for (File file : files)
        {
            Log.debug(TAG, "deleteFile=" + file.getAbsolutePath());
            // File.delete does not remove a non-empty directory, so such entries stay behind and
            // are reported. A file already gone is not reported, because exists() returns false.
            if (!file.delete() && file.exists())
            {
                Log.warn(TAG, "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    private static void queryAndDownload(final String fileName)
    {
        new NetworkCacheRequests.DownloadItemRequest(Collections.singletonList(fileName))
                .request()
                .map(new Function<DownloadItemResponse, DownloadItemResponse.DownloadItem>()
                {
                    @Override
                    public DownloadItemResponse.DownloadItem apply(final DownloadItemResponse downloadItemResponse) throws Exception
                    {
                        // An empty item list is turned into an error here, so the failure consumer
                        // logs it instead of downloadModel getting no item. Only the first item is
                        // used.
                        if (CollectionUtils.isEmpty(downloadItemResponse.getItems()))
                        {
                            throw new IllegalArgumentException("download item is empty");
                        }
                        return downloadItemResponse.getItems().get(0);
                    }
                })
                .subscribe(new Consumer<DownloadItemResponse.DownloadItem>()
                {
                    @Override
                    public void accept(final DownloadItemResponse.DownloadItem item) throws Exception
                    {
                        downloadModel(item);
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        Log.error(TAG, "Query file failed!!! fileName=" + fileName);
                    }
                });
    }

    private static void downloadModel(final DownloadItemResponse.DownloadItem item)
    {
        // Unzips into venus_model_2, the same folder that isModelDownloaded checks.
        new VenusModelDownloader(item.uri, new File(VENUS_MODEL_2_DIR)).start();
    }

    private static final class VenusModelDownloader
    {
        /**
         * Number of resubscriptions after the first failure, so up to four attempts in total. Each
         * attempt's FileDownloadRequest also applies its own retry limit.
         */
        private final int retryCount = 3;
        private final URI uri;
        private final File targetDir;

        private VenusModelDownloader(final URI uri, final File targetDir)
        {
            this.uri = uri;
            this.targetDir = targetDir;
        }

        public void start()
        {
            // defer makes each retry call downloadAndUnzip again, which builds a fresh request
            // instead of replaying a finished one.
            Single.defer(new Callable<SingleSource<File>>() {
                @Override public SingleSource<File> call() throws Exception {
                    return downloadAndUnzip(uri);
                }
            })
                    .retry((long) retryCount)
                    .subscribe(new Consumer<File>() {
                           @Override public void accept(File file) throws Exception {
                               Log.debug(TAG, "download file success! uri=" + uri);
                           }
                    },
                    new Consumer<Throwable>() {
                        @Override public void accept(Throwable throwable) throws Exception {
                            Log.error(TAG, "Download failed. uri=" + uri, throwable);
                        }
                    });
        }

        private SingleSource<File> downloadAndUnzip(final URI uri) throws IOException
        {
            return new FileDownloadRequest()
                    .setUri(uri)
                    .setTargetFolder(DownloadFolderHelper.getFolderFor(uri))
                    .setRetryLimit(RetryLimits.getBoundedRetryCount())
                    .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                    .asSingle()
                    .map(new Function<DownloadCompleteReport, File>()
                    {
                        @Override
                        public File apply(final DownloadCompleteReport report) throws Exception
                        {
                            // The unzip happens before the zip is deleted. If unzip throws, that
                            // attempt fails with the zip still in place, and retry starts a new
                            // download.
                            UnzipHelper.unzip(report.getFile(), targetDir);
                            FileUtils.deleteRecursively(report.getFile());     // delete the downloaded zip file
                            return targetDir;
                        }
                    });
        }
    }
}
