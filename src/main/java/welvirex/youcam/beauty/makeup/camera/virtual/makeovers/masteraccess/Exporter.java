package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.youcammakeup.jniproxy.ExportOptions;
import com.cyberlink.youcammakeup.jniproxy.NativeExporter;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.FileUtils;

import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DevelopSetting;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LocationTracker;

/**
 * Exports photos: an image's engine buffer (or a bitmap) written as a JPEG into the app's folder
 * in the shared pictures folder (the consultation mode's own folder inside it) and told to the
 * media store, with the EXIF tags and, when asked, the place it was taken. Also names new files
 * there and tells the media store of deleted ones.
 */
public final class Exporter {

    /** The EXIF tags every exported photo carries. */
    public static final List<String> DEFAULT_EXIF_TAGS = Collections.unmodifiableList(Arrays.asList(
            android.media.ExifInterface.TAG_DATETIME, android.media.ExifInterface.TAG_MAKE,
            android.media.ExifInterface.TAG_MODEL, android.media.ExifInterface.TAG_ORIENTATION));

    private static final ListeningExecutorService EXECUTOR =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    private static String sdCardPath = "";
    /** Set once the save folder has been found or made, so later saves skip the check. */
    private static volatile boolean saveFolderReady;
    /** Paths already handed out for new photos, so that a file not yet written is not handed out again. */
    private static final Set<String> ISSUED_PATHS = new HashSet<>();

    private final NativeExporter nativeExporter = new NativeExporter();

    /** Saves a bitmap as a new photo with the given settings; gives the file. */
    public final Function<Pair<Bitmap, Defaults>, File> saveToFile = new Function<Pair<Bitmap, Defaults>, File>() {
        @Override
        public File apply(Pair<Bitmap, Defaults> pair) throws Exception {
            return export(UIImageOrientation.ImageRotate0, new ViewBuffer(pair.first), false, pair.second).get().getFile();
        }
    };

    public Exporter() {
        nativeExporter.setStreamFactory(Exporter::openOutputStream);
    }

    /** The settings of an export. */
    public static final class Defaults {
        public static final Defaults DEFAULT = new Defaults(100);

        /** JPEG quality, 0 to 100. */
        public final int quality;

        public Defaults(int quality) {
            this.quality = quality;
        }
    }

    /** A finished export: the photo file and the image it was made from (-1 for none). */
    public static final class ExportResult {
        private final long imageId;
        private final File file;

        public ExportResult(long imageId, File file) {
            this.imageId = imageId;
            this.file = file;
        }

        public long getImageId() {
            return imageId;
        }

        public File getFile() {
            return file;
        }

        /** The saved photo's path. */
        public String getOutput() {
            return file.getPath();
        }

        /** The saved photo's id in the album (its media store file row), -1 when it is not there. */
        public long getPhotoId() {
            return AlbumRepository.getPhotoFileDao().getId(file.getPath());
        }
    }

    /** Why an export failed: a step of this class, or the engine's codec. */
    public static final class Error {
        public enum JavaError {
            MakeDirs, OutOfMemory, InvalidBuffer, FileNotFound, UnsupportExportFormat
        }

        private final JavaError javaError;
        private final UIImageCodecErrorCode codecError;

        public Error(JavaError error) {
            javaError = error;
            codecError = null;
        }

        public Error(UIImageCodecErrorCode error) {
            javaError = null;
            codecError = error;
        }

        @Override
        public String toString() {
            return javaError != null ? javaError.name() : String.valueOf(codecError);
        }
    }

    /** Where a photo was taken. */
    public static final class GeoInfo {
        public boolean enabled;
        public double latitude;
        public double longitude;
    }

    public static Exception toException(Error error) {
        return new IOException("Export failed: " + error);
    }

    /** The EXIF to write: the original photo's tags that the writer read, with the default tags. */
    public static ExifInterface mergeExif(ExifInterface writer) {
        writer.setTags(DEFAULT_EXIF_TAGS);
        return writer;
    }

    /** The place that the EXIF holds, or null. */
    public static GeoInfo toGeoInfo(ExifInterface exif) {
        final double[] latLong = exif != null ? exif.getLatLong() : null;
        if (latLong == null) {
            return null;
        }
        final GeoInfo geoInfo = new GeoInfo();
        geoInfo.enabled = true;
        geoInfo.latitude = latLong[0];
        geoInfo.longitude = latLong[1];
        return geoInfo;
    }

    public static OutputStream openOutputStream(String path) throws FileNotFoundException {
        return new FileOutputStream(path);
    }

    /** Moves a written photo to its place in the gallery folder and tells the media store. */
    public static boolean moveToGallery(String source, String target, String mimeType) throws IOException {
        FileUtils.move(new File(source), new File(target));
        MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{target}, new String[]{mimeType}, null);
        return true;
    }

    /** The export's result, or its failure when the engine reported an error. */
    public static ListenableFuture<ExportResult> finishExport(long imageId, File file, UIImageCodecErrorCode err, ViewBuffer buffer,
                                                              UIImageOrientation orientation, GeoInfo geoInfo) {
        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
            file.delete();
            return Futures.immediateFailedFuture(toException(new Error(err)));
        }
        return Futures.immediateFuture(new ExportResult(imageId, file));
    }

    /** Exports the image's buffer (the given one, or the engine's when null) as a new photo. */
    public static ListenableFuture<ExportResult> export(long imageId, ViewBuffer buffer, Defaults defaults) {
        if (buffer != null) {
            return Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, buffer, false, defaults);
        }
        final ViewBuffer held = ViewEngine.getInstance().getBuffer(imageId);
        final ListenableFuture<ExportResult> future = Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, held, false, defaults);
        if (held != null) {
            future.addListener(held::unlock, MoreExecutors.directExecutor());
        }
        return future;
    }

    /**
     * The image as an export task gives it: a task whose result buffer is the image at full size
     * (developed with the setting, or as it stands when null), a new buffer that the caller
     * releases.
     */
    public static ListenableFuture<BeautifierTaskInfo> loadTaskInfo(long imageId, DevelopSetting setting) {
        final ViewBuffer buffer = ViewEngine.getInstance().getBuffer(imageId, 1.0, setting);
        if (buffer == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().export().outputBuffer().build();
        info.setResultBuffer(buffer);
        return Futures.immediateFuture(info);
    }

    /** Exports a bitmap as a new photo. */
    public static ListenableFuture<ExportResult> export(Bitmap bitmap, Defaults defaults) {
        return Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, new ViewBuffer(bitmap), false, defaults);
    }

    /**
     * Exports the buffer as a new photo in the save folder (the consultation mode's folder in
     * consultation mode); withGeoTags adds the last known place.
     */
    public ListenableFuture<ExportResult> export(final UIImageOrientation orientation, final ViewBuffer buffer,
                                                 final boolean withGeoTags, final Defaults defaults) {
        final boolean quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        final SettableFuture<ExportResult> future = SettableFuture.create();
        if (!checkSaveFolder(future, new File(quickLaunch ? getQuickLaunchFolder() : getSaveFolder()))) {
            return future;
        }
        final String path = quickLaunch ? getQuickLaunchFilePath() : getNewFilePath();
        final Location location = withGeoTags ? LocationTracker.getInstance().getLastLocation() : null;
        future.setFuture(Futures.transform(exportToFile(orientation, buffer, path, defaults, location), result -> {
            MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{path}, new String[]{"image/jpeg"}, null);
            return result;
        }, MoreExecutors.directExecutor()));
        return future;
    }

    /** Writes the buffer as a JPEG file at the path. */
    public ListenableFuture<ExportResult> exportToFile(UIImageOrientation orientation, ViewBuffer buffer, String path, Defaults defaults) {
        return exportToFile(orientation, buffer, path, defaults, null);
    }

    private ListenableFuture<ExportResult> exportToFile(final UIImageOrientation orientation, final ViewBuffer buffer,
                                                        final String path, final Defaults defaults, final Location location) {
        if (buffer == null || buffer.getSession() == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        return Futures.submitAsync(() -> {
            final ExifInterface exif = new ExifInterface();
            exif.setTags(DEFAULT_EXIF_TAGS);
            if (location != null) {
                exif.addGpsTags(location.getLatitude(), location.getLongitude());
            }
            final UIImageCodecErrorCode err = nativeExporter.exportImage(path, buffer.getSession(),
                    new ExportOptions(defaults.quality, orientation), exif);
            return finishExport(-1L, new File(path), err, buffer, orientation, toGeoInfo(exif));
        }, EXECUTOR);
    }

    /** Reads the external storage path that getSdCardPath reports. */
    public static void prepare() {
        sdCardPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getPath() : "";
    }

    public static String getSdCardPath() {
        return sdCardPath;
    }

    /** The folder photos are saved to, named after the app. */
    public static String getSaveFolder() {
        final Context context = AppContext.getContext();
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name)).getPath();
    }

    /** The folder the consultation (quick launch) mode saves its photos to. */
    public static String getQuickLaunchFolder() {
        return getSaveFolder() + "/QuickLaunch";
    }

    /** True once the save folder is known to exist. */
    public static boolean skipSaveFolderCheck() {
        return saveFolderReady;
    }

    /**
     * Makes the folder when it is missing. On failure the future (when there is one) fails with
     * the reason, and false is returned.
     */
    public static boolean checkSaveFolder(SettableFuture<?> future, File folder) {
        if (folder.isDirectory() || folder.mkdirs()) {
            saveFolderReady = true;
            return true;
        }
        if (future != null) {
            future.setException(new IOException("Cannot create folder " + folder));
        }
        return false;
    }

    /** A new photo file in the save folder, named by the time, never an existing one. */
    public static String getNewFilePath() {
        return newFilePath(getSaveFolder());
    }

    public static String getQuickLaunchFilePath() {
        return newFilePath(getQuickLaunchFolder());
    }

    private static synchronized String newFilePath(String folder) {
        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, name + ".jpg");
        for (int i = 1; file.exists() || ISSUED_PATHS.contains(file.getPath()); i++) {
            file = new File(folder, name + "_" + i + ".jpg");
        }
        ISSUED_PATHS.add(file.getPath());
        return file.getPath();
    }

    /** The folder that debug builds write their frames to. */
    public static String getDebugFolder() {
        final File folder = new File(getSaveFolder(), "Debug");
        folder.mkdirs();
        return folder.getPath();
    }

    /** Tells the media store that the photo at path was deleted, so galleries stop showing it. */
    public static void removeFile(String path) {
        AppContext.getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{path});
    }
}
