/*
 * Finds, downloads and caches promotional banners for one ad unit, and turns cached entries into
 * displayable items. Each instance starts a background task at construction that clears cached
 * banner images, wipes the save folder when the locale has changed, and then asks BannerUtils to
 * download banners. Subclasses supply the stored response through fetchResponse, which getBanners
 * reads to list the banners of its first group. When a download finishes, the fixed
 * downloadCallback forwards the event to whatever listener is set at that moment.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;

import org.apache.commons.io.FilenameUtils;

public abstract class BannerPrototype {
    private final String saveFolder ;
    private final boolean clearExisting;
    private final BannerUtils.BannerAdUnitType adUnitType;
    /**
     * Forwards to the listener field at call time, so a listener set after construction still
     * receives downloads started by the constructor.
     */
    private final OnBannerDownloadListener downloadCallback = this::notifyDownload;
    private OnBannerDownloadListener listener;
    BannerPrototype(BannerUtils.BannerAdUnitType adUnitType) {
        this.adUnitType = adUnitType;

        // The flag lives on BannerUtils and is shared by all instances, so active banners are
        // cached only for the ad unit type of the first instance built while it is true.
        if (BannerUtils.enabled) {
            BannerUtils.enabled = false ;
            // once only
            BannerUtils.cacheActiveBanners(adUnitType.getType());
        }

        saveFolder = BannerUtils.getBannerControlDir();
        // A changed locale makes this instance discard the cached folder and request again even if
        // a download for this ad unit type is already pending.
        clearExisting = BannerUtils.isLocaleChanged();

        if (clearExisting) {
            BannerUtils.saveCurrentLocale();
        }

        Log.debug("BannerPrototype", "Default banner save folder : " + (saveFolder == null ? "Unknown" : saveFolder));

        // Runs off the calling thread: clearing images and deleting the folder come before
        // requestBanners, so the cache check in requestBanners sees the cleared state.
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void none) {
                BannerUtils.clearBannerImages();

                if (clearExisting && !TextUtils.isEmpty(saveFolder)) {
                    FileUtils.deleteRecursively(new File(saveFolder));
                }

                requestBanners(downloadCallback);

                return null;
            }
        }.execute(null);
    }
    private void notifyDownload() {
        if (listener != null) {
            listener.onBannerDownload();
        }
    }
    /**
     * Turns an empty list into null, so callers test only for null.
     */
    List<BannerGroup.BannerItem> getBanners() {
        List<BannerGroup.BannerItem> list = loadBannerList();
        return CollectionUtils.isEmpty(list) ? null : list ;
    }
    private List<BannerGroup.BannerItem> loadBannerList() {
        BannerResponse response = fetchResponse();

        if (!hasBanners(response)) {
            return null ;
        }

        List<BannerGroup.BannerItem> itemList = new ArrayList<>() ;

        // only the first group is used
        itemList.addAll(response.getResult().get(0).getItems());

        return itemList ;
    }
    /**
     * Requires a known save folder, a response with at least one group, and a first group whose ad
     * unit has an id; otherwise loadBannerList returns null.
     */
    private boolean hasBanners(BannerResponse response) {
        if (TextUtils.isEmpty(saveFolder) || null == response
                || CollectionUtils.isEmpty((Collection<?>) response.getResult())) {
            return false ;
        }

        // only the first group is used
        BannerGroup g = response.getResult().get(0);

        return g != null && g.getAdUnit() != null && g.getAdUnit().getAdUnitId() != null;
    }
    private void requestBanners(OnBannerDownloadListener callback) {
        List<BannerGroup.BannerItem> list = getBanners();

        // skip when no request is due and more than one banner is already cached
        if (!BannerPreferences.isRequestDue(adUnitType.getType())
                && !CollectionUtils.isEmpty((Collection<?>) list) && list.size() > 1) {
            return ;
        }

        String currentLocale = Value.getLocale();

        // Under the lock, a type already in pendingDownloads is fetched again only when
        // clearExisting is set, which keeps concurrent instances from starting duplicate downloads
        // for one type.
        synchronized (BannerUtils.pendingDownloads) {
            if (clearExisting || !BannerUtils.pendingDownloads.containsKey(adUnitType.getType())) {
                BannerUtils.pendingDownloads.put(adUnitType.getType(), currentLocale);
                BannerUtils.fetchBanners(adUnitType, currentLocale, callback);
            }
        }
    }
    /**
     * Looks in the folder named by the banner title under saveFolder for a file whose name without
     * extension is banner_16to9; if several match, the first entry File.list returns is used, and
     * null is returned when none is listed.
     */
    BannerItem buildBannerItem(BannerGroup.BannerItem rawBanner, int index, int total) {
        String imageDir = saveFolder + rawBanner.getTitle();
        String[] list = new File(imageDir).list(BannerPrototype::isBannerFile);

        if (CollectionUtils.isEmpty(list)) {
            return null ;
        }

        String imageFile = imageDir + File.separator + list[0];

        return new BannerItem(imageFile, Uri.parse(rawBanner.getImageUrl()), rawBanner.getTitle(), rawBanner.getVersion(), index, total, rawBanner.getActionUrl());
    }
    private static boolean isBannerFile(File file, String name) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(name));
    }
    public abstract BannerResponse fetchResponse();
    /**
     * With sampleSize 2, BitmapFactory decodes at half width and half height, so a 1920x1080 image
     * becomes 960x540; a null path or a failed decode returns null.
     */
    static Drawable decodeSampledDrawable(String filePath, int sampleSize) {
        if (null == filePath) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (null == bitmap) {
            return null;
        }

        return new BitmapDrawable(null, bitmap);
    }
    public void setListener(OnBannerDownloadListener listener) { this.listener = listener ; }
    @FunctionalInterface
    public interface OnBannerDownloadListener {
        void onBannerDownload();
    }

    public static class BannerItem {
        public String path ;
        public Uri uri ;
        public String title ;
        public long timestamp ;
        public int index, total ;
        public String actionUrl;
        BannerItem(String path, Uri uri, String title, long ts, int index, int total, String actionUrl) {
            this.path = path ;
            this.uri = uri ;
            this.title = title ;
            this.timestamp = ts;
            this.index = index  ;
            this.total = total ;
            this.actionUrl = actionUrl;
        }
        /**
         * Any exception while decoding is logged and turns into a null drawable.
         */
        public Drawable loadDrawable() {
            Drawable drawable = null;

            try {
                drawable = decodeSampledDrawable(path, 2);
            } catch (Exception e) {
                Log.debug("BannerPrototype", "Catch a exception when call get Drawable", e);
            }

            return drawable;
        }
    }
}
