package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/**
 * Where the images of the makeup items lie on the device: the textures of palettes (downloaded
 * with their SKU, one folder each) and the thumbnails of colours (cached by guid). Resolved paths
 * may be kept while a panel works on one photo.
 */
public final class ImagePathResolver {
    private static final Map<String, String> CACHE = new HashMap<>();
    private static boolean useCache;

    private ImagePathResolver() {
    }

    /** Keeps resolved paths until reset (a panel re-entered on the same photo). */
    public static synchronized void setUseCache(boolean enabled) {
        useCache = enabled;
        if (!enabled) {
            CACHE.clear();
        }
    }

    /** Forgets the resolved paths (a new photo). */
    public static synchronized void reset() {
        CACHE.clear();
    }

    /** The file of a texture: the image named name in the texture folder. */
    public static synchronized String resolve(String folder, String name) {
        final String key = folder + "/" + name;
        String path = useCache ? CACHE.get(key) : null;
        if (path == null) {
            path = new File(new File(Globals.getCacheFolderPath(), "texture/" + folder), String.valueOf(name)).getPath();
            if (useCache) {
                CACHE.put(key, path);
            }
        }
        return path;
    }

    /** The cached thumbnail of a colour, or "" while it is not on the device. */
    public static String getCachedPath(String url, String guid) {
        final String name = !TextUtils.isEmpty(guid) ? guid : String.valueOf(Uri.parse(String.valueOf(url)).getLastPathSegment());
        final File file = new File(Globals.getThumbnailFolderPath(), name);
        return file.isFile() ? file.getPath() : "";
    }

    /** The image of a palette colour by its id and source (its address). */
    public static String getImagePath(String imageId, String imageSource) {
        return getCachedPath(imageSource, imageId);
    }
}
