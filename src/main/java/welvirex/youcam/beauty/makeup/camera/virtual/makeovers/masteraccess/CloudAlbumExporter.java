/*
 * Exports edited photos as JPEG files to the gallery. Next to each export it writes a metadata set
 * into a metadata folder: a copy of the unedited image, an optional look file and a JSON
 * description of the applied effects. Callers reach the single instance through getInstance and
 * start work with exportTask or exportBitmaps. Each returns a future that background tasks on a
 * four-thread pool complete. Every path encodes into a temporary save folder, resolves filter and
 * purchase information, writes metadata, moves the temporary file to its gallery path and then
 * hands over to Exporter.finishExport. The nested Serializers class turns each applied beauty mode
 * of a DataEditCenter into a feature entry of the JSON.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Color;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.ColorFeature;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.EyeContact;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Eyebrow;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Feature;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.HairDye;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Item;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.Lipstick;
import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.youcammakeup.jniproxy.ExportOptions;
import com.cyberlink.youcammakeup.jniproxy.NativeExporter;
import com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.ColorSample;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoDatabase;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.PhotoFile;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.MediaRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HairDyeEditData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.FaceArtData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.PhotoQuality;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LocationTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseHandler;

/**
 * Singleton exporter whose public methods return futures; the native encoder, the thread pool and
 * the export folder are shared by every export it runs.
 */
public class CloudAlbumExporter {

    /**
     * Encoded images are written here first, under the same file name as their final gallery path,
     * and moved out only after the metadata step. The constructor deletes this folder, and
     * createDirs makes it again on demand.
     */
    static final String TEMP_SAVE_PHOTO_DIR = TempFolderHelper.getTempFolderPath() + "/save_photo";

    /**
     * Each exported photo leaves up to three files here that share its base name: a .jpg copy of
     * the original, a .mklk look file and a .json description. deleteMatchingFiles removes entries
     * from this folder by extension.
     */
    public static final String METADATA_DIR = CloudAlbumFolderHelper.getPath() + "/metadata";

    /**
     * One native encoder serves every export path. The constructor installs its stream factory, so
     * each file it writes is opened through Exporter.openOutputStream.
     */
    final NativeExporter nativeExporter = new NativeExporter();

    /**
     * All AsyncTasks of this class run on this pool instead of AsyncTask's default serial
     * executor, so up to four encodes run at once. saveBitmapToFile also submits here, and
     * saveAlbumFromBitmap waits for its result with a ten second limit.
     */
    private final ExecutorService exportExecutor = Executors.newFixedThreadPool(4, com.pf.common.concurrent.NamedThreadFactory.create("CloudAlbumExporter"));

    /**
     * Used by exportFromBuffer to find the stored photo file for an image id before any background
     * work starts.
     */
    private final PhotoDatabase photoDatabase = AlbumRepository.getPhotoDatabase();

    /**
     * An empty string means no folder was chosen. saveAlbumFromBitmap reads it to build the look
     * path. exportWithOrientation, exportFromBuffer and saveAlbumFromBitmap clear it after their
     * metadata step, so a value set by setExportFolder lasts for one export.
     */
    private String exportFolder = "";

    /**
     * Runs once, the first time InstanceHolder is initialised.
     */
    private CloudAlbumExporter() {
        // Removes temporary exports left by an earlier process before this instance starts any
        // export. createDirs makes the folder again before each export.
        FileUtils.deleteRecursively(new File(TEMP_SAVE_PHOTO_DIR));
        // The native encoder asks this factory for an output stream for every destination path it
        // writes.
        this.nativeExporter.setStreamFactory(new NativeExporter.OutputStreamFactory() {
            @Override
            public OutputStream openStream(String path) throws FileNotFoundException {
                return Exporter.openOutputStream(path);
            }
        });
    }

    /**
     * Lazy holder: INSTANCE is built when getInstance first touches this class. The JVM's class
     * initialisation runs that only once, even when several threads call getInstance.
     */
    private static class InstanceHolder {
        private static final CloudAlbumExporter INSTANCE = new CloudAlbumExporter();
    }

    public static CloudAlbumExporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The temporary save folder is wiped when the exporter is created, which drops any half-written
     * export from an earlier run. Here both folders are only created when missing.
     */
    private static boolean createDirs() {
        File TEMP_SAVE_PHOTO_DIR_file = new File(TEMP_SAVE_PHOTO_DIR);
        File METADATA_DIR_file = new File(METADATA_DIR);
        boolean TEMP_SAVE_PHOTO_DIR_isEx = TEMP_SAVE_PHOTO_DIR_file.exists() || TEMP_SAVE_PHOTO_DIR_file.mkdirs();
        // The metadata folder is checked only after the temporary folder exists or was made. The
        // result is true only when both folders exist afterwards.
        return TEMP_SAVE_PHOTO_DIR_isEx && (METADATA_DIR_file.exists() || METADATA_DIR_file.mkdirs());
    }

    /**
     * The value is consumed by the next metadata step: the first export that finishes one clears
     * it through resetExportFolder.
     */
    public void setExportFolder(String folder) {
        this.exportFolder = folder;
    }

    public String getExportFolder() {
        return this.exportFolder;
    }

    /**
     * Called after each metadata step so that a folder chosen for one export does not carry into
     * the next.
     */
    final void resetExportFolder() {
        this.exportFolder = "";
    }

    /**
     * Sends a session id (ViewEngine.TaskIds.isSessionId) to exportWithOrientation with no
     * rotation, using the result buffer of its loaded task info. Any other id is treated as a
     * stored photo and goes through exportStoredTask, which keeps the photo's orientation and
     * EXIF. The returned future ends with the export result or with an exception built by
     * Exporter.toException.
     */
    public ListenableFuture<Exporter.ExportResult> exportTask(final long imageId, final String extra, final String guid) {

        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        // A SettableFuture completes only once. After this exception is set, the later setFuture
        // or setException calls return false and this failure stays as the result.
        if (!createDirs()) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }

        if (ViewEngine.TaskIds.isSessionId(imageId)) {
            // Task info for the session is loaded asynchronously; the callback below continues on
            // completion.
            ListenableFuture<BeautifierTaskInfo> cb = Exporter.loadTaskInfo(imageId, null);
            AsyncHelper.addCallback(cb, new ResultCallback2() {
                @Override
                public void onSuccess(Object result) {
                    handleInfo((BeautifierTaskInfo) result);
                }

                public void handleInfo(BeautifierTaskInfo result) {
                    // GPS tags are written only for session id -7 while quick launch is enabled.
                    // Every other session export carries no location.
                    boolean needGeoTags = (imageId == -7L) && QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
                    // The exported future is chained into the returned one, so the caller sees the
                    // outcome of the background encode.
                    final ListenableFuture<Exporter.ExportResult> exportFuture = exportWithOrientation(imageId, UIImageOrientation.ImageRotate0, extra, result.getResultBuffer(), needGeoTags, guid);
                    future.setFuture(exportFuture);
                }

                @Override
                public void onFailure(Throwable err) {
                    // Every load failure is reported as OutOfMemory, whatever the thrown error
                    // was.
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
            });
        } else {
            // Stored photos follow a separate path that reads the photo record and merges its
            // EXIF.
            final ListenableFuture<Exporter.ExportResult> storedFuture = exportStoredTask(imageId, extra, guid);
            future.setFuture(storedFuture);
        }

        return future;
    }

    /**
     * Encodes origin as the gallery image and saves b as the original copy in the metadata folder.
     * look is used both to query the filter GUID and to decide whether a look file is written.
     * faceData supplies the purchase check and the feature metadata. The width and height written
     * into the JSON come from origin's session.
     */
    @SuppressLint("StaticFieldLeak")
    public ListenableFuture<Exporter.ExportResult> exportBitmaps(final Bitmap b, final Bitmap origin, final String look, final DataEditCenter faceData) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        if (!createDirs()) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }

        final AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(
                    Void... params) {
                // The quick launch setting chooses the target folder here and the file path
                // further down. Both read the preference again, so they can disagree if it changes
                // in between.
                String requestedPath = QuickLaunchPreferenceHelper.isQuickLaunchEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getSaveFolder();
                File saveFile = new File(requestedPath);
                // skipSaveFolderCheck short-circuits the check. When both calls return false,
                // nothing is encoded and the task ends, leaving the future to checkSaveFolder,
                // which receives it.
                if (Exporter.skipSaveFolderCheck() || Exporter.checkSaveFolder(future, saveFile)) {
                    ViewBuffer buffer = new ViewBuffer();
                    buffer.setBitmap(origin);

                    try {
                        NativeSessionHandle session = buffer.getSession();
                        // Always quality 100 with no rotation; bitmaps are exported exactly as
                        // given.
                        ExportOptions options = new ExportOptions(100, UIImageOrientation.ImageRotate0);
                        // file is the final gallery path. destFile has the same name but sits in
                        // the temporary folder where the encoder writes.
                        File file = new File(QuickLaunchPreferenceHelper.isQuickLaunchEnabled() ? Exporter.getQuickLaunchFilePath() : Exporter.getNewFilePath());
                        File destFile = new File(TEMP_SAVE_PHOTO_DIR, file.getName());
                        ExifInterface writer = null;
                        Exporter.GeoInfo geoInfo = null;
                        // GPS data is added only with quick launch on and a last known location.
                        // The same coordinates go into the EXIF writer and into geoInfo for
                        // finishExport.
                        if (QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
                            Location location = LocationTracker.getInstance().getLastLocation();
                            if (location != null) {
                                geoInfo = new Exporter.GeoInfo();
                                geoInfo.enabled = true;
                                geoInfo.latitude = location.getLatitude();
                                geoInfo.longitude = location.getLongitude();

                                writer = new ExifInterface();
                                writer.setTags(Exporter.DEFAULT_EXIF_TAGS);
                                writer.addGpsTags(location.getLatitude(), location.getLongitude());
                            }
                        }
                        UIImageCodecErrorCode err = nativeExporter.exportImage(
                                destFile.getPath(), session, options, writer);

                        // A codec error releases the buffer and fails the future, and the chain
                        // below is not started.
                        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                            buffer.release();
                            future.setException(Exporter.toException(new Exporter.Error(err)));
                            return null;
                        }

                        // An effectively final copy so the lambda at the end of the chain can
                        // capture it.
                        Exporter.GeoInfo finalGeoInfo = geoInfo;
                        // Chain order: look GUID to filter GUID, then purchase status wrapped in a
                        // FilterInfo, then metadata written and the file moved, then finishExport
                        // with id -1. A failure at any stage fails the chained future and so the
                        // returned one.
                        future.setFuture(FutureChain.of(PanelDataCenter.queryFilterGuid(look)
                        ).thenAsync(filterGuid -> wrapFilter(faceData, filterGuid)
                        ).thenApply(filter -> {
                            try {
                                Checks.checkNotNull(filter);
                                saveAlbumFromBitmap(b, destFile, session.getWidth(), session.getHeight(), look, faceData, filter);
                                return Exporter.moveToGallery(destFile.getPath(), file.getPath(), "image/*");
                            } catch (Throwable e) {
                                // Wraps checked throwables so they can leave the lambda and fail
                                // the chain.
                                throw ExceptionUtils.propagate(e);
                            }
                        }).thenAsync(saved -> Exporter.finishExport(-1L, file, err, buffer, UIImageOrientation.ImageRotate0, finalGeoInfo)));

                    } catch (Throwable e) {
                        // Any throwable from session access, the encoder or chain setup is logged
                        // and reported as OutOfMemory.
                        Log.error("CloudAlbumExporter", "", e);
                        future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                    }
                }
                return null;
            }
        };
        // Runs on the shared four-thread pool; the future is returned before the encode starts.
        task.executeOnExecutor(exportExecutor);
        return future;
    }

    /**
     * Loads the task info for a stored image and passes its result buffer to exportFromBuffer. A
     * null info and a failed load both end in an OutOfMemory error.
     */
    private ListenableFuture<Exporter.ExportResult> exportStoredTask(final long imageId, final String extra, final String guid) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        ListenableFuture<BeautifierTaskInfo> cb = Exporter.loadTaskInfo(imageId, null);
        AsyncHelper.addCallback(cb, new FutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                handleInfo(result);
            }

            public void handleInfo(BeautifierTaskInfo result) {
                // A null task info is reported here and never reaches exportFromBuffer.
                if (result == null) {
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                    return;
                }
                ViewBuffer buffer = result.getResultBuffer();
                final ListenableFuture<Exporter.ExportResult> exportFuture = exportFromBuffer(imageId, extra, buffer, guid);
                future.setFuture(exportFuture);
            }

            @Override
            public void onFailure(Throwable err) {
                future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
            }
        });

        return future;
    }

    /**
     * Encodes a session buffer with the given orientation. It adds GPS EXIF when needGeoTags is
     * set and a last location exists. It writes metadata through saveCloudAlbumData using the
     * current edit snapshot, then moves the file and finishes the export with id -1. Failures
     * after the encode go through failExport, which deletes files and releases the buffer.
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportWithOrientation(final long imageId, final UIImageOrientation orientation, final String extra, final ViewBuffer buffer, final boolean needGeoTags, String guid) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        final AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(
                    Void... params) {
                String requestedPath = QuickLaunchPreferenceHelper.isQuickLaunchEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getSaveFolder();
                File saveFile = new File(requestedPath);
                // Same folder rule as exportBitmaps: skip the check or require checkSaveFolder to
                // pass; otherwise the task returns without encoding.
                if (Exporter.skipSaveFolderCheck() || Exporter.checkSaveFolder(future, saveFile)) {
                    // A null buffer fails the future with an invalid buffer error.
                    if (buffer == null) {
                        future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
                        return null;
                    }

                    try {
                        NativeSessionHandle session = buffer.getSession();
                        // Quality 100 and the caller's orientation, which exportTask always passes
                        // as no rotation.
                        ExportOptions options = new ExportOptions(100, orientation);
                        // Gallery path and temporary path share a file name, so moveToGallery only
                        // changes the folder.
                        File file = new File(QuickLaunchPreferenceHelper.isQuickLaunchEnabled() ? Exporter.getQuickLaunchFilePath() : Exporter.getNewFilePath());
                        File destFile = new File(TEMP_SAVE_PHOTO_DIR, file.getName());
                        ExifInterface writer = null;
                        Exporter.GeoInfo geoInfo = null;
                        // Location is looked up only when the caller asked for geo tags. A missing
                        // location leaves writer null and the image is encoded without EXIF.
                        if (needGeoTags) {
                            Location location = LocationTracker.getInstance().getLastLocation();
                            if (location != null) {
                                geoInfo = new Exporter.GeoInfo();
                                geoInfo.enabled = true;
                                geoInfo.latitude = location.getLatitude();
                                geoInfo.longitude = location.getLongitude();

                                writer = new ExifInterface();
                                writer.setTags(Exporter.DEFAULT_EXIF_TAGS);
                                writer.addGpsTags(location.getLatitude(), location.getLongitude());
                            }
                        }
                        UIImageCodecErrorCode err = nativeExporter.exportImage(
                                destFile.getPath(), session, options, writer);

                        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                            // On a codec error, failExport deletes the temporary and target files,
                            // releases the buffer and fails the future with that error code.
                            future.setFuture(failExport(destFile, file, buffer, err));
                        } else {
                            Exporter.GeoInfo finalGeoInfo = geoInfo;
                            // extra holds the look GUID; the filter GUID queried for it ends up in
                            // the JSON.
                            future.setFuture(FutureChain.of(PanelDataCenter.queryFilterGuid(extra)
                            ).thenAsync(filterGuid -> wrapFilter(BeautifierHolder.currentEditSnapshot(), filterGuid)
                            ).thenApply(filter -> {
                                try {
                                    Checks.checkNotNull(filter);
                                    // Width and height come from the encoded session, so the JSON
                                    // records the exported size.
                                    saveCloudAlbumData(imageId, destFile, session.getWidth(), session.getHeight(), extra, filter, guid);
                                    // Cleared here, after saveCloudAlbumData has run and before
                                    // the move.
                                    resetExportFolder();
                                    return Exporter.moveToGallery(destFile.getPath(), file.getPath(), "image/*");
                                } catch (Throwable e) {
                                    throw ExceptionUtils.propagate(e);
                                }
                            }).thenAsync(saved -> {
                                // A null or false move result is treated as a full disk. For
                                // example, a move that returns false deletes both files, releases
                                // the buffer and fails with UIIMGCODEC_DISK_FULL.
                                if (saved != null && saved) {
                                    // err is known to be UIIMGCODEC_NOERROR on this branch. Id -1
                                    // marks the result as not tied to a stored photo.
                                    return Exporter.finishExport(-1L, file, err, buffer, orientation, finalGeoInfo);
                                }
                                return failExport(destFile, file, buffer, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                            }));
                        }

                    } catch (Throwable e) {
                        Log.error("CloudAlbumExporter", "", e);
                        // Any throwable while preparing or starting the encode is logged and
                        // reported as OutOfMemory.
                        future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                    }
                }
                return null;
            }
        };
        task.executeOnExecutor(exportExecutor);
        return future;
    }

    /**
     * Exports a stored photo's edited buffer. The orientation comes from live state or the media
     * record, and the original file's EXIF is merged in. In SMART_HD mode a slightly smaller
     * buffer is scaled up to the original size. A missing buffer or photo record fails right away,
     * before any background work.
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportFromBuffer(final long imageId, final String extra, final ViewBuffer buffer, final String guid) {
        // Looked up on the calling thread, so the null checks below can fail the future
        // synchronously.
        final PhotoFile photoFile = photoDatabase.getPhotoFile(imageId);
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        if (buffer == null) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
            return future;
        }

        if (photoFile == null) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.FileNotFound)));
            return future;
        }

        final AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(
                    Void... params) {
                String requestedPath = QuickLaunchPreferenceHelper.isQuickLaunchEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getSaveFolder();
                File saveFile = new File(requestedPath);
                // This path always runs checkSaveFolder and has no skip; when it fails, nothing is
                // exported.
                if (Exporter.checkSaveFolder(future, saveFile)) {
                    final MediaRecord record = AlbumRepository.getPhotoDatabase().getMediaRecord(imageId);
                    final ImageStateInfo stateInfo = StatusManager.getInstance().getImageStateInfo(imageId);
                    // Orientation priority: live image state, then the stored record, then no
                    // rotation.
                    final UIImageOrientation orientation = (stateInfo != null) ? stateInfo.orientation : ((record != null) ? record.getOrientation() : UIImageOrientation.ImageRotate0);
                    ViewBuffer bufferToExport = buffer;
                    if (record != null) {
                        // Compares the longest sides so portrait and landscape are treated alike.
                        int width = Math.max(record.getHeight(), record.getWidth());
                        int bufferWidth = Math.max((int) buffer.getWidth(), (int) buffer.getHeight());
                        PhotoQuality quality = PreferenceHelper.getPhotoQuality();
                        // In Smart HD mode, a buffer slightly smaller than the original is scaled up to its size
                        if ((bufferWidth < width) && (bufferWidth * 1.3 > width) && (PhotoQuality.SMART_HD == quality)) {
                            // Returns a new buffer that this method owns; it is released right
                            // after the encode.
                            bufferToExport = ViewEngine.getInstance().scaleBuffer(buffer, (float) width / bufferWidth);
                        }
                    }

                    NativeSessionHandle session = bufferToExport.getSession();
                    ExportOptions options = new ExportOptions(100, orientation);
                    String originalPhotoPath = photoFile.getPath();
                    // Starts from the default tag set, then reads the original photo's EXIF and
                    // merges it.
                    ExifInterface writer = new ExifInterface();
                    writer.setTags(Exporter.DEFAULT_EXIF_TAGS);
                    ExifInterface mergedExif = null;
                    try {
                        writer.readExif(originalPhotoPath);
                        mergedExif = Exporter.mergeExif(writer);
                    } catch (Throwable t) {
                        Log.error("CloudAlbumExporter", "", t);
                    }

                    try {
                        String absoluteFilePath = QuickLaunchPreferenceHelper.isQuickLaunchEnabled() ? Exporter.getQuickLaunchFilePath() : Exporter.getNewFilePath();

                        UIImageFormat format = options.getFormat();
                        // Only JPEG output is supported; any other format fails before encoding
                        // and no files are written.
                        if (format != UIImageFormat.FORMAT_JPEG) {
                            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.UnsupportExportFormat)));
                            return null;
                        }

                        // This local photoFile hides the field of the same name: it is the final
                        // gallery path, and file is its temporary twin.
                        File photoFile = new File(absoluteFilePath);
                        File file = new File(TEMP_SAVE_PHOTO_DIR, photoFile.getName());
                        UIImageCodecErrorCode err = nativeExporter.exportImage(
                                file.getPath(), session, options, mergedExif);
                        // Read before the scaled buffer is released, because the session belongs
                        // to bufferToExport.
                        final long exportWidth = session.getWidth();
                        final long exportHeight = session.getHeight();
                        // Only the scaled copy is released here. The caller's buffer stays alive
                        // for failExport or finishExport, which are given it below.
                        if (bufferToExport != buffer) {
                            bufferToExport.release();
                        }

                        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                            // Deletes the temporary and gallery files and releases the original
                            // buffer on a codec error.
                            future.setFuture(failExport(file, photoFile, buffer, err));
                        } else {
                            ExifInterface finalMergedExif = mergedExif;
                            future.setFuture(FutureChain.of(PanelDataCenter.queryFilterGuid(extra)
                            ).thenAsync(filterGuid -> wrapFilter(BeautifierHolder.currentEditSnapshot(), filterGuid)
                            ).thenApply(filter -> {
                                try {
                                    Checks.checkNotNull(filter);
                                    saveCloudAlbumData(imageId, file, exportWidth, exportHeight, extra, filter, guid);
                                    resetExportFolder();
                                    return Exporter.moveToGallery(file.getPath(), photoFile.getPath(), "image/*");
                                } catch (Throwable e) {
                                    throw ExceptionUtils.propagate(e);
                                }
                            }).thenAsync(saved -> {
                                // A null move result throws here and fails the export, unlike
                                // exportWithOrientation, which maps null to a full disk.
                                Checks.checkNotNull(saved);
                                if (saved) {
                                    // Passes the real image id, and geo info taken from the merged
                                    // EXIF instead of the live location.
                                    return Exporter.finishExport(imageId, photoFile, err, buffer, orientation, Exporter.toGeoInfo(finalMergedExif));
                                }
                                return failExport(file, photoFile, buffer, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                            }));
                        }
                    } catch (Throwable e) {
                        Log.error("CloudAlbumExporter", "", e);
                        future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                    }
                }
                return null;
            }
        };
        task.executeOnExecutor(exportExecutor);
        return future;
    }

    /**
     * Cleans up a failed export. It deletes destFile and file (callers pass the temporary file
     * first, then the gallery path); File.delete on a missing file just returns false. It releases
     * the buffer and returns a future that has already failed, so callers can chain it with
     * setFuture.
     */
    private ListenableFuture<Exporter.ExportResult> failExport(File file, File destFile, ViewBuffer buffer, UIImageCodecErrorCode err) {

        SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        destFile.delete();
        file.delete();
        buffer.release();
        future.setException(Exporter.toException(new Exporter.Error(err)));
        return future;
    }

    /**
     * Writes the unedited image for the metadata set. A stored photo is copied synchronously and
     * an already completed future is returned. A session id uses the current session's image state
     * and buffer, exported through the global Exporter with its defaults. That buffer is released
     * when the export ends, whether or not it succeeds.
     */
    private static ListenableFuture<File> saveOriginalImage(final long imageId, final String path) throws IOException {
        final File photoFile;
        final ImageStateInfo stateInfo;
        final ViewBuffer buffer;
        final SettableFuture<File> future = SettableFuture.create();

        if (!ViewEngine.TaskIds.isSessionId(imageId)) {
            // Copy errors surface as the declared IOException, thrown before any future exists.
            String originalPath = AlbumRepository.getPhotoDatabase().getPhotoPath(imageId);
            photoFile = new File(originalPath);
            File destFile = new File(path);
            FileUtils.copy(photoFile, destFile);
            return Futures.immediateFuture(destFile);
        }

        final SessionState stateInfoAndBuffer = BeautifierHolder.statusManager.getCurrentImageState().getSessionState();
        stateInfo = (stateInfoAndBuffer != null) ? stateInfoAndBuffer.getImageStateInfo() : null;
        buffer = (stateInfoAndBuffer != null) ? stateInfoAndBuffer.getViewEngineState() : null;
        // Missing session state, buffer or native session throws at once instead of failing the
        // future.
        if (stateInfo == null || buffer == null || buffer.getSession() == null) {
            throw new IllegalStateException("Buffer of CompareState is null");
        }

        // Export defaults are looked up by the image id held in the state info, not by the id
        // passed in.
        final Exporter.Defaults defaults = ViewEngine.getInstance().getExportDefaults(stateInfo.imageId);
        final ListenableFuture<Exporter.ExportResult> task = Globals.getInstance().getExporter().exportToFile(stateInfo.orientation, buffer, path, defaults);
        AsyncHelper.addCallback(task, new FutureCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                buffer.release();
                future.set(result.getFile());
            }

            @Override
            public void onFailure(Throwable t) {
                buffer.release();
                // The underlying error is folded into the message of an IOException.
                future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + t));
            }
        });

        return future;
    }

    /**
     * Encodes a bitmap straight to path at quality 100 with no rotation, on the shared pool. GPS
     * EXIF is added only under quick launch with a known location. The future gets the written
     * file, or an IOException that names the codec error.
     */
    private ListenableFuture<File> saveBitmapToFile(final Bitmap bitmap, final String path) throws IOException {

        final SettableFuture<File> future = SettableFuture.create();

        final AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(
                    Void... params) {
                ViewBuffer buffer = new ViewBuffer();
                buffer.setBitmap(bitmap);

                NativeSessionHandle session = buffer.getSession();
                ExportOptions options = new ExportOptions(100, UIImageOrientation.ImageRotate0);
                File destFile = new File(path);
                ExifInterface writer = null;
                // The geoInfo built in this block is used only for its coordinates; only the EXIF
                // writer reaches the encoder.
                if (QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
                    Location location = LocationTracker.getInstance().getLastLocation();
                    if (location != null) {
                        Exporter.GeoInfo geoInfo = new Exporter.GeoInfo();
                        geoInfo.enabled = true;
                        geoInfo.latitude = location.getLatitude();
                        geoInfo.longitude = location.getLongitude();

                        writer = new ExifInterface();
                        writer.setTags(Exporter.DEFAULT_EXIF_TAGS);
                        writer.addGpsTags(location.getLatitude(), location.getLongitude());
                    }
                }
                UIImageCodecErrorCode err = nativeExporter.exportImage(
                        destFile.getPath(), session, options, writer);

                if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                    // The temporary buffer is released on failure too, so the bitmap's native copy
                    // is never kept.
                    buffer.release();
                    future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + err));
                } else {
                    // On success the buffer is released once the file is written.
                    buffer.release();
                    future.set(destFile);
                }
                return null;
            }
        };
        task.executeOnExecutor(exportExecutor);
        return future;
    }

    /**
     * Resolves the purchase status for dataCenter and pairs it with the filter GUID once it is
     * available. A failed status lookup fails the returned future and so the export chain.
     */
    private static ListenableFuture<FilterInfo> wrapFilter(final DataEditCenter dataCenter, final String filterGuid) throws Exception {
        return FutureChain.of(PurchaseHandler.getPurchaseStatus(dataCenter)).thenApply(info -> new FilterInfo(filterGuid, info));
    }

    /**
     * Carries the filter GUID and the purchase check result into the metadata step. An empty
     * filterGuid makes saveAlbumFromBitmap use SupportMode.ALL instead of LIVE. buildMetadata
     * reads filterInfo for the purchased flag and the collection GUID.
     */
    static final class FilterInfo {
        final String filterGuid;
        final PurchaseHandler.IapCheckResult filterInfo;

        FilterInfo(String filterGuid, PurchaseHandler.IapCheckResult filterInfo) {
            this.filterGuid = filterGuid;
            this.filterInfo = filterInfo;
        }
    }

    /**
     * Deletes every entry in the metadata folder whose extension equals the argument, ignoring
     * case. For example, "JPG" removes both a.jpg and b.JPG. Directories that match are removed
     * with their contents.
     */
    public static void deleteMatchingFiles(final String photoFileName) {
        FilenameFilter fnf = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return photoFileName.equalsIgnoreCase(FileUtils.getExtension(new File(name)));
            }
        };

        File fileObj = new File(METADATA_DIR);
        File[] files = fileObj.listFiles(fnf);
        // listFiles returns null when the folder is missing or unreadable; then there is nothing
        // to delete.
        if (files == null) {
            return;
        }

        for (File file : files) {
            FileUtils.deleteRecursively(file);
        }
    }

    /**
     * Builds the metadata set for one export, named after photoFile's base name: the original
     * image as .jpg, the look file moved in as .mklk, and the JSON written last. Every failure,
     * including the ten second timeout on the original copy, is logged here and not thrown. The
     * export chain therefore goes on, possibly with only part of the set written.
     */
    static void saveCloudAlbumData(final long imageId, final File photoFile, final long width, final long height, final String look, final FilterInfo stateFilter, final String guid) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extra = new CloudAlbumService.ExtraUploadDesc();
            String baseName = FileUtils.getBaseName(photoFile.getPath());
            // origPath always ends in .jpg, whatever the format of the stored original.
            extra.origPath = METADATA_DIR + "/" + baseName + ".jpg";
            // Blocks the calling thread for up to ten seconds; on timeout the rest of the metadata
            // is skipped.
            saveOriginalImage(imageId, extra.origPath).get(10, TimeUnit.SECONDS);

            DataEditCenter dataCenter = BeautifierHolder.currentEditSnapshot();
            if (!TextUtils.isEmpty(look)) {
                // The look file is built from the current edit snapshot, with guid as the last
                // argument and a null support mode.
                File src = new File(TemplateUtils.buildLookPath(dataCenter, null, guid));
                File dst = new File(METADATA_DIR, baseName + ".mklk");
                // The look file is moved, not copied, and lookPath is set only when the move
                // succeeded.
                if (src.renameTo(dst)) {
                    extra.lookPath = dst.getPath();
                }
            }

            // The JSON uses the same snapshot as the look file, so both describe the same edit.
            extra.metadata = buildMetadata(dataCenter, look, stateFilter, width, height);
            // Written after the .jpg and .mklk, so a JSON file appears only when the steps before
            // it did not throw.
            Files.asCharSink(new File(METADATA_DIR, baseName + ".json"), Charsets.UTF_8).write(extra.toString());
        } catch (Throwable e) {
            Log.error("CloudAlbumExporter", "saveCloudAlbumData", e);
        }
    }

    /**
     * Same layout as saveCloudAlbumData, but the original comes from a bitmap and the edit data is
     * passed in rather than taken from a snapshot. The look path is built in the folder set
     * through setExportFolder. Errors are logged and swallowed in the same way.
     */
    final void saveAlbumFromBitmap(
                final Bitmap bitmap,
                final File photoFile,
                final long width,
                final long height,
                final String look,
                DataEditCenter dataCenter,
                final FilterInfo stateFilter
        ) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extra = new CloudAlbumService.ExtraUploadDesc();
            String baseName = FileUtils.getBaseName(photoFile.getPath());
            extra.origPath = METADATA_DIR + "/" + baseName + ".jpg";
            // Waits up to ten seconds for the encode, which runs on the same four-thread pool.
            saveBitmapToFile(bitmap, extra.origPath).get(10, TimeUnit.SECONDS);

            if (!TextUtils.isEmpty(look)) {
                // Empty filter GUID chooses SupportMode.ALL, a non-empty one LIVE. The stored
                // export folder is read here and cleared on the next line, so it serves a single
                // look.
                File src = new File(TemplateUtils.buildLookPath(dataCenter, TextUtils.isEmpty(stateFilter.filterGuid) ? PanelDataCenter.SupportMode.ALL : PanelDataCenter.SupportMode.LIVE, getExportFolder()));
                resetExportFolder();
                File dst = new File(METADATA_DIR, baseName + ".mklk");
                // Move, not copy; lookPath stays unset when the rename fails, for example across
                // file systems.
                if (src.renameTo(dst)) {
                    extra.lookPath = dst.getPath();
                }
            }

            extra.metadata = buildMetadata(dataCenter, look, stateFilter, width, height);
            Files.asCharSink(new File(METADATA_DIR, baseName + ".json"), Charsets.UTF_8).write(extra.toString());
        } catch (Throwable e) {
            Log.error("CloudAlbumExporter", "saveCloudAlbumData", e);
        }
    }

    /**
     * Fills a CloudAlbumDetailMetadata with fixed version strings, the look and filter GUIDs and
     * the exported size, then with every applied feature, and returns its string form.
     * photoInfo.after must already exist on a new instance; the checks throw otherwise, and the
     * caller logs that.
     */
    private static String buildMetadata(final DataEditCenter dataCenter, final String look, final FilterInfo stateFilter, final long width, final long height) {
        CloudAlbumDetailMetadata additional = new CloudAlbumDetailMetadata();
        additional.makeupVer = "38.0";
        additional.lookGuid = look;
        additional.filterGuid = stateFilter.filterGuid;
        Checks.checkNotNull(additional.photoInfo);
        Checks.checkNotNull(additional.photoInfo.after);
        // Sizes are cast to int; values fit for any real image.
        additional.photoInfo.after.width = (int) width;
        additional.photoInfo.after.height = (int) height;

        // Collection fields are added only for purchased content; CoGuid is set only when the
        // collection GUID is non-empty.
        if (stateFilter.filterInfo.purchased) {
            additional.CoVer = "4.0";
            additional.actionType = "MkCollection";
            if (!TextUtils.isEmpty(stateFilter.filterInfo.collectionGuid)) {
                additional.CoGuid = stateFilter.filterInfo.collectionGuid;
            }
        }
        Serializers.fillFeatures(dataCenter, additional);
        return additional.toString();
    }

    /**
     * Per-feature writers that copy one edit item each from a DataEditCenter into the matching
     * field of the metadata object.
     */
    private static class Serializers {

        /**
         * Builds a serializer list over one shared metadata object. For each applied beauty mode
         * it runs every serializer whose mode matches. A mode with no match, or a serializer that
         * throws, only stops the serializers still left for that mode; the other modes are still
         * written.
         */
        static void fillFeatures(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
            ImmutableList<FeatureSerializer> serializers = ImmutableList.<FeatureSerializer>of(
                    new BlushSerializer(dataCenter, additional),
                    new SkinTonerSerializer(dataCenter, additional),
                    new EyeShadowSerializer(dataCenter, additional),
                    new EyeContactSerializer(dataCenter, additional),
                    new EyeBrowSerializerAlias(dataCenter, additional),
                    new EyeLinerSerializer(dataCenter, additional),
                    new EyeLashSerializer(dataCenter, additional),
                    new EyeLashSerializer(dataCenter, additional),
                    new LipstickSerializer(dataCenter, additional),
                    new WigSerializer(dataCenter, additional),
                    new HairDyeSerializer(dataCenter, additional),
                    new EyeWearSerializer(dataCenter, additional),

                    new HairBandSerializer(dataCenter, additional),
                    new NecklaceSerializer(dataCenter, additional),
                    new EarringsSerializer(dataCenter, additional),
                    new HatSerializer(dataCenter, additional),
                    new FaceContourSerializer(dataCenter, additional),
                    new FaceHighlightSerializer(dataCenter, additional),
                    new FaceArtSerializer(dataCenter, additional),
                    new DoubleEyelidSerializer(dataCenter, additional)
            );

            // The try sits inside the loop, so one failing mode cannot stop the modes after it.
            for (BeautyMode beautyMode : dataCenter.getAppliedEffects()) {
                try {
                    for (FeatureSerializer fSer : filterSerializers(serializers, beautyMode)) {
                        fSer.serialize();
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Matches by enum identity and keeps list order. More than one serializer can match a
         * mode, and each of them runs. An empty result throws, which fillFeatures catches to skip
         * the mode.
         */
        static List<FeatureSerializer> filterSerializers(Iterable<FeatureSerializer> serializers, BeautyMode mode) {
            List<FeatureSerializer> result = new ArrayList<FeatureSerializer>();
            for (FeatureSerializer serializer : serializers) {
                if (serializer.getBeautyMode() == mode) {
                    result.add(serializer);
                }
            }
            if (CollectionUtils.isEmpty((Collection) result)) {
                throw new UnsupportedOperationException("Can't find a FeatureSerializer");
            }
            return result;
        }

        /**
         * Base writer: subclasses choose the edit item, the metadata field, the mode and the SKU
         * item id. getFeature implementations create their field on first use and return the same
         * object afterwards, so serializers for one mode add to a single entry.
         */
        static abstract class FeatureSerializer {

            final DataEditCenter dataCenter;

            final CloudAlbumDetailMetadata additional;

            FeatureSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                this.dataCenter = dataCenter;
                this.additional = additional;
            }

            /**
             * SKU ids are written only for non-builtin SKUs. Patterns become a one-element list or
             * null. Colours are written only when the feature is a ColorFeature and the colour
             * list is non-empty; otherwise the colours field is left as it was.
             */
            void serialize() {
                final DataEditItem state = getState();
                final Feature feature = getFeature();
                if (!isDefaultSku()) {
                    feature.skuId = state.getSku().getGuid();
                    feature.skuItemId = getSkuItemId();
                }

                feature.patternGuids = TextUtils.isEmpty(state.getPatternGuid()) ? null : Lists.newArrayList(state.getPatternGuid());

                final Collection<YMKPrimitiveData.Color> colors = getColors();
                // An empty colour list still leaves the SKU and pattern fields written above.
                if (CollectionUtils.isEmpty((Collection) colors)) {
                    return;
                }

                if (feature instanceof ColorFeature) {
                    ColorFeature colorFeature = (ColorFeature) feature;
                    // Replaces any colours already present, so the last serializer to reach this
                    // point for a feature decides them.
                    colorFeature.colors = new ArrayList<Color>();
                    for (YMKPrimitiveData.Color color : colors) {
                        Color jsColor = new Color();
                        jsColor.rgb = TemplateUtils.toRgb(color.getColor());
                        // The item's own intensity wins unless it is -1.
                        jsColor.intensity = adjustIntensity(state.getIntensity(), color.getIntensity());
                        jsColor.shimmer = color.isShimmer() ? 1 : 0;
                        colorFeature.colors.add(jsColor);
                    }
                }
            }

            boolean isDefaultSku() {
                return SkuManager2.isBuiltinSku(getState().getSku());
            }

            Collection<YMKPrimitiveData.Color> getColors() {
                return getState().getColors();
            }

            /**
             * A state of -1 means "use each colour's own intensity". For example (-1, 60) gives
             * 60, while (40, 60) gives 40.
             */
            int adjustIntensity(int state, int color) {
                return (state == -1) ? color : state;
            }

            abstract DataEditItem getState();

            abstract Feature getFeature();

            abstract BeautyMode getBeautyMode();

            abstract String getSkuItemId();
        }

        /**
         * Blush writes the full palette of its SKU item, not just the chosen colours.
         */
        static class BlushSerializer extends FeatureSerializer {

            BlushSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getBlush();
            }

            @Override
            Feature getFeature() {
                if (additional.blush == null) {
                    additional.blush = new ColorFeature();
                }
                return additional.blush;
            }

            @Override
            Collection<YMKPrimitiveData.Color> getColors() {
                final DataEditItem state = getState();
                // No chosen colours means no colours in the JSON, even when the palette has some.
                if (CollectionUtils.isEmpty((Collection) state.getColors())) {
                    return Collections.emptyList();
                }
                List<YMKPrimitiveData.Color> results = new SkuUnit2.Palette(state.getSku(), state.getItemGuid()).getColors();
                // Every palette colour gets the first chosen colour's intensity; for example,
                // three palette colours and a first intensity of 70 give three entries at 70. The
                // colour objects the palette returned are changed in place.
                for (YMKPrimitiveData.Color value : results) {
                    value.setIntensity(state.getColors().get(0).getIntensity());
                }
                return results;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.BLUSH;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Uses the base behaviour unchanged for the skin toner item.
         */
        static class SkinTonerSerializer extends FeatureSerializer {

            SkinTonerSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getSkinTonerItem();
            }

            @Override
            Feature getFeature() {
                if (additional.skin_toner == null) {
                    additional.skin_toner = new ColorFeature();
                }
                return additional.skin_toner;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.SKIN_TONER;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Uses the base behaviour unchanged for the eye shadow item.
         */
        static class EyeShadowSerializer extends FeatureSerializer {

            EyeShadowSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getEyeShadow();
            }

            @Override
            Feature getFeature() {
                if (additional.eye_shadow == null) {
                    additional.eye_shadow = new ColorFeature();
                }
                return additional.eye_shadow;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.EYE_SHADOW;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Writes the pattern GUID as the SKU item id and adds the lens radius after the base
         * fields.
         */
        static class EyeContactSerializer extends FeatureSerializer {

            EyeContactSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            void serialize() {
                super.serialize();
                // The size is truncated to an int; for example 12.8 becomes 12.
                getEyeContact().radius = (int) dataCenter.getEyeContact().getSize();
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getEyeContact();
            }

            @Override
            Feature getFeature() {
                if (additional.eye_contact == null) {
                    additional.eye_contact = new EyeContact();
                }
                return additional.eye_contact;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.EYE_CONTACT;
            }

            @Override
            String getSkuItemId() {
                return getState().getPatternGuid();
            }

            private EyeContact getEyeContact() {
                return (EyeContact) getFeature();
            }
        }

        /**
         * After the base fields it always writes the hidden intensity. The five brow shape values
         * are written only when the eyebrow is 3D; otherwise they keep the defaults of a new
         * Eyebrow.
         */
        static class EyeBrowSerializerAlias extends FeatureSerializer {

            EyeBrowSerializerAlias(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            private Eyebrow getEyebrow() {
                return (Eyebrow) getFeature();
            }

            @Override
            void serialize() {
                super.serialize();
                getEyebrow().hiddenIntensity = dataCenter.getEyebrow().getHiddenIntensity();
                if (dataCenter.getEyebrow().isThreeD()) {
                    getEyebrow().browdefinition = dataCenter.getEyebrow().getIntensity();
                    getEyebrow().browcurvature = dataCenter.getEyebrow().getShape();
                    getEyebrow().browthickness = dataCenter.getEyebrow().getThickness();
                    getEyebrow().browpositionx = dataCenter.getEyebrow().getPositionX();
                    getEyebrow().browpositiony = dataCenter.getEyebrow().getPositionY();
                }
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getEyebrow();
            }

            @Override
            Feature getFeature() {
                if (additional.eye_brow == null) {
                    additional.eye_brow = new Eyebrow();
                }
                return additional.eye_brow;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.EYE_BROW;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Reads the data center's current item as the eye liner state and otherwise follows the
         * base behaviour.
         */
        static class EyeLinerSerializer extends FeatureSerializer {

            EyeLinerSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getCurrentItem();
            }

            @Override
            Feature getFeature() {
                if (additional.eye_line == null) {
                    additional.eye_line = new ColorFeature();
                }
                return additional.eye_line;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.EYE_LINES;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Uses the base behaviour for the eye lash item, with the item GUID as SKU item id.
         */
        static class EyeLashSerializer extends FeatureSerializer {

            EyeLashSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getEyeLashes();
            }

            @Override
            Feature getFeature() {
                if (additional.eye_lash == null) {
                    additional.eye_lash = new ColorFeature();
                }
                return additional.eye_lash;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.EYE_LASHES;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Adds the lipstick style GUID after the base fields. It prefers the style id stored on
         * the item and falls back to the style registered for the item GUID. When neither exists,
         * styleGuid becomes null.
         */
        static class LipstickSerializer extends FeatureSerializer {

            LipstickSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            void serialize() {
                super.serialize();
                DataEditItem state = getState();
                Lipstick lipstick = getLipstick();
                String value = state.getLipstickStyleId();
                if (TextUtils.isEmpty(value)) {
                    LipstickStyle style = PanelDataCenter.getLipstickStyle(state.getItemGuid());
                    value = (style != null) ? style.getGuid() : null;
                }
                lipstick.styleGuid = value;
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getLipstickItem();
            }

            @Override
            Feature getFeature() {
                if (additional.lipstick == null) {
                    additional.lipstick = new Lipstick();
                }
                return additional.lipstick;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.LIP_STICK;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }

            private Lipstick getLipstick() {
                return (Lipstick) getFeature();
            }
        }

        /**
         * Writes the pattern GUID as SKU item id and inverts intensities on a 0 to 100 scale.
         */
        static class WigSerializer extends FeatureSerializer {

            WigSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            void serialize() {
                super.serialize();
                DataEditItem state = getState();
                getFeature();
                PanelDataCenter.getPattern(state.getPatternGuid());
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getWig();
            }

            @Override
            Feature getFeature() {
                if (additional.wig == null) {
                    additional.wig = new ColorFeature();
                }
                return additional.wig;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.WIG;
            }

            @Override
            String getSkuItemId() {
                return getState().getPatternGuid();
            }

            @Override
            int adjustIntensity(int state, int color) {
                // For example, state 30 gives 70; state -1 with colour intensity 80 gives 20.
                return 100 - ((state == -1) ? color : state);
            }
        }

        /**
         * Replaces the base serialize. When the item has a SKU set, it lists one SKU and item id
         * per palette GUID instead of a single SKU. Colours may be written in reverse order, and
         * shimmer is always 0.
         */
        static class HairDyeSerializer extends FeatureSerializer {

            HairDyeSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            void serialize() {
                HairDyeEditData state = (HairDyeEditData) getState();
                HairDye feature = getHairDye();
                if (!isDefaultSku()) {
                    // A non-empty SKU set takes precedence over the item's single SKU; both are
                    // skipped for builtin SKUs.
                    if (!TextUtils.isEmpty(state.getSkuSetGuid())) {
                        feature.skuSetId = state.getSkuSetGuid();
                        feature.items = new ArrayList<Item>();
                        for (String guid : state.getPaletteGuids()) {
                            ColorSample sample = PanelDataCenter.getPalette(guid);
                            Item item = new Item();
                            item.skuId = sample.getSkuGuid();
                            item.skuItemId = sample.getSkuItemId();
                            feature.items.add(item);
                        }
                    } else {
                        feature.skuId = state.getSku().getGuid();
                        feature.skuItemId = getSkuItemId();
                    }
                }
                feature.patternGuids = TextUtils.isEmpty(state.getPatternGuid()) ? null : Lists.newArrayList(state.getPatternGuid());

                final Collection<YMKPrimitiveData.Color> colors = getColors();
                if (CollectionUtils.isEmpty((Collection) colors)) {
                    return;
                }

                feature.colors = new ArrayList<Color>();
                // The cast assumes getColors returns a List; the base implementation returns the
                // item's own colours.
                List<YMKPrimitiveData.Color> colorValues = (List<YMKPrimitiveData.Color>) colors;
                boolean reversed = state.isReversed();
                for (int i1 = 0; i1 < colorValues.size(); ++i1) {
                    // Reversed order walks from the end: with three colours, i1 = 0 reads index 2
                    // and i1 = 2 reads index 0.
                    int reverseI = reversed ? colorValues.size() - 1 - i1 : i1;
                    YMKPrimitiveData.Color color = colorValues.get(reverseI);

                    Color jsColor = new Color();
                    jsColor.rgb = TemplateUtils.toRgb(color.getColor());
                    jsColor.intensity = adjustIntensity(state.getIntensity(), color.getIntensity());
                    jsColor.shimmer = 0;
                    feature.colors.add(jsColor);
                }
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getHairDyeData();
            }

            @Override
            Feature getFeature() {
                if (additional.hair_dye == null) {
                    additional.hair_dye = new HairDye();
                }
                return additional.hair_dye;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.HAIR_DYE;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }

            private HairDye getHairDye() {
                return (HairDye) getFeature();
            }
        }

        /**
         * Eye wear is a plain Feature, so only SKU and pattern fields are written; the base method
         * skips colours for it.
         */
        static class EyeWearSerializer extends FeatureSerializer {

            EyeWearSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getEyeWear();
            }

            @Override
            Feature getFeature() {
                if (additional.eye_wear == null) {
                    additional.eye_wear = new Feature();
                }
                return additional.eye_wear;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.EYE_WEAR;
            }

            @Override
            String getSkuItemId() {
                return getState().getPatternGuid();
            }
        }

        /**
         * After the base fields, replaces the single pattern GUID with the item's full GUID list,
         * or null when that list is empty. Its SKU item id is always the empty string.
         */
        static class FaceArtSerializer extends FeatureSerializer {

            FaceArtSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            void serialize() {
                super.serialize();
                FaceArtData state = dataCenter.getFaceArt();
                // The list is cast to ArrayList, so getGuids must return one.
                getFeature().patternGuids = CollectionUtils.isEmpty((Collection) state.getGuids()) ? null : (ArrayList) state.getGuids();
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getFaceArt();
            }

            @Override
            Feature getFeature() {
                if (additional.face_art == null) {
                    additional.face_art = new ColorFeature();
                }
                return additional.face_art;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.FACE_ART;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }

        /**
         * Plain Feature: SKU, pattern GUID as item id, no colours.
         */
        static class NecklaceSerializer extends FeatureSerializer {

            NecklaceSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getNecklace();
            }

            @Override
            Feature getFeature() {
                if (additional.necklace == null) {
                    additional.necklace = new Feature();
                }
                return additional.necklace;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.NECKLACE;
            }

            @Override
            String getSkuItemId() {
                return getState().getPatternGuid();
            }
        }

        /**
         * Plain Feature for earrings: SKU, pattern GUID as item id, no colours.
         */
        static class EarringsSerializer extends FeatureSerializer {

            EarringsSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getEarrings();
            }

            @Override
            Feature getFeature() {
                if (additional.earrings == null) {
                    additional.earrings = new Feature();
                }
                return additional.earrings;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.EARRINGS;
            }

            @Override
            String getSkuItemId() {
                return getState().getPatternGuid();
            }
        }

        /**
         * Plain Feature for hats: SKU, pattern GUID as item id, no colours.
         */
        static class HatSerializer extends FeatureSerializer {

            HatSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getHat();
            }

            @Override
            Feature getFeature() {
                if (additional.hat == null) {
                    additional.hat = new Feature();
                }
                return additional.hat;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.HAT;
            }

            @Override
            String getSkuItemId() {
                return getState().getPatternGuid();
            }
        }

        /**
         * Writes only the colour at the item's colour index. Intensity is taken straight from that
         * colour, with no item-level override, and shimmer is always 0.
         */
        static class FaceContourSerializer extends FeatureSerializer {

            FaceContourSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getContourItem();
            }

            @Override
            Feature getFeature() {
                if (additional.face_contour == null) {
                    additional.face_contour = new ColorFeature();
                }
                return additional.face_contour;
            }

            @Override
            Collection<YMKPrimitiveData.Color> getColors() {
                int colorId = dataCenter.getContourItem().getColorIndex();
                Collection collection = new ArrayList<YMKPrimitiveData.Color>();
                // Index 2 selects the third colour. A negative index or an empty list gives no
                // colour, so the colours field is left untouched.
                if (!CollectionUtils.isEmpty((Collection) dataCenter.getContourItem().getColors()) && colorId >= 0) {
                    collection.add(dataCenter.getContourItem().getColors().get(colorId));
                }
                return collection;
            }

            @Override
            void serialize() {
                final DataEditItem state = getState();
                final Feature feature = getFeature();
                if (!isDefaultSku()) {
                    feature.skuId = state.getSku().getGuid();
                    feature.skuItemId = getSkuItemId();
                }

                feature.patternGuids = TextUtils.isEmpty(state.getPatternGuid()) ? null : Lists.newArrayList(state.getPatternGuid());

                final Collection<YMKPrimitiveData.Color> colors = getColors();
                if (CollectionUtils.isEmpty((Collection) colors)) {
                    return;
                }

                if (feature instanceof ColorFeature) {
                    ColorFeature colorFeature = (ColorFeature) feature;
                    colorFeature.colors = new ArrayList<Color>();
                    for (YMKPrimitiveData.Color color : colors) {
                        Color jsColor = new Color();
                        jsColor.rgb = TemplateUtils.toRgb(color.getColor());
                        jsColor.intensity = color.getIntensity();
                        jsColor.shimmer = 0;
                        colorFeature.colors.add(jsColor);
                    }
                }
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Plain Feature for the hair band: SKU, pattern GUID as item id, no colours.
         */
        static class HairBandSerializer extends FeatureSerializer {

            HairBandSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getHairBand();
            }

            @Override
            Feature getFeature() {
                if (additional.hair_band == null) {
                    additional.hair_band = new Feature();
                }
                return additional.hair_band;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.HAIR_BAND;
            }

            @Override
            String getSkuItemId() {
                return getState().getPatternGuid();
            }
        }

        /**
         * Reads the highlight item and, like the contour writer, keeps only the colour at its
         * colour index with that colour's own intensity.
         */
        static class FaceHighlightSerializer extends FeatureSerializer {

            FaceHighlightSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getHighlightItem();
            }

            @Override
            Feature getFeature() {
                if (additional.face_highlight == null) {
                    additional.face_highlight = new ColorFeature();
                }
                return additional.face_highlight;
            }

            @Override
            Collection<YMKPrimitiveData.Color> getColors() {
                int colorId = dataCenter.getHighlightItem().getColorIndex();
                Collection collection = new ArrayList<YMKPrimitiveData.Color>();
                // A negative colour index or an empty colour list writes no colours.
                if (!CollectionUtils.isEmpty((Collection) dataCenter.getHighlightItem().getColors()) && colorId >= 0) {
                    collection.add(dataCenter.getHighlightItem().getColors().get(colorId));
                }
                return collection;
            }

            @Override
            void serialize() {
                final DataEditItem state = getState();
                final Feature feature = getFeature();
                if (!isDefaultSku()) {
                    feature.skuId = state.getSku().getGuid();
                    feature.skuItemId = getSkuItemId();
                }

                feature.patternGuids = TextUtils.isEmpty(state.getPatternGuid()) ? null : Lists.newArrayList(state.getPatternGuid());

                final Collection<YMKPrimitiveData.Color> colors = getColors();
                if (CollectionUtils.isEmpty((Collection) colors)) {
                    return;
                }

                if (feature instanceof ColorFeature) {
                    ColorFeature colorFeature = (ColorFeature) feature;
                    colorFeature.colors = new ArrayList<Color>();
                    for (YMKPrimitiveData.Color color : colors) {
                        Color jsColor = new Color();
                        jsColor.rgb = TemplateUtils.toRgb(color.getColor());
                        jsColor.intensity = color.getIntensity();
                        jsColor.shimmer = 0;
                        colorFeature.colors.add(jsColor);
                    }
                }
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getState().getItemGuid();
            }
        }

        /**
         * Double eyelid uses the base behaviour with an empty SKU item id.
         */
        static class DoubleEyelidSerializer extends FeatureSerializer {

            DoubleEyelidSerializer(DataEditCenter dataCenter, CloudAlbumDetailMetadata additional) {
                super(dataCenter, additional);
            }

            @Override
            DataEditItem getState() {
                return dataCenter.getDoubleEyelid();
            }

            @Override
            Feature getFeature() {
                if (additional.eye_lid == null) {
                    additional.eye_lid = new ColorFeature();
                }
                return additional.eye_lid;
            }

            @Override
            BeautyMode getBeautyMode() {
                return BeautyMode.DOUBLE_EYELID;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }
    }
}
