package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.pf.common.AppContext;
import com.pf.common.utility.FileUtils;

import java.io.File;
import java.util.Locale;

/**
 * The caches of content that the server hands out for a while (ad units, tiles, banners, makeup
 * collections, posts): each keeps its files in a folder of its own under the app's cache folder,
 * which clearCache empties.
 */
public enum PeriodicCacheUtils {
    AD_UNIT_LIST,
    AD_UNIT_CONTENT,
    NATIVE_AD,
    YCS_TILE,
    YMK_LAUNCHER_LIVE_BANNER,
    INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE,
    INPLACE_MAKEUP_COLLECTION,
    INPLACE_MAKEUP_COLLECTION_METADATA,
    TOP_N_MAKEUP_COLLECTION,
    TOP_N_MAKEUP_COLLECTION_METADATA,
    BC_POST;

    public void clearCache() {
        FileUtils.deleteRecursively(new File(new File(AppContext.getContext().getCacheDir(), "periodic_cache"),
                name().toLowerCase(Locale.US)));
    }
}
