package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * Where exported photos and videos are saved: the app's folder in the shared pictures folder
 * (the consultation mode's own folder inside it), new file names there, and the media store told
 * of deleted ones.
 */
public final class Exporter {

    private static String sdCardPath = "";
    /** Set once the save folder has been found or made, so later saves skip the check. */
    private static volatile boolean saveFolderReady;

    private Exporter() {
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

    private static String newFilePath(String folder) {
        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + ".jpg");
        }
        return file.getPath();
    }

    /** Tells the media store that the photo at path was deleted, so galleries stop showing it. */
    public static void removeFile(String path) {
        AppContext.getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{path});
    }
}
