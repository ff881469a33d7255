package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.google.common.util.concurrent.Futures;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/** File digests and fresh ids. */
public final class Md5Utils {

    /** Digests by path, size and modified time, so a changed file is read again. */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private Md5Utils() {
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /** The MD5 of the file at path in lowercase hex; null when it cannot be read. */
    public static String getMd5(String path) {
        final java.io.File file = new java.io.File(path);
        final String key = path + '|' + file.length() + '|' + file.lastModified();
        String md5 = CACHE.get(key);
        if (md5 == null) {
            md5 = readMd5(path);
            if (md5 != null) {
                CACHE.put(key, md5);
            }
        }
        return md5;
    }

    private static String readMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.error("Md5Utils", "[getMd5] ", path, e);
            return null;
        }
    }

    /** The app ships no sample photo for the album list, so there is none to show. */
    public static boolean hasSample() {
        return false;
    }

    /** Nothing to prepare: the app ships no sample photo (hasSample is false). */
    public static void prepareSample() {
    }

    /** Told how a sample photo download goes. */
    public interface SimpleListener {
        void onSuccess();

        void onFailure(String errMsg);

        void onProgress(int progress);

        void onCancel();

        void onStepDone(int step);
    }

    /** No sample photo is shipped or served (hasSample is false), so none is to be downloaded. */
    public static boolean isSampleDownloadNeeded() {
        return false;
    }

    /** The sample task under way: none, so it is already done. */
    public static Future<?> getPendingTask() {
        return Futures.immediateFuture(null);
    }

    /** No sample photo is served to download, so the listener is told it failed. */
    public static void downloadSamplePhotos(SimpleListener listener) {
        listener.onFailure("No sample photos");
    }

    /** The file name of the default sample photo, the one the picker shows first. */
    public static String getDefaultSampleName() {
        return "default_sample.jpg";
    }

    /** The face that an exported sample is cropped to: no engine item is kept by export session, so null. */
    public static EngineItem findEngineItem(String sessionId, float scale, boolean mainFace) {
        return null;
    }

    /** A new id, different on every call. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
