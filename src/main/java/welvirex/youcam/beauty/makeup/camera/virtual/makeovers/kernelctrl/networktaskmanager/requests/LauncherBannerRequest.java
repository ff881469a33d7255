/*
 * Fetches launcher banner definitions, keeps them as JSON in a current and a next preference slot,
 * downloads each banner's image into its own folder, and pages the shown banners through two
 * ViewPagers with timed rotation. requestBanners first wipes expired or force-reloaded state;
 * loadBanners then rebuilds the static banners list from the cached JSON and starts at most one
 * network query, parking later callers in waitingCallbacks until it ends. createPager keeps
 * banners whose image is on disk, applies pending temp-folder updates and wires both pagers.
 * BannerFragment looks up the same static list by id.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests;

import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.FileUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.LiveListEvent;
import com.cyberlink.beautycircle.controller.clflurry.LiveRoomEvent;
import com.cyberlink.beautycircle.controller.live.banner.LiveBannerHelper;
import com.cyberlink.beautycircle.utility.LiveLauncher;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.AppContext;

import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.download.FileDownloadRequest;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.utility.DeviceFeatures;
import com.perfectcorp.utility.PathUtils;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherBannerEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup.BannerItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.RetryLimits;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.lookdownload.DownloadItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BannerResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.BitmapLoader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LowMemoryRestriction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ScreenUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VersionUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdListener2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdParams;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about.AppVersion;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraFeatureFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WeekStarActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;


import widget.IndicatorView;

public final class LauncherBannerRequest {
    /**
     * Only the debug area of BannerFragment formats with this; the static block sets its zone to
     * UTC, so the printed time matches the quoted "(UTC)" literal in the pattern.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'(UTC)'");

    /**
     * Shared decode options for every bitmap the cache creates; the static block sets inSampleSize
     * to 2, so each side is halved on decode.
     */
    static final BitmapFactory.Options bitmapOptions;

    /**
     * HTML escaping is disabled so URLs and other strings in the serialized BannerResponse go into
     * the preference slots unchanged. The same instance parses those slots back.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Banners rebuilt from the current cached response, read by BannerFragment, createPager and
     * the racing-mode query. It starts with DEFAULT_BANNER, but addBanners and the cache wipe
     * clear it, so after a rebuild it may hold no banner at all.
     */
    private static final List<Banner> banners = new LinkedList<>(Collections.singletonList(Banner.DEFAULT_BANNER));
    /**
     * One worker thread for the banner query chain. Single.fromFuture blocks that thread while it
     * waits for the network response.
     */
    private static final Scheduler scheduler =
            Schedulers.from(Executors.newSingleThreadExecutor(NamedThreadFactory.create("LauncherBannerRequest")));

    /**
     * Sentinel meaning "no query in flight". Other code compares queryDisposable with it by
     * identity.
     */
    private static final Disposable emptyDisposable = Disposables.empty();
    /**
     * Holds the running query while loadBanners has one out. doFinally in that chain and
     * deleteCacheIfNecessary put the sentinel back.
     */
    private static Disposable queryDisposable = emptyDisposable;
    /**
     * Callers that came while a query was in flight: the query's end answers them as it answers
     * its own caller; a query cancelled by a cache wipe leaves them to the next query.
     */
    private static final List<BannerCallback> waitingCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set by buildBannerList when the ad banner is put first. While true, showNextBanner cancels
     * rotation and the first page ignores the last shown banner id.
     */
    private static boolean adBannerShown = false;
    /**
     * Last racing-mode flag from queryRacingMode. While true, the pager's first page ignores the
     * last shown banner id.
     */
    private static boolean racingMode = false;
    /**
     * When non-empty, requestBannerItems asks for this item id instead of the configured one.
     * loadBanners and createDownloadCountSingle skip their normal path when the list holds exactly
     * this one banner.
     */
    private static String testBannerId;

    /**
     * Null and the empty string both count as "no test banner".
     */
    private static boolean hasTestBannerId() {
        return !TextUtils.isEmpty(testBannerId);
    }

    public static void setTestBannerId(String testBannerId) {
        LauncherBannerRequest.testBannerId = testBannerId;
    }

    public static String getTestBannerId() {
        return testBannerId;
    }

    /**
     * Groups parsed from the cached JSON; only the first group is ever read. loadBanners
     * overwrites it on each call, createDownloadCountSingle fills it only when it is empty, and
     * the cache wipe and resetBanners clear it so the next read parses again.
     */
    private static List<BannerGroup> bannerItems = new ArrayList<>();

    /**
     * Keys are either a banner image's file path or one of the two sentinel keys handled in
     * create.
     */
    private static final BitmapCache<String> bitmapCache;

    static {
        // With inSampleSize 2 a 1080x1920 image decodes as 540x960, a quarter of the pixels.
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 2;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        bitmapCache = new BitmapCache<String>(4096, "LauncherBannerRequest") {
            // Shrinks a decoded bitmap by a further 0.8 on screens narrower than 1080 pixels:
            // 540x960 becomes 432x768. Wider screens get the bitmap unchanged.
            private Bitmap scaleBitmap(Bitmap bitmap) {
                Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - ScreenUtils.getWidthInPixel(): " + ScreenUtils.getWidthInPixel());
                if (ScreenUtils.getWidthInPixel() < 1080) {
                    final double scale = 0.8;
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                    
                    // createScaledBitmap may hand back the same instance, so the source is
                    // recycled only when a new bitmap was made. Recycling the returned one would
                    // leave the cache holding a dead bitmap.
                    if (newBitmap != bitmap) {
                        Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - bitmap.recycle");
                        bitmap.recycle();
                    }
                    return newBitmap;
                } else {
                    return bitmap;
                }
            }
            @Override
            protected Bitmap create(String key) {
                // The two sentinel keys map to bundled drawables. Any other key is treated as a
                // file path for BitmapLoader, so a banner path must never equal a sentinel.
                if ("DEFAULT_IMAGE".equals(key)) {
                    Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_DEFAULT_IMAGE");
                    return scaleBitmap(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.launcher_images, bitmapOptions));
                }
                else if ("BANNER_BACKGROUD".equals(key)) {
                    Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_BANNER_BACKGROUD");
                    return scaleBitmap(BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.bg_banner_ad, bitmapOptions));
                }
                else {
                    Log.debug("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize BitmapUtilsWrapper");
                    return scaleBitmap(BitmapLoader.loadBitmap(Globals.getInstance(), key, bitmapOptions));
                }
            }
        };
    }

    /**
     * Drops the cached live fragment of the first live banner in the list and evicts every cached
     * bitmap. The next bind decodes its image again.
     */
    public static void cleanLiveAndBuiltInBanner() {
        final Banner.LiveBanner liveBanner = findLiveBanner(banners);
        if (liveBanner != null) {
            liveBanner.clearFragment();
        }

        Log.debug("FABRIC_94547_TAG", "cleanLiveAndBuiltInBanner - BITMAP_CACHE.evictAll");
        bitmapCache.evictAll();
    }

    /**
     * Entry point for a load. A null bannerCallback becomes the empty one, so later code never
     * null-checks it. Outside consultation mode, a low-memory restriction reports an error and
     * skips the wipe, the load and the racing-mode query. The wipe runs before loadBanners so that
     * it reads the cleared slots.
     */
    public static void requestBanners(final ResultCallback2<File> progressCallback,
                                      BannerCallback bannerCallback,
                                      ResultCallback resultCallback) {
        if (bannerCallback == null) {
            bannerCallback = BannerCallback.EMPTY_CALLBACK;
        }
        if (!QuickLaunchFlags.isConsultationMode() && LowMemoryRestriction.isRestricted()) {
            bannerCallback.onError(new RuntimeException("Low memory restriction"));
            return;
        }

        deleteCacheIfNecessary();
        loadBanners(progressCallback, bannerCallback, resultCallback);
        queryRacingMode();
    }

    /**
     * Returns how many items a fresh network response lists in its first group, or 0 when memory
     * is restricted, the cache cannot be parsed or there is no network. On the way it rebuilds the
     * static banners list from the cache. In test mode, with exactly the test banner loaded, it
     * returns 1 without querying.
     */
    public static Single<Integer> createDownloadCountSingle() {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "start create launcher banner download count single");
        if (!QuickLaunchFlags.isConsultationMode() && LowMemoryRestriction.isRestricted()) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "No banner, return single with value 0");
            return Single.just(0);
        }

        ConsultationModeUnit.logConsultationEvent("Test_Log", "start delete cache if necessary");
        deleteCacheIfNecessary();
        ConsultationModeUnit.logConsultationEvent("Test_Log", "finish delete cache if necessary");

        ConsultationModeUnit.logConsultationEvent("Test_Log", "start get launcher banner item list");
        // Consultation mode reads its own current slot and ad unit type. The next slot is shared
        // by both modes.
        final AppPreferences bannerAdUnitCache = QuickLaunchFlags.isConsultationMode()
                ? AppPreferences.CONSULTATION_LAUNCHER_BANNER : AppPreferences.LAUNCHER_BANNER;
        final BannerUtils.BannerAdUnitType bannerAdUnitType = QuickLaunchFlags.isConsultationMode()
                ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER
                : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        final String bannerJson = bannerAdUnitCache.get();
        try {
            // Unlike loadBanners, the JSON is parsed only when nothing is parsed yet, so an
            // already filled bannerItems is reused as is.
            if (CollectionUtils.isEmpty(bannerItems) && !TextUtils.isEmpty(bannerJson)) {
                bannerItems = gson.fromJson(bannerJson, BannerResponse.class).getResult();
            }
        } catch (Throwable throwable) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "failed get launcher banner item list, return single with value 0");
            return Single.just(0);
        }

        if (!CollectionUtils.isEmpty(bannerItems)) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "banner item list not empty");
            final BannerGroup bannerGroup = bannerItems.get(0);
            // Test-mode shortcut: the test banner is already the only banner, so it is counted as
            // the one to download.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                ConsultationModeUnit.logConsultationEvent("Test_Log", "banner item list not empty, in test mode, return single with value 1");
                return Single.just(1);
            }

            ConsultationModeUnit.logConsultationEvent("Test_Log", "start fetch banner data");
            // Null progress callback: this only rebuilds the banners list and starts no download.
            addBanners(bannerGroup, null);
            ConsultationModeUnit.logConsultationEvent("Test_Log", "finish fetch banner data");
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            ConsultationModeUnit.logConsultationEvent("Test_Log", "no network, return single with value 0");
            return Single.just(0);
        }

        ConsultationModeUnit.logConsultationEvent("Test_Log", "start query download count from banner id");
        // The count covers every item in the response's first group, including items addBanners
        // would later drop as expired or unsupported.
        return queryDownloadCount(bannerAdUnitType);
    }

    /**
     * Wipes all banner state when the current slot has expired and has a timestamp, or when
     * forceReload is set. The && binds tighter than ||, so forceReload alone is enough, while an
     * expired slot without a timestamp is kept. The wipe disposes any running query, clears both
     * slots and the shown ids, cancels each banner's download, deletes the whole banner folder and
     * empties the list.
     */
    private static void deleteCacheIfNecessary() {
        final AppPreferences bannerAdUnitCache = QuickLaunchFlags.isConsultationMode()
                ? AppPreferences.CONSULTATION_LAUNCHER_BANNER : AppPreferences.LAUNCHER_BANNER;

        if (bannerAdUnitCache.isExpired() && bannerAdUnitCache.getTimestamp() != null || forceReload) {
            // Disposing the running query keeps its result from writing into slots that were just
            // cleared. Per the field's note, callers waiting on it stay queued for the next query.
            if (queryDisposable != emptyDisposable) {
                queryDisposable.dispose();
                queryDisposable = emptyDisposable;
            }
            // forceReload is one-shot: it is reset here, so the next call wipes only on expiry.
            forceReload = false;
            if (!CollectionUtils.isEmpty(bannerItems)) {
                bannerItems.clear();
            }

            bannerAdUnitCache.clear();
            AppPreferences.NEXT_LAUNCHER_BANNER.clear();
            PreferenceHelper.clearShownLauncherBannerIds();

            for (Banner banner : banners) {
                banner.cancelDownload();
            }

            try {
                FileUtils.deleteDirectory(new File(DownloadFolderHelper.getLauncherBannerFolder()));
            } catch (IOException e) {
                Log.error("LauncherBannerRequest", "deleteDirectory", e);
            }

            banners.clear();
        }
    }

    /**
     * Returns the ids of local, non-built-in banners whose version differs from the remote item
     * with the same id, matched ignoring case. Example: local A v3 and B v1 against remote A v4
     * and C v1 gives ["A"]. B has no remote match and C has no local one, so neither is listed. An
     * empty or null remote collection gives an empty list.
     */
    private static List<String> getUpdatedBannerIds(Iterable<Banner> localCheckedBanners, Collection<BannerItem> remoteCheckedBanner) {
        List<String> resultIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(remoteCheckedBanner)) {
            return resultIds;
        }

        for (Banner localCheckedBanner : localCheckedBanners) {
            if (localCheckedBanner.isBuiltIn()) {
                continue;
            }
            boolean updated = false;

            for (final BannerItem remoteCheckedBannerItem : remoteCheckedBanner) {
                if (localCheckedBanner.getBannerId().equalsIgnoreCase(remoteCheckedBannerItem.getId())) {
                    if (localCheckedBanner.getVersion() != remoteCheckedBannerItem.getVersion()) {
                        updated = true;
                        break;
                    }
                }
            }
            if (updated) {
                resultIds.add(localCheckedBanner.getBannerId());
            }
        }
        return resultIds;
    }

    /**
     * Counts the items in the first group of a fresh response. Waiting on the future happens on an
     * io thread. A null response or an empty result gives 0; a failed request ends the Single with
     * an error.
     */
    private static Single<Integer> queryDownloadCount(BannerUtils.BannerAdUnitType bannerAdUnitType) {
        ConsultationModeUnit.logConsultationEvent("Test_Log", "send get banner task to network manager");
        return Single.fromFuture(requestBannerItems(bannerAdUnitType))
                .subscribeOn(Schedulers.io())
                .map(getBannersResponse -> {
                    ConsultationModeUnit.logConsultationEvent("Test_Log", "banner task returned");
                    int launcherBannerDownloadCount = 0;
                    if (getBannersResponse == null) {
                        ConsultationModeUnit.logConsultationEvent("Test_Log", "banner task return null, return count 0");
                        return 0;
                    }

                    List<BannerGroup> bannerGroups = getBannersResponse.getResult();
                    if (!CollectionUtils.isEmpty(bannerGroups)) {
                        launcherBannerDownloadCount = bannerGroups.get(0).getItems().size();
                    }

                    ConsultationModeUnit.logConsultationEvent("Test_Log", "return count from banner task result");
                    return launcherBannerDownloadCount;
                });
    }

    /**
     * Bridges the Rx request into a ListenableFuture that settles with the response or the error.
     * The item id is the test id when one is set, else the configured one. The brand id is sent
     * only for the consultation ad unit type in consultation mode; otherwise it is an empty
     * string.
     */
    private static ListenableFuture<BannerResponse> requestBannerItems(BannerUtils.BannerAdUnitType bannerAdUnitType) {
        SettableFuture<BannerResponse> bannerFuture = SettableFuture.create();
        RequestBuilderHelper.getBannerAd(bannerAdUnitType,
                                        TextUtils.isEmpty(LauncherBannerRequest.getTestBannerId()) ? TestConfigHelper.getInstance().getBannerAdUnitItemId() : LauncherBannerRequest.getTestBannerId(),
                                        BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER == bannerAdUnitType && QuickLaunchFlags.isConsultationMode()
                                                ? QuickLaunchFlags.getBrandId()
                                                : "")
                .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                .subscribe(bannerFuture::set, bannerFuture::setException);
        return bannerFuture;
    }

    /**
     * Starts an image download for every item of the first group and saves the response into a
     * cache slot once at least one image has arrived. Each item gets a fresh Banner with its own
     * download state, separate from the static list. An item whose version changed downloads into
     * its temp folder, leaving the shown image in place until applyPendingUpdate moves it. A null
     * or empty response, or no items, yields an error.
     */
    private static SingleSource<List<File>> downloadBanners(final BannerResponse getBannersResponse,
                                                            final AppPreferences bannerAdUnitCache,
                                                            final AppPreferences nextBannerAdUnitCache,
                                                            final BannerCallback downloadBannerCallback,
                                                            final ResultCallback resultCallback) {
        if (getBannersResponse == null || CollectionUtils.isEmpty(getBannersResponse.getResult()) || getBannersResponse.getResult().get(0) == null) {
            return Single.error(new RuntimeException("Invalid getBannersResponse"));
        }

        final List<ListenableFuture<File>> downloadTasks = new ArrayList<>();
        final List<Banner> requestedBanners = new ArrayList<>();
        // This local list shadows the static bannerItems field; the static one is written only
        // inside the completion handler below.
        final List<BannerItem> bannerItems = Collections.unmodifiableList(getBannersResponse.getResult().get(0).getItems());
        final List<String> bannerIdsToRemoveCache = getUpdatedBannerIds(banners, bannerItems);
        for (BannerItem requestedBannerItem : bannerItems) {
            final Banner requestedBanner = Banner.create(requestedBannerItem);
            requestedBanners.add(requestedBanner);
            downloadTasks.add(requestedBanner.loadImage(null,
                                                downloadBannerCallback,
                                                bannerIdsToRemoveCache.contains(requestedBanner.getBannerId())));
        }
        if (CollectionUtils.isEmpty(downloadTasks)) {
            return Single.error(new RuntimeException("No downloadTasks"));
        }
        // Completed by the first file that arrives on disk. Its completion, not its items,
        // triggers the cache write below, so the write happens once per query.
        final Subject<File> downloadResultSubject = PublishSubject.create();
        final Disposable bannerDownloadResultDisposable = downloadResultSubject
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> {
                    Log.debug("LauncherBannerRequest", "[QueryFlow] doOnComplete");

                    // Runs on the main thread. The first free slot wins: an empty current slot
                    // takes the response, updates bannerItems and reports true; otherwise an empty
                    // next slot takes it and reports false. Otherwise, if either slot has expired,
                    // the next slot is overwritten and reports whether the current one has
                    // expired. If none of these hold, nothing is written and resultCallback is
                    // never called.
                    AppContext.post(() -> {
                        if (TextUtils.isEmpty(bannerAdUnitCache.get())) {
                            Log.debug("LauncherBannerRequest", "[QueryFlow] update bannerAdUnitCache due to bannerAdUnitCache is empty");
                            bannerAdUnitCache.set(gson.toJson(getBannersResponse, BannerResponse.class));
                            bannerAdUnitCache.save();

                            LauncherBannerRequest.bannerItems = getBannersResponse.getResult();

                            resultCallback.onResult(true);
                        }
                        else if (TextUtils.isEmpty(nextBannerAdUnitCache.get())) {
                            Log.debug("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache due to nextBannerAdUnitCache is empty.");
                            nextBannerAdUnitCache.set(gson.toJson(getBannersResponse, BannerResponse.class));
                            nextBannerAdUnitCache.save();
                            resultCallback.onResult(false);
                        }
                        else if (bannerAdUnitCache.isExpired() || nextBannerAdUnitCache.isExpired()) {
                            Log.debug("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache, current needQuery:"
                                    + bannerAdUnitCache.isExpired() + ", next needQuery:" + nextBannerAdUnitCache.isExpired());
                            nextBannerAdUnitCache.set(gson.toJson(getBannersResponse, BannerResponse.class));
                            nextBannerAdUnitCache.save();
                            resultCallback.onResult(bannerAdUnitCache.isExpired());
                        }
                        else {
                            Log.debug("LauncherBannerRequest", "[QueryFlow] No need update cache");
                        }
                    });
                })
                .subscribe(Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER);


        // Futures finish in any order, and takeWhile stops at the first null or missing file in
        // that order, so toList holds only the files that arrived before it. A failed or cancelled
        // future, such as one for a banner already downloading, turns the whole Single into an
        // error.
        return io.reactivex.Observable.fromIterable(downloadTasks)
                .flatMapSingle(future -> Single.fromFuture(future))
                .takeWhile(file -> file != null && file.exists())
                .doOnNext(downloadResult -> {
                    // The first good file completes the subject, which releases the cache write
                    // above; later files find it already complete.
                    if (!downloadResultSubject.hasComplete()) {
                        downloadResultSubject.onComplete();
                    }
                })
                .toList()
                .doFinally(() -> {
                    // If no file ever arrived, the pending cache write is dropped by disposing its
                    // subscription, so a query with no usable image saves nothing.
                    if (!downloadResultSubject.hasComplete()) {
                        bannerDownloadResultDisposable.dispose();
                    }
                });
    }

    /**
     * Reads the racing-mode flag for the generic launcher ad unit and handles it on the main
     * thread. When it turns on while the stored flag is off, every current banner is marked as
     * shown and the next slot is cleared. allBannersShown then holds, so resetBanners fetches anew
     * instead of promoting an older next response. Errors are only logged.
     */
    private static void queryRacingMode() {
        final NetworkCacheRequests.NetworkCacheRequest request = new NetworkCacheRequests.NetworkCacheRequest(BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER.getAdUnitIds());
        request.request()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getRacingModeResponse -> {
                            if (getRacingModeResponse != null && !CollectionUtils.isEmpty(getRacingModeResponse.getResults())) {
                                racingMode = getRacingModeResponse.getResults().get(0).isRacingMode();
                                if (racingMode && !PreferenceHelper.isLauncherBannerRacingMode()) {
                                    final List<String> bannerIds = new ArrayList<>();
                                    for (final Banner banner : banners) {
                                        bannerIds.add(banner.bannerId);
                                    }
                                    PreferenceHelper.addShownLauncherBannerIds(bannerIds.toArray(new String[bannerIds.size()]));
                                    AppPreferences.NEXT_LAUNCHER_BANNER.clear();
                                }

                                PreferenceHelper.setLauncherBannerRacingMode(racingMode);
                            }
                        },
                        e -> Log.error("LauncherBannerRequest", "getRacingMode " + e));
    }

    /**
     * Rebuilds the banners list from the cached response, then decides whether to query. A parse
     * error goes to bannerCallback and stops here. In test mode, with only the test banner loaded,
     * its image is prepared and nothing is queried. Otherwise a caller finds one of four paths:
     * join a running query, fail on no network, complete at once when both slots are filled and
     * the current one is fresh, or start a query.
     */
    private static void loadBanners(final ResultCallback2<File> progressCallback,
                                    BannerCallback bannerCallback,
                                    ResultCallback resultCallback) {
        final AppPreferences bannerAdUnitCache = QuickLaunchFlags.isConsultationMode()
                ? AppPreferences.CONSULTATION_LAUNCHER_BANNER : AppPreferences.LAUNCHER_BANNER;
        final AppPreferences nextBannerAdUnitCache = AppPreferences.NEXT_LAUNCHER_BANNER;

        final BannerUtils.BannerAdUnitType bannerAdUnitType = QuickLaunchFlags.isConsultationMode()
                ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER
                : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        final String bannerJson = bannerAdUnitCache.get();
        try {
            if (!TextUtils.isEmpty(bannerJson)) {
                // Parses on every call, so bannerItems always follows the current slot's latest
                // JSON here.
                bannerItems = gson.fromJson(bannerJson, BannerResponse.class).getResult();
            }
        } catch (Throwable e) {
            Log.error("LauncherBannerRequest", "[Banner] parse json error", e);
            bannerCallback.onError(e);
            return;
        }

        if (!CollectionUtils.isEmpty(bannerItems)) {
            final BannerGroup bannerGroup = bannerItems.get(0);
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                banners.get(0).prepareImage(progressCallback, bannerCallback);
                return;
            }
            addBanners(bannerGroup, progressCallback);
        }

        // One query at a time: while queryDisposable is set, later calls only rebuild banners from
        // the cache, and the query's end answers them.
        if (queryDisposable != emptyDisposable) {
            Log.debug("LauncherBannerRequest", "[QueryFlow] in-progress, skip sendImpl");
            waitingCallbacks.add(bannerCallback);
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            bannerCallback.onError(new RuntimeException("No network"));
            Log.debug("LauncherBannerRequest", "[QueryFlow] no network, skip sendImpl");
            return;
        }

        // Example: current filled and fresh, next filled gives onComplete with no query. Current
        // filled and fresh but next empty still queries, so that the next slot gets filled.
        final boolean needQuery = bannerAdUnitCache.isExpired();
        // No network call when both current and next caches are filled and the current one is not
        // due for a query: the cached banners are the answer.
        if ((!TextUtils.isEmpty(bannerAdUnitCache.get()) && !TextUtils.isEmpty(nextBannerAdUnitCache.get())) && !needQuery) {
            bannerCallback.onComplete();
            return;
        }

        Log.debug("LauncherBannerRequest", "[QueryFlow] begin");
        // subscribeOn makes the blocking wait for the response run on the single banner thread;
        // the downloads follow through flatMap, and the callbacks run on the main thread.
        // Resetting the sentinel in doFinally means the reset also runs on error and on dispose.
        queryDisposable =
                Single.fromFuture(requestBannerItems(bannerAdUnitType))
                        .subscribeOn(scheduler)
                        .flatMap(getBannersResponse -> {
                            Log.debug("LauncherBannerRequest", "[QueryFlow] requestBannerItemAsync complete");
                            return downloadBanners(getBannersResponse, bannerAdUnitCache, nextBannerAdUnitCache, bannerCallback, resultCallback);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            Log.debug("LauncherBannerRequest", "[QueryFlow] end");
                            queryDisposable = emptyDisposable;
                        })
                        .subscribe(downloadFutures -> {
                                   Log.debug("LauncherBannerRequest", "[QueryFlow] onSuccess");
                                   bannerCallback.onComplete();
                                   answerWaitingCallbacks(null);
                               },
                               e -> {
                                   Log.debug("LauncherBannerRequest", "[QueryFlow] onError:" + e);
                                   bannerCallback.onError(e);
                                   answerWaitingCallbacks(e);
                               });
    }

    /** Answers the callers waiting for the query that ended: complete, or its error. */
    private static void answerWaitingCallbacks(Throwable error) {
        for (BannerCallback callback : waitingCallbacks) {
            waitingCallbacks.remove(callback);
            if (error == null) {
                callback.onComplete();
            } else {
                callback.onError(error);
            }
        }
    }

    /**
     * Replaces the whole banners list with the group's items that have not yet ended. endTime is
     * compared with the current time in milliseconds. Feature, event and consultation items are
     * also checked against their action URL; week-star and live items are not. AD_BANNER and MODEL
     * items match no case and are skipped. An unknown type string makes valueOf throw, and that
     * item alone is logged and skipped.
     */
    private static void addBanners(BannerGroup group, ResultCallback2<File> progressCallback) {

        banners.clear();
        final List<BannerItem> bannerItems = group.getItems();
        for (BannerItem bannerItem : bannerItems) {
            if (bannerItem.getEndTime() < System.currentTimeMillis()) {
                Log.debug("LauncherBannerRequest", "banner:" + bannerItem.getId() + " is overdue, no need to show it");
                continue;
            }
            try {
                switch (Type.valueOf(bannerItem.getType())) {
                    case FEATURE_BANNER:
                    case EVENT_BANNER:
                    case CONSULTATION_BANNER:
                        addBanner(true, bannerItem);
                        break;
                    case WEEK_STAR_BANNER:
                        addBanner(false, bannerItem);
                        break;
                    case LIVE_BANNER:
                        addBanner(false, bannerItem);
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.error("LauncherBannerRequest", "server return a type that is not define in our enum ");
            }
        }
        // With nothing to show, the shown-id history is cleared, so allBannersShown starts over
        // once banners return.
        if (CollectionUtils.isEmpty(LauncherBannerRequest.banners)) {
            PreferenceHelper.clearShownLauncherBannerIds();
        }
    }

    /**
     * Adds one banner unless a device or version check rules it out. Features come from a
     * semicolon-separated list matched ignoring case, so "camera;VIDEO" sets both flags. When
     * checkActionUrl is set, the action URL can also set a flag, and an unparsable URL drops the
     * banner.
     */
    private static void addBanner(boolean checkActionUrl, BannerItem bannerItem) {
        boolean featureCamera = false, featureVideo = false;
        if (!TextUtils.isEmpty(bannerItem.getFeatures())) {
            final String[] featureArray = bannerItem.getFeatures().split(";");
            for (final String feature : featureArray) {
                if ("Camera".equalsIgnoreCase(feature)) {
                    featureCamera = true;
                }
                else if ("Video".equalsIgnoreCase(feature)) {
                    featureVideo = true;
                }
            }
        }

        if (checkActionUrl) {
            switch (ActionUrlHelper.getFeatureType(bannerItem.getActionUrl())) {
                case CAMERA:
                    featureCamera = true;

                    break;
                case VIDEO:
                    featureVideo = true;
                    break;
                case PARSE_FAILED:
                    return;
            }
        }
        // A banner needing the camera or video features is dropped on a device without that
        // support.
        if (featureCamera && !DeviceFeatures.isCameraSupported()) {
            return;
        }
        if (featureVideo && !CameraFeatureFlags.isSupportedDevice()) {
            return;
        }
        // Version bounds. A version that parses to ZERO, matched by identity, disables that bound.
        // Otherwise the banner is dropped when VERSION_ORDER.compare(current, minimum) is positive
        // or compare(current, maximum) is negative. Which side a bound keeps depends on the sign
        // convention of VERSION_ORDER.
        final VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppVersion.getVersionName());
        final VersionUtils.Version minimumVersion = VersionUtils.parseVersion(bannerItem.getMinVersion());
        final VersionUtils.Version maximumVersion = VersionUtils.parseVersion(bannerItem.getMaxVersion());
        if (currentVersion != VersionUtils.Version.ZERO &&
                minimumVersion != VersionUtils.Version.ZERO &&
                VersionUtils.VERSION_ORDER.compare(currentVersion, minimumVersion) > 0) {
            return;
        }
        if (currentVersion != VersionUtils.Version.ZERO &&
                maximumVersion != VersionUtils.Version.ZERO &&
                VersionUtils.VERSION_ORDER.compare(currentVersion, maximumVersion) < 0) {
            return;
        }
        Banner newBanner = Banner.create(bannerItem);
        banners.add(newBanner);
    }

    /**
     * Builds a minimal DownloadItem only so DownloadFolderHelper can derive a banner's folder
     * path. The name carries the banner id, and getUri throws, so it suits only calls that never
     * ask for a URI.
     */
    private static DownloadItem createBannerTask(final String bannerId) {
        return new DownloadItem() {
            @Override
            public String getId() {
                return "launcher_banner";
            }

            @Override
            public String getName() {
                return bannerId;
            }

            @Override
            public URI getUri() {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getVersion() {
                return 0;
            }
        };
    }

    /**
     * Wide screens use the 16:9 file and others the 4:3 one. WeekStarBanner passes this file's
     * path to WeekStarActivity.
     */
    static String getTryImageName() {
        return ScreenUtils.isWideScreen() ? "try_16to9.jpg" : "try_4to3.jpg";
    }

    /**
     * File whose presence in a banner's folder marks its image as downloaded, and the path key
     * under which bindView caches the bitmap.
     */
    private static String getBannerImageName() {
        return ScreenUtils.isWideScreen() ? "banner_16to9.jpg" : "banner_4to3.jpg";
    }

    /**
     * Moves each banner's finished temp-folder download into place before the pager binds images.
     * A null or empty collection does nothing.
     */
    private static void applyPendingUpdates(final Collection<Banner> willShowBanners) {
        if (CollectionUtils.isEmpty(willShowBanners)) {
            return;
        }
        for (final Banner b : willShowBanners) {
            b.applyPendingUpdate();
        }
    }

    /**
     * Wires both pagers to the same banner list. The second adapter serves cached live fragments
     * for live banners. Listeners go only on the first pager, and the second one is moved in step
     * by explicit setCurrentItem calls. willShowBanners is never empty here because
     * buildBannerList falls back to the default banner.
     */
    private static ViewPagerCtrl setupPager(final FragmentActivity activity,
                                            final Fragment fragment,
                                            final List<Banner> willShowBanners,
                                            final ViewPager viewPager,
                                            final ViewPager nextPager,
                                            final IndicatorView indicator) {
        final BannerPagerAdapter adapter = new BannerPagerAdapter(fragment, willShowBanners, false);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        final BannerPagerAdapter secondAdapter = new BannerPagerAdapter(fragment, willShowBanners, true);
        nextPager.setAdapter(secondAdapter);
        secondAdapter.notifyDataSetChanged();
        final ViewPagerCtrl ctrl = new ViewPagerCtrl(activity, viewPager, nextPager, adapter, secondAdapter);
        // Clearing old listeners first keeps a pager that is set up again from firing two sets of
        // tracking and rotation calls.
        viewPager.clearOnPageChangeListeners();
        nextPager.clearOnPageChangeListeners();
        viewPager.setOffscreenPageLimit(1);
        nextPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Virtual pages wrap onto the real list: with 3 banners, page 31 is banner 1.
                final int indexTemp = position % willShowBanners.size();
                indicator.setIndex(indexTemp);
                willShowBanners.get(indexTemp).trackShow();
                PreferenceHelper.addShownLauncherBannerIds(new String[] {willShowBanners.get(indexTemp).bannerId});

                // Click wiring and logo changes are done only while the activity's permission
                // check passes. For a live banner the click listener goes on the second pager's
                // fragment view, which shows the live content.
                if (PermissionChecker.forActivity(activity).pass()) {
                    if (willShowBanners.get(indexTemp).getType() == Type.LIVE_BANNER) {
                        final View v = secondAdapter.getItem(indexTemp).getView();
                        if (v != null) {
                            v.setOnClickListener(willShowBanners.get(indexTemp).createClickListener(activity));
                        }
                    }
                    updateLogoVisibility(willShowBanners.get(indexTemp), activity.findViewById(R.id.launcherLogo));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // An idle pager restarts the rotation timer for the banner now shown.
                    case ViewPager.SCROLL_STATE_IDLE:
                        ctrl.showNextBanner();
                        Log.debug("LauncherBannerRequest", "show next banner called from viewPager's @onPageScrollStateChanged, case: state idle");

                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A drag by the user is logged as a slip event when there is more than one
                        // banner. With no break after it, the drag also falls into default and
                        // stops rotation; settling does the same.
                        if (willShowBanners.size() > 1) {
                            final Banner currentBanner = willShowBanners.get(viewPager.getCurrentItem() % willShowBanners.size());
                            YMKLauncherBannerEvent.LauncherBannerEventBuilder eventBuilder =
                                    new YMKLauncherBannerEvent.LauncherBannerEventBuilder(YMKLauncherBannerEvent.Operation.SLIP);
                            if (currentBanner.getBannerStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                                eventBuilder.setBannerStatus(currentBanner.getBannerStatus());
                            }
                            eventBuilder.setBanner(currentBanner).send();
                        }
                    default:
                        ctrl.stopRotation();
                        break;
                }
            }
        });
        if (willShowBanners.size() > 1) {
            IndicatorView.setup(indicator, willShowBanners.size(), R.drawable.shape_indicator_dot_launcher_banner, R.drawable.shape_indicator_dot_launcher_banner_focus, 7.0F);
            indicator.setVisibility(View.VISIBLE);

            // The pager starts in the middle of the virtual range, at size*10 of size*20 pages, so
            // it can move either way. With 3 banners that is page 30 of 60.
            final int notLimitedCount = willShowBanners.size() * 10;
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Resumes after the last banner shown, unless racing mode or the ad banner is
                    // on. Example: 3 banners with the last shown id at index 1 gives page 30+1+1 =
                    // 32, which is banner 2. An id not in the list keeps page 30.
                    int currentItem = notLimitedCount;
                    List<String> bannerIds = PreferenceHelper.getShownLauncherBannerIds();
                    if (!CollectionUtils.isEmpty(bannerIds) && !racingMode && !adBannerShown) {
                        final String lastBannerId = bannerIds.get(bannerIds.size() - 1);
                        final int index = adapter.indexOf(lastBannerId);
                        if (index >= 0) {
                            currentItem = notLimitedCount + index + 1;
                        }
                    }
                    viewPager.setCurrentItem(currentItem, false);
                    nextPager.setCurrentItem(currentItem, false);

                    final String currentBannerId = willShowBanners.get(currentItem % willShowBanners.size()).bannerId;
                    PreferenceHelper.addShownLauncherBannerIds(new String[] {currentBannerId});
                    ctrl.showNextBanner();
                    Log.debug("LauncherBannerRequest", "show next banner called from @OnGlobalLayoutListener");

                    // One-shot: the listener removes itself after its first layout, so later
                    // layouts do not move the pager back.
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        else {
            // A single banner never pages, so it is counted as shown at once and the indicator is
            // hidden but keeps its space.
            indicator.setVisibility(View.INVISIBLE);
            willShowBanners.get(0).trackShow();
            updateLogoVisibility(willShowBanners.get(0), activity.findViewById(R.id.launcherLogo));
            PreferenceHelper.addShownLauncherBannerIds(new String[] {willShowBanners.get(0).bannerId});
        }

        return ctrl;
    }

    /**
     * Live and ad banners hide the launcher logo; INVISIBLE keeps its layout space. A missing logo
     * view is ignored.
     */
    private static void updateLogoVisibility(Banner targetBanner, View logoView) {
        final boolean hideLogo = targetBanner.getType() == Type.LIVE_BANNER || targetBanner.getType() == Type.AD_BANNER;
        if (logoView != null) {
            logoView.setVisibility(hideLogo ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Builds the list to show, optionally with the ad banner first, applies pending image updates,
     * then wires the pagers. The updates must come before setupPager, because fragments bind
     * images from the banner folders.
     */
    public static ViewPagerCtrl createPager(FragmentActivity activity,
                                            Fragment fragment,
                                            ViewPager viewPager,
                                            ViewPager nextPager,
                                            IndicatorView indicator,
                                            AdListener2 adListener,
                                            boolean needResetAd,
                                            boolean needRealReset) {

        final List<Banner> willShownBanners = new BannerListBuilder(banners, adListener, needResetAd, needRealReset).getBanners();
        applyPendingUpdates(willShownBanners);
        return setupPager(activity, fragment, willShownBanners, viewPager, nextPager, indicator);
    }

    /**
     * Returns the first live banner in iteration order, or null when there is none.
     */
    private static Banner.LiveBanner findLiveBanner(Iterable<Banner> banners) {
        for (Banner banner : banners) {
            if (banner.getType() == Type.LIVE_BANNER) {
                return (Banner.LiveBanner) banner;
            }
        }
        return null;
    }

    /**
     * Matches ids exactly, with case, unlike the adapter's indexOf, which ignores case.
     */
    private static Banner findBannerById(Iterable<Banner> banners, String bannerId) {
        for (Banner banner : banners) {
            if (banner.getBannerId().equals(bannerId)) {
                return banner;
            }
        }
        return null;
    }

    /**
     * True when every banner id in the list is in the shown history; an empty list gives true.
     */
    private static boolean allBannersShown(final List<Banner> banners) {
        boolean shouldResetAd = true;
        final List<String> shownBannerIds = PreferenceHelper.getShownLauncherBannerIds();
        for (final Banner b : banners) {
            shouldResetAd &= shownBannerIds.contains(b.bannerId);
        }
        return shouldResetAd;
    }

    /**
     * Refreshes the banner source once the current slot has expired or every banner in the pager
     * has been shown. A waiting next response is promoted into the current slot, and bannerItems
     * and the shown history are cleared so it is read afresh. With no next response, a new query
     * is started. Only the generic slots are used here, in any mode.
     */
    public static void resetBanners(ViewPagerCtrl pagerCtrl) {
        if (!AppPreferences.LAUNCHER_BANNER.isExpired() && !allBannersShown(pagerCtrl.adapter.banners)) {
            return;
        }

        if (!TextUtils.isEmpty(AppPreferences.NEXT_LAUNCHER_BANNER.get())) {
            Log.debug("LauncherBannerRequest", "[resetBanners] replace by next");
            AppPreferences.LAUNCHER_BANNER.set(AppPreferences.NEXT_LAUNCHER_BANNER.get());
            bannerItems.clear();
            AppPreferences.NEXT_LAUNCHER_BANNER.clear();
            PreferenceHelper.clearShownLauncherBannerIds();
        }
        else {
            Log.debug("LauncherBannerRequest", "[resetBanners] request next");
            requestBanners(null, BannerCallback.EMPTY_CALLBACK, ResultCallback.EMPTY_CALLBACK);
        }
    }

    /**
     * Controls timed rotation for a pager pair. The rotation is one runnable posted through
     * Globals and reposted after each move, so at most one step is pending at a time.
     */
    public static class ViewPagerCtrl {
        private final Activity activity;
        private final ViewPager pager;
        private final ViewPager secondPager;
        private final BannerPagerAdapter adapter;
        private final BannerPagerAdapter secondAdapter;

        private final Runnable showNextPageRunnable = new Runnable() {
            @Override
            public void run() {
                // Rotates only with more than one banner and the permission check passing. At or
                // past the last virtual page it jumps back to the middle: with 3 banners, page 59
                // of 60 jumps to 30. Otherwise it advances both pagers by one, but only while the
                // pager is visible. Either way it reschedules itself.
                if (PermissionChecker.forActivity(activity).pass() &&
                        pager.getAdapter() != null &&
                        pager.getAdapter().getCount() > 1) {
                    if (adapter.getCount() - 1 <= pager.getCurrentItem()) {
                        int notLimitedCount = adapter.banners.size() * 10;
                        pager.setCurrentItem(notLimitedCount, false);
                        secondPager.setCurrentItem(notLimitedCount, false);
                    }
                    else if (pager.isShown()) {
                        int nextItem = pager.getCurrentItem() + 1;
                        pager.setCurrentItem(nextItem, false);
                        secondPager.setCurrentItem(nextItem, false);
                    }
                    showNextBanner();
                    Log.debug("LauncherBannerRequest", "show next banner called from ViewPagerCtrl.showNextPageRunnable");
                }
            }
        };

        private ViewPagerCtrl(Activity activity,
                              ViewPager pager,
                              ViewPager secondPager,
                              BannerPagerAdapter adapter,
                              BannerPagerAdapter secondAdapter) {
            this.activity = activity;
            this.pager = pager;
            this.secondPager = secondPager;
            this.adapter = adapter;
            this.secondAdapter = secondAdapter;
        }

        /**
         * Schedules the next step after the current banner's rotate period. A period of 0 or less,
         * as the default and built-in banners return, leaves no step pending. Any earlier step is
         * removed first, so two timers never race. While the ad banner is on, rotation is only
         * stopped.
         */
        void showNextBanner() {
            if (!adBannerShown) {
                final long rotatePeriod = adapter.getPeriod(pager.getCurrentItem());
                if (rotatePeriod > 0) {
                    stopRotation();
                    Globals.postDelayed(showNextPageRunnable, rotatePeriod);
                    Log.verbose("LauncherBannerRequest", "Show next banner. RotatePeriod: "
                            + rotatePeriod + ". Pager index: " + pager.getCurrentItem());
                }
            }
            else {
                stopRotation();
            }
        }

        public void stopRotation() {
            Globals.removeCallbacks(showNextPageRunnable);
        }

        /**
         * Stops rotation, removes the cached live fragments from both adapters and drops their
         * page listeners.
         */
        public void destroy() {
            stopRotation();
            adapter.clearFragments();
            secondAdapter.clearFragments();
            pager.clearOnPageChangeListeners();
            secondPager.clearOnPageChangeListeners();
        }

        /**
         * Logs a show event for the current page, for callers that return to a pager already
         * built.
         */
        public void trackCurrentShow() {
            if (PermissionChecker.forActivity(activity).pass() && adapter != null && pager != null) {
                adapter.trackShow(pager.getCurrentItem());
            }
        }
    }

    /**
     * Turns the static banners list into the one the pager shows. As a side effect it sets
     * adBannerShown.
     */
    private static class BannerListBuilder {

        final List<Banner> banners;

        BannerListBuilder(List<Banner> banners, AdListener2 adListener, boolean needResetAd, boolean needRealReset) {
            this.banners = buildBannerList(banners, adListener, needResetAd, needRealReset);
        }

        /**
         * Numbers each banner 1-based with the list size: 3 banners get (1,3), (2,3), (3,3). The
         * default and ad banners are shared objects, so a later build overwrites their numbers.
         */
        public List<Banner> getBanners() {
            int count = 0;
            for (Banner b : banners) {
                b.setPosition(++count, this.banners.size());
            }
            return banners;
        }

        /**
         * The ad banner goes first when needResetAd is set; needRealReset also resets its state.
         * Then every banner whose image is on disk is added. If nothing qualifies, the default
         * banner is used.
         */
        private static List<Banner> buildBannerList(Iterable<Banner> allBanners,
                                                    AdListener2 adListener,
                                                    boolean needResetAd,
                                                    boolean needRealReset) {
            final List<Banner> banners = new LinkedList<>();
            //Set AD Banner priority
            if (needResetAd) {
                if (needRealReset) {
                    Banner.AD_BANNER.resetAd();
                    PreferenceHelper.resetAdState("ymk_android_launcher_banner_ad2");
                }
                Banner.AD_BANNER.setAdController(adListener);
                banners.add(Banner.AD_BANNER);
                adBannerShown = true;
            } else {
                adBannerShown = false;
            }

            for (Banner banner : allBanners) {
                if (banner.isAvailable()) {
                    banners.add(banner);
                }
            }

            if (banners.isEmpty()) {
                Log.debug("LauncherBannerRequest", "available banner is empty, use default banner");
                banners.add(Banner.DEFAULT_BANNER);
            }

            return banners;
        }
    }

    public static class Banner {
        /**
         * Built-in fallback banner: always available, shows the bundled image, never rotates and
         * has nothing to download or cancel.
         */
        final static Banner DEFAULT_BANNER = new Banner("", "", Type.MODEL, "feature_model_1") {
            @Override
            boolean bindView(Activity activity, ImageView imageView, View rootView) {
                setDefaultImage(imageView);
                return true;
            }

            @Override
            void prepareImage(ResultCallback2<File> progressCallback, BannerCallback bannerCallback) {
            }

            @Override
            boolean isAvailable() {
                return true;
            }

            @Override
            public long getRotatePeriod() {
                return 0;
            }

            @Override
            void cancelDownload() {

            }
        };
        /**
         * Shared ad banner with id "ad". It is never in the static banners list, so BannerFragment
         * reaches it by that id.
         */
        public final static Banner AD_BANNER = new Banner(Type.AD_BANNER, "ad") {

            private ImageView imageView;
            private Activity activity;
            private boolean adRendered = false;
            private boolean adShown = false;
            private ViewGroup adContainer;
            private AdListener2 adListener;

            @Override
            void trackShow() {
                // The id logged with the show event is either the settings' placement id or their
                // title, depending on minIntervalSeconds.
                AdParams.AdSettings settings = AdController.getSettings("ymk_android_launcher_banner_ad2");
                String adPlacementId = settings.minIntervalSeconds == 26 ? settings.placementId : settings.title;
                YMKLauncherBannerEvent.LauncherBannerEventBuilder eventBuilder =
                        new YMKLauncherBannerEvent.LauncherBannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW);
                eventBuilder.setAdUnitId(adPlacementId).setBannerId(bannerId).setBanner(this).send();
            }

            @Override
            boolean bindView(Activity activity, ImageView imageView, View rootView) {
                // Keeps the activity and views for later ad binding. rootView must hold the native
                // ad container.
                this.activity = activity;
                this.imageView = imageView;
                this.adContainer = rootView.findViewById(R.id.background_native_ad_container);
                bindNativeAd(adContainer);

                return true;
            }

            @Override
            void setAdController(AdListener2 adListener) {
                this.adListener = adListener;
            }

            // Shows the native ad when the controller has one loaded; otherwise the image view
            // gets the default image. The extra load with rewarded params runs only on the first
            // successful render of this shared object.
            private void bindNativeAd(ViewGroup adContainer) {
                adShown = true;
                final AdController adController = AdController.getInstance(activity);
                if (adController != null &&
                        adController.getNativeAd() != null &&
                        adController.getNativeAd().isLoaded()) {
                    adController.attachAd(adContainer, R.id.native_ad_image);
                    adController.showAd(adListener);

                    if (!adRendered) {
                        adRendered = true;
                        adController.loadAdWithParams(new AdParams.AdCallback(){
                        }, AdParams.getRewardedParams(), activity);
                    }
                }
                else {
                    setDefaultImage(imageView);
                }
            }

            @Override
            boolean isAvailable() {
                return true;
            }

        };

        /**
         * Also the folder key, so two banners with the same id share one folder.
         */
        final String bannerId;
        private final String imageUrl;
        private final String linkUrl;
        final String cacheDirPath;
        private final Type type;
        private final long version;
        private final boolean builtIn;
        private final long rotatePeriod;
        private final long endTime;

        /**
         * True from the start of a download until its doFinally runs on the main thread. While
         * set, loadImage and prepareImage start nothing new.
         */
        private boolean downloading;
        private SettableFuture<File> downloadFuture;
        private DownloadHandle downloadTask;
        private int count;
        private int position;

        /**
         * Built-in constructor: no version, no rotation, no end time.
         */
        private Banner(final String imageUrl, final String linkUrl, final Type type, final String bannerId) {
            this.bannerId = bannerId;
            this.imageUrl = imageUrl;
            this.linkUrl = linkUrl;
            this.cacheDirPath = DownloadFolderHelper.getFolderPath(createBannerTask(this.bannerId));
            this.type = type;
            this.version = 0;
            this.builtIn = true;
            this.rotatePeriod = 0;
            this.endTime = 0;
        }

        /**
         * Constructor for a banner without image or link, used for the ad banner; not built-in.
         */
        private Banner(final Type type, final String bannerId) {
            this.bannerId = bannerId;
            this.imageUrl = "";
            this.linkUrl = "";
            this.cacheDirPath = DownloadFolderHelper.getFolderPath(createBannerTask(this.bannerId));
            this.type = type;
            this.version = 0;
            this.builtIn = false;
            this.rotatePeriod = 0;
            this.endTime = 0;
        }

        /**
         * Copies the server item. Type.valueOf throws when the item's type string is not an enum
         * name.
         */
        private Banner(final BannerItem bannerItem) {
            this.bannerId = bannerItem.getId();
            this.imageUrl = bannerItem.getImageUrl();
            this.linkUrl = bannerItem.getActionUrl();
            this.cacheDirPath = DownloadFolderHelper.getFolderPath(createBannerTask(this.bannerId));
            this.type = Type.valueOf(bannerItem.getType());
            this.version = bannerItem.getVersion();
            this.builtIn = false;
            this.rotatePeriod = bannerItem.getRotationPeriod();
            this.endTime = bannerItem.getEndTime();
        }

        /**
         * Live and week-star items get their own subclasses; every other type gets a plain banner.
         */
        public static Banner create(final BannerItem bannerItem) {
            switch (Type.valueOf(bannerItem.getType())) {
                case LIVE_BANNER:
                    return new LiveBanner(bannerItem);
                case WEEK_STAR_BANNER:
                    return new WeekStarBanner(bannerItem);
            }
            return new Banner(bannerItem);
        }

        public long getEndTime() {
            return endTime;
        }

        String getCacheDirPath() {
            return cacheDirPath;
        }

        public Type getType() {
            return type;
        }

        public String getBannerId() {
            return bannerId;
        }

        public long getVersion() {
            return version;
        }

        boolean isBuiltIn() {
            return builtIn;
        }

        /**
         * A banner counts as available only once its image file exists in its folder.
         */
        boolean isAvailable() {
            return isImageDownloaded();
        }

        public long getRotatePeriod() {
            return rotatePeriod;
        }

        YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
            return YMKLauncherBannerEvent.BannerStatus.NOT_LIVE;
        }

        void trackShow() {
            YMKLauncherBannerEvent.LauncherBannerEventBuilder eventBuilder =
                    new YMKLauncherBannerEvent.LauncherBannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW).setBannerId(bannerId);
            if (getBannerStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                eventBuilder.setBannerStatus(getBannerStatus());
            }
            eventBuilder.setBanner(this).send();
        }

        /**
         * Binds the downloaded image and click handling. Without an image it shows the default and
         * returns false. If the cached bitmap cannot be had for any reason, the default image is
         * shown but true is still returned. A recycled bitmap is only logged.
         */
        boolean bindView(final Activity activity, final ImageView imageView, final View rootView) {
            if (!isImageDownloaded()) {
                setDefaultImage(imageView);
                return false;
            }
            imageView.setOnClickListener(createClickListener(activity));

            try {
                Bitmap bannerImage = bitmapCache.get(PathUtils.combine(getCacheDirPath(), getBannerImageName()));
                if (bannerImage.isRecycled()) {
                    Log.debug("FABRIC_94547_TAG", "setupImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bannerImage);
            } catch (Throwable e) {
                setDefaultImage(imageView);
            }
            return true;
        }

        /**
         * Clears the click listener so the default image never opens an old link. If the bitmap
         * cannot be had, the view is left empty.
         */
        static void setDefaultImage(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap defaultImage = bitmapCache.get("DEFAULT_IMAGE");
                if (defaultImage.isRecycled()) {
                    Log.debug("FABRIC_94547_TAG", "setDefaultImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(defaultImage);
            }
            catch (Throwable e) {
                imageView.setImageDrawable(null);
            }
        }

        static void setTopBannerAdBackground(ImageView imageView) {
            imageView.setOnClickListener(null);
            try {
                Bitmap defaultImage = bitmapCache.get("BANNER_BACKGROUD");
                if (defaultImage.isRecycled()) {
                    Log.debug("FABRIC_94547_TAG", "setTopBannerAdBackgroundImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(defaultImage);
            }
            catch (Throwable e) {
                imageView.setImageDrawable(null);
            }
        }

        /**
         * Cancels without interrupting, stops the network task and deletes both the image and temp
         * folders, so the banner counts as not downloaded afterwards.
         */
        void cancelDownload() {
            if (downloadFuture != null) {
                downloadFuture.cancel(false);
            }
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            deleteCache();
        }

        final void deleteCache() {
            try {
                FileUtils.deleteDirectory(getBannerDir());
                FileUtils.deleteDirectory(getTempDir());
            } catch (IOException e) {
                Log.error("LauncherBannerRequest", "deleteDirectory", e);
            }
        }

        private boolean isImageDownloaded() {
            return new File(getCacheDirPath(), getBannerImageName()).exists();
        }

        /**
         * Downloads the image into targetDir, either the banner folder or its temp folder. The
         * returned future gets targetDir, not the file. State is reset in doFinally on the main
         * thread, and onBannerDownloaded fires only on success. If the download file cannot be
         * made, a failed future comes back and no download starts.
         */
        private ListenableFuture<File> startDownload(final ResultCallback2<File> progressCallback,
                                                     final BannerCallback bannerCallback,
                                                     final File targetDir) {
            downloadFuture = SettableFuture.create();
            final SettableFuture<File> future = downloadFuture;
            final File target2 = DownloadFolderHelper.createDownloadFile(
                    DownloadFolderHelper.getFolderPath(createBannerTask(bannerId)), URI.create(imageUrl));
            if (target2 == null) {
                return Futures.immediateFailedFuture(new IOException("Create download file failed"));
            }

            Log.debug("LauncherBannerRequest", "[Banner] [DownloadTask] start download image: " + imageUrl);
            downloading = true;
            downloadTask = new FileDownloadRequest()
                    .setUri(URI.create(imageUrl))
                    .setDestination(target2)
                    .setRetryLimit(RetryLimits.getBoundedRetryCount())
                    .setTargetFolder(targetDir)
                    .submit(NetworkTaskManagerProvider.getNetworkTaskManager());
            downloadTask.observeComplete()
                    .map(report -> {
                        Log.debug("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);

                        return targetDir;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        if (progressCallback != null) {
                            progressCallback.onComplete();
                        }
                        downloading = false;
                        downloadFuture = null;
                        downloadTask = null;
                    })
                    .subscribe(
                            result -> {
                                downloadFuture.set(result);
                                bannerCallback.onBannerDownloaded();
                                if (progressCallback != null) {
                                    progressCallback.onSuccess(result);
                                }
                            },
                            e -> {
                                downloadFuture.setException(e);
                                if (progressCallback != null) {
                                    progressCallback.onFailure(e);
                                }
                            });
            return future;
        }

        final File getTempDir() {
            return new File(cacheDirPath + "_temp");
        }

        final File getBannerDir() {
            return new File(cacheDirPath);
        }

        /**
         * Swaps a finished update into place: only when no download is running, a current image
         * exists and a temp folder exists. The old folder is deleted and the temp one copied over,
         * then removed. An IO error is only logged.
         */
        void applyPendingUpdate() {
            if (downloading || !isImageDownloaded()) {
                return;
            }

            final File tempDir = getTempDir();
            final File bannerDir = getBannerDir();
            if (!tempDir.exists() || !tempDir.isDirectory()) {
                return;
            }
            try {
                Log.verbose("LauncherBannerRequest", "[Banner] doPendingUpdate:" + this.getBannerId());
                FileUtils.deleteRecursively(bannerDir);
                FileUtils.copy(tempDir, bannerDir);
                FileUtils.deleteRecursively(tempDir);
            } catch (IOException e) {
                Log.debug("LauncherBannerRequest", ""+e);
            }
        }

        /**
         * Returns a future for this banner's image folder. An existing image with no update due
         * returns at once with the image file. A running download gives a cancelled future. An
         * update downloads into the temp folder, so the old image stays visible until
         * applyPendingUpdate.
         */
        ListenableFuture<File> loadImage(final ResultCallback2<File> progressCallback,
                                         final BannerCallback bannerCallback, boolean needUpdate) {
            if (isImageDownloaded() && !needUpdate) {
                if (progressCallback != null) {
                    progressCallback.onSuccess(new File(getCacheDirPath(), getBannerImageName()));
                }
                Log.verbose("LauncherBannerRequest", "[Banner] " + this.getBannerId() + " exist, return");
                return Futures.immediateFuture(new File(getCacheDirPath(), getBannerImageName()));
            }

            if (downloading) {
                if (progressCallback != null) {
                    progressCallback.onFailure(new Throwable("this banner is downloading"));
                }
                Log.verbose("LauncherBannerRequest", "[Banner]" + this.getBannerId() + " is download, return");
                return Futures.immediateCancelledFuture();
            }
            if (needUpdate) {
                return startDownload(progressCallback, bannerCallback, getTempDir());
            }
            else {
                return startDownload(progressCallback, bannerCallback, getBannerDir());
            }

        }

        /**
         * Like loadImage without a future or update path, used for the test banner. Here
         * onBannerDownloaded fires in doFinally, so it fires on failure too.
         */
        void prepareImage(final ResultCallback2<File> progressCallback,
                          final BannerCallback bannerCallback) {
            if (isImageDownloaded()) {
                if (progressCallback != null) {
                    progressCallback.onSuccess(new File(getCacheDirPath(), getBannerImageName()));
                }
                return;
            }

            if (downloading) {
                if (progressCallback != null) {
                    progressCallback.onFailure(new Throwable("this banner is downloading"));
                }
                return;
            }
            final File target = DownloadFolderHelper.createDownloadFile(URI.create(imageUrl));
            if (target == null) {
                if (progressCallback != null) {
                    progressCallback.onFailure(new Throwable("create download file failed"));
                }
                return;
            }
            final File targetDir = getBannerDir();
            downloading = true;
            downloadFuture = SettableFuture.create();
            downloadTask = new FileDownloadRequest()
                    .setUri(URI.create(imageUrl))
                    .setDestination(target)
                    .setTargetFolder(getBannerDir())
                    .setRetryLimit(RetryLimits.getBoundedRetryCount())
                    .submit(NetworkTaskManagerProvider.getNetworkTaskManager());
            downloadTask.observeComplete()
                    .map(report -> {
                        Log.debug("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);
                        return targetDir;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        bannerCallback.onBannerDownloaded();
                        if (progressCallback != null) {
                            progressCallback.onComplete();
                        }
                        downloading = false;
                        downloadFuture = null;
                        downloadTask = null;
                    })
                    .subscribe(
                            result -> {
                                downloadFuture.set(result);
                                if (progressCallback != null) {
                                    progressCallback.onSuccess(result);
                                }
                            },
                            e -> {
                                downloadFuture.setException(e);
                                if (progressCallback != null) {
                                    progressCallback.onFailure(e);
                                }
                            });
        }

        Fragment createFragment() {
            return BannerFragment.newInstance(getBannerId());
        }

        /**
         * Returns null when there is no link, so the image is not clickable. Otherwise a click is
         * logged, then the link is opened.
         */
        View.OnClickListener createClickListener(final Activity activity) {
            if (TextUtils.isEmpty(linkUrl)) {
                return null;
            }
            return new BannerClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    Intents.openUri(activity, Uri.parse(linkUrl), "ymk", "launcher_banner");
                }
            };
        }

        void trackClick() {
            YMKLauncherBannerEvent.LauncherBannerEventBuilder eventBuilder =
                    new YMKLauncherBannerEvent.LauncherBannerEventBuilder(YMKLauncherBannerEvent.Operation.CLICK).setBannerId(bannerId);
            if (getBannerStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                eventBuilder.setBannerStatus(getBannerStatus());
            }
            eventBuilder.setBanner(this).send();
        }

        void setPosition(int position, int count) {
            this.position = position;
            this.count = count;
        }

        public int getPosition() {
            return this.position;
        }

        public int getCount2() {
            return this.count;
        }

        final String getLinkUrl() {
            return this.linkUrl;
        }

        void setAdController(AdListener2 adListener) {
        }

        void resetAd() {
        }

        private class BannerClickListener implements View.OnClickListener {
            BannerClickListener() {
            }

            @Override
            public void onClick(View v) {
                Banner.this.trackClick();
            }
        }

        /**
         * Live banner whose second-pager fragment is created once, cached, and reused until
         * clearFragment.
         */
        private static class LiveBanner extends Banner {
            Fragment liveFragment;

            LiveBanner(BannerItem bannerItem) {
                super(bannerItem);
            }

            /**
             * First-pager fragment built from the downloaded image's URI. When the helper returns
             * null, the plain image fragment is used.
             */
            @Override
            Fragment createFragment() {
                final Uri uri = Uri.fromFile(new File(getCacheDirPath(), getBannerImageName()));
                Fragment fragment = LiveBannerHelper.create(uri, getLinkUrl(), true);
                if (fragment != null) {
                    return fragment;
                }
                return super.createFragment();
            }

            /**
             * The helper's fragment is kept in liveFragment. A null result falls back to a plain
             * fragment that is not cached, so the helper is asked again on the next call.
             */
            Fragment getLiveFragment() {
                if (liveFragment != null) {
                    return liveFragment;
                }
                liveFragment = LiveBannerHelper.create(null, getLinkUrl(), false);
                if (liveFragment != null) {
                    return liveFragment;
                }
                return super.createFragment();
            }

            void clearFragment() {
                liveFragment = null;
            }

            @Override
            View.OnClickListener createClickListener(final Activity activity) {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        // A positive live id with the live fragment reporting live opens that room
                        // without autoplay; otherwise the live list opens.
                        Long stageId = LiveBannerHelper.getLiveId(liveFragment);
                        if (stageId > 0 && LiveBannerHelper.isLive(liveFragment)) {
                            LiveRoomEvent.setSource("YMK_Launcher_Banner");
                            LiveLauncher.builder(activity)
                                    .setAutoPlay(false)
                                    .setLiveId(stageId.longValue()).launch();
                        }
                        else {
                            LiveListEvent.setSource("YMK_Launcher_Banner");
                            LiveLauncher.openLiveList((Context) activity);
                        }
                    }
                };
            }

            /**
             * IMAGE until a live fragment exists and reports live, then VIDEO. trackShow and
             * trackClick log this status.
             */
            @Override
            YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
                if (liveFragment == null) {
                    return YMKLauncherBannerEvent.BannerStatus.IMAGE;
                }
                return LiveBannerHelper.isLive(liveFragment) ? YMKLauncherBannerEvent.BannerStatus.VIDEO : YMKLauncherBannerEvent.BannerStatus.IMAGE;
            }
        }

        private static class WeekStarBanner extends Banner {
            final BannerItem.WeekStarInfo weekStarInfo;

            WeekStarBanner(BannerItem bannerItem) {
                super(bannerItem);
                this.weekStarInfo = bannerItem.getWeekStarInfo();
            }

            /**
             * Opens WeekStarActivity with the banner id, the item's guids and button, and the try
             * image's path, then finishes the launcher activity.
             */
            @Override
            View.OnClickListener createClickListener(final Activity activity) {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        Intent intent = new Intent(activity.getApplicationContext(), WeekStarActivity.class);

                        intent.putExtra("guid", getBannerId());
                        intent.putStringArrayListExtra("Guid", weekStarInfo.getGuids());
                        intent.putExtra("Button", weekStarInfo.getButton());
                        intent.putExtra("ImageURI",
                                        new File(cacheDirPath, getTryImageName()).toString());
                        activity.startActivity(intent);
                        activity.finish();
                    }
                };
            }
        }
    }

    /**
     * Page fragment that holds only a banner id and looks the banner up in the static list when
     * its view is made.
     */
    public static class BannerFragment extends Fragment {
        private final static String ARG_BANNER_ID = "BannerFragment_" + "ARG_BANNER_ID";

        private ImageView bannerImage;
        private String bannerId;

        public BannerFragment() {
        }

        public static Fragment newInstance(final String bannerId) {
            final Fragment fragment = new BannerFragment();
            final Bundle args = new Bundle();
            args.putString(ARG_BANNER_ID, bannerId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_launcher_banner, container, false);
            this.bannerImage = (ImageView) root.findViewById(R.id.banner_image);
            // A missing id becomes the default banner's id, so the lookup below always has a
            // non-null id.
            if (getArguments() != null) {
                this.bannerId = getArguments().getString(ARG_BANNER_ID);
            }
            this.bannerId = TextUtils.isEmpty(this.bannerId) ? Banner.DEFAULT_BANNER.getBannerId() : this.bannerId;
            // Banners from the list are bound with no root view. The "ad" id gets the ad bound
            // into the root, then the image view gets the ad background bitmap. Any other unknown
            // id shows the default image.
            final Banner banner = findBannerById(banners, this.bannerId);
            if (banner != null) {
                Log.verbose("BannerFragment", "[BannerFragment] onCreateView banner:" + banner.getBannerId());
                banner.bindView(getActivity(), bannerImage, null);
            } else {
                if (this.bannerId.equals("ad")) {
                    Banner.AD_BANNER.bindView(getActivity(), bannerImage, root);
                    Banner.setTopBannerAdBackground(bannerImage);
                }
                else {
                    Banner.setDefaultImage(bannerImage);
                }
            }

            // Debug builds show the id and end time in UTC. Any failure, such as a missing debug
            // view, is ignored.
            if (AppContext.isDebugMode() && banner != null) {
                ViewGroup debugArea = (ViewGroup) root.findViewById(R.id.launcher_banner_debug_area);
                try {
                    TextView debugIdText = (TextView) debugArea.findViewById(R.id.launcher_banner_debug_id);
                    debugIdText.setText("id: " + bannerId);
                    TextView debugDateText = (TextView) debugArea.findViewById(R.id.launcher_banner_debug_enddate);
                    debugDateText.setText("endDate: " + dateFormat.format(new Date(banner.getEndTime())));
                } catch (Throwable ignore) {
                }
            }
            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Releases the fragment's reference to the shared cached bitmap.
            this.bannerImage.setImageDrawable(null);
            Log.verbose("BannerFragment", "[BannerFragment] onDestroyView banner:" + this.bannerId);
        }
    }

    /**
     * Adapter over an immutable copy of the banner list with endless virtual pages. With liveOnly
     * set, live banners are served from fragments cached by wrapped index and never destroyed.
     */
    private static class BannerPagerAdapter extends FragmentStatePagerAdapter {
        private final FragmentManager fragmentManager;
        private final List<Banner> banners;
        private final boolean liveOnly;
        /**
         * Keys are wrapped indexes, so every virtual page of one live banner shares one fragment.
         */
        private final Map<Integer, Fragment> fragmentCache = new ConcurrentHashMap<>();

        BannerPagerAdapter(Fragment fragment, Collection<Banner> banners, boolean liveOnly) {
            super(fragment.getChildFragmentManager());
            this.banners = ImmutableList.copyOf(banners);
            this.fragmentManager = fragment.getChildFragmentManager();
            this.liveOnly = liveOnly;
        }

        private int wrapPosition(int position) {
            return position % banners.size();
        }

        private boolean isLiveItem(int position) {
            position = wrapPosition(position);
            return liveOnly && banners.get(position).getType() == Type.LIVE_BANNER;
        }

        /**
         * Live items in a liveOnly adapter are created once and cached; every other page gets a
         * new fragment.
         */
        @Override
        public Fragment getItem(int position) {
            position = wrapPosition(position);
            if (isLiveItem(position)) {
                if (fragmentCache.containsKey(position)) {
                    return this.fragmentCache.get(position);
                }
                else {
                    Fragment f = ((Banner.LiveBanner) banners.get(position)).getLiveFragment();
                    fragmentCache.put(position, f);
                    return f;
                }
            }
            else return this.banners.get(position).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            //Always make sure called destroyItem().
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Multiple banners get a large virtual page count for endless paging.
            return banners.size() == 1 ? 1 : banners.size() * 20;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (isLiveItem(position)) {
                // Live banner fragments are cached, no need to destroy.
                return;
            }
            super.destroyItem(container, position, object);
        }

        /**
         * A cached live fragment is returned as is, without going through the base class's
         * fragment transaction.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (isLiveItem(position) && fragmentCache.containsKey(wrapPosition(position))) {
                return Objects.requireNonNull(fragmentCache.get(wrapPosition(position)));
            }
            else {
                return super.instantiateItem(container, position);
            }
        }

        /**
         * Removes each cached fragment right away, allowing state loss, so this also works after
         * state has been saved.
         */
        void clearFragments() {
            for (Fragment f : fragmentCache.values()) {
                fragmentManager.beginTransaction().remove(f).commitNowAllowingStateLoss();
            }
            fragmentCache.clear();
        }

        long getPeriod(int position) {
            return banners.get(wrapPosition(position)).getRotatePeriod();
        }

        /**
         * Returns the index of the first banner whose id matches ignoring case, or -1.
         */
        int indexOf(String lastBannerId) {
            for (Banner b : banners) {
                if (b.bannerId.equalsIgnoreCase(lastBannerId)) {
                    return banners.indexOf(b);
                }
            }
            return -1;
        }

        /**
         * After wrapping, the index is always below the size, so only a negative position is
         * rejected.
         */
        void trackShow(int position) {
            if (position >= 0 && wrapPosition(position) < banners.size()) {
                final Banner currentBanner = banners.get(wrapPosition(position));
                YMKLauncherBannerEvent.LauncherBannerEventBuilder eventBuilder =
                        new YMKLauncherBannerEvent.LauncherBannerEventBuilder(YMKLauncherBannerEvent.Operation.SHOW).setBannerId(currentBanner.getBannerId());
                if (currentBanner.getBannerStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                    eventBuilder.setBannerStatus(currentBanner.getBannerStatus());
                }
                eventBuilder.setBanner(currentBanner).send();
            }
        }
    }

    /**
     * onResult reports which cache slot a query filled: true for the current slot, false for the
     * next one. When both slots have expired, it is true.
     */
    public interface ResultCallback {
        ResultCallback EMPTY_CALLBACK = new ResultCallback() {
            @Override
            public void onResult(final boolean isSuccess) {
            }
        };

        void onResult(boolean isSuccess);
    }

    /**
     * onBannerDownloaded fires per downloaded image; onComplete or onError fires once per load
     * request.
     */
    public interface BannerCallback {
        BannerCallback EMPTY_CALLBACK = new BannerCallback() {
            @Override
            public void onBannerDownloaded() {}

            @Override
            public void onComplete() {}

            @Override
            public void onError(Throwable e) {}
        };

        void onBannerDownloaded();

        void onComplete();

        void onError(Throwable e);
    }

    /**
     * Server type strings map through valueOf, so they must match these names exactly, case
     * included. AD_BANNER and MODEL are used only by the built-in banners.
     */
    public enum Type {
        WEEK_STAR_BANNER,
        CONSULTATION_BANNER,
        EVENT_BANNER,
        FEATURE_BANNER,
        LIVE_BANNER,
        AD_BANNER,
        MODEL
    }

    /**
     * Set by callers to force the next deleteCacheIfNecessary to wipe everything whatever the
     * expiry; the wipe resets it.
     */
    public static boolean forceReload = false;
}
