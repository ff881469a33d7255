package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.UploadResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.CustomerInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LocationTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SendMailProgressActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.faceme.FaceMeInitHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ProgressDialog;

/**
 * The consultation (brand kiosk) mode: the brand setting the server sent at init (stored as the
 * launch setting), the brand chosen on this device, and the session that runs while a customer
 * uses the kiosk. The trial expiry (QuickLaunchFlags.getExpiryTime) ends the mode's activity.
 */
public final class ConsultationModeUnit {

    private static final String TAG = "ConsultationModeUnit";
    private static final String PREFS = "ConsultationMode";
    private static final Gson GSON = new Gson();
    private static final ConsultationModeUnit INSTANCE = new ConsultationModeUnit();

    /** The form of the server's consultation dates. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static String cachedJson;
    private static BrandSetting cachedSetting = new BrandSetting();
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public enum CameraMode {
        DEFAULT, SHADE_FINDER, SHOP
    }

    /** Told when a consultation download step is done. */
    public interface ActionListener {
        ActionListener NO_OP = () -> {
        };

        void onConfirm();
    }

    /** Told when a consultation download is done or given up. */
    public interface ConsultationListener extends ActionListener {
        ConsultationListener NO_OP = new ConsultationListener() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        };

        void onCancel();
    }

    private ConsultationModeUnit() {
    }

    public static ConsultationModeUnit getInstance() {
        return INSTANCE;
    }

    public static void logConsultationEvent(String tag, String message) {
        ConsultationLog.debug(tag, message);
    }

    public static void logConsultationError(String tag, String message, Throwable error) {
        ConsultationLog.error(tag, message, error);
    }

    /** The brand setting in force; an empty one outside consultation mode. */
    public static synchronized BrandSetting getConsultationItem() {
        final String json = QuickLaunchPreferenceHelper.getLaunchSetting();
        if (!json.equals(cachedJson)) {
            BrandSetting setting = null;
            try {
                setting = TextUtils.isEmpty(json) ? null : GSON.fromJson(json, BrandSetting.class);
            } catch (RuntimeException e) {
                logConsultationError(TAG, "unreadable launch setting", e);
            }
            cachedSetting = setting != null ? setting : new BrandSetting();
            cachedJson = json;
        }
        return cachedSetting;
    }

    public static boolean isBrandSettingEmpty(BrandSetting setting) {
        return setting == null || TextUtils.isEmpty(setting.getBrandId());
    }

    /** The brand chosen on this device, else the one of the brand setting. */
    public static String getBrandId() {
        final String chosen = QuickLaunchPreferenceHelper.QuickLaunchFlags.getBrandId();
        return TextUtils.isEmpty(chosen) ? getConsultationItem().getBrandId() : chosen;
    }

    public static String getStoreId() {
        return getConsultationItem().storeId;
    }

    public static String getBrandTitle() {
        return getConsultationItem().getBrandTitle();
    }

    public static String getBrandUrl() {
        return getConsultationItem().getBrandUrl();
    }

    public static String getBrandLogo() {
        return getConsultationItem().brandLogo;
    }

    public static String getGuideId() {
        return getConsultationItem().guideId;
    }

    public static String getConsultantName() {
        return getConsultationItem().consultantName;
    }

    public static Collection<String> getLookTags() {
        return getConsultationItem().getLookTags();
    }

    public static boolean isConsultationMode() {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
    }

    /** In consultation mode with a brand whose trial has not ended. */
    public static boolean isActive() {
        return isConsultationMode() && getConsultationItem().isActive();
    }

    /** Active, and no newly chosen brand is waiting to be set up. */
    public static boolean isConsultationReady() {
        return isActive() && !isConsultationPending();
    }

    public static boolean isConsultationPending() {
        return prefs().getBoolean("BRAND_PENDING", false);
    }

    public static void clearBrandPending() {
        prefs().edit().putBoolean("BRAND_PENDING", false).apply();
    }

    public static boolean isFromDeepLink() {
        return getConsultationItem().fromDeepLink;
    }

    public static boolean isAutoEnabled() {
        return getConsultationItem().accessibilityMode;
    }

    public static boolean isPreviewModeEnabled() {
        return isConsultationMode() && getConsultationItem().isPreviewMode();
    }

    public static boolean isCollageMode() {
        return getConsultationItem().isCollageMode();
    }

    public static boolean isShareWebEnabled() {
        return getConsultationItem().shareWebEnabled;
    }

    public static boolean isSelectable() {
        return getConsultationItem().selectable;
    }

    public static boolean isAlwaysShowBrandWall() {
        return getConsultationItem().alwaysShowBrandWall;
    }

    /** True when the brand shows the zoom slider for this kind of makeup. */
    public static boolean hasSlider(String type) {
        return getConsultationItem().getSliderTypes().contains(type);
    }

    public static void setCameraMode(CameraMode mode) {
        cameraMode = mode;
    }

    public static boolean isShadeFinderMode() {
        return cameraMode == CameraMode.SHADE_FINDER;
    }

    public static boolean isShopCameraMode() {
        return cameraMode == CameraMode.SHOP;
    }

    public boolean isEnabled() {
        return getConsultationItem().isEnabled();
    }

    public boolean hasBrandUrl() {
        return !TextUtils.isEmpty(getBrandUrl());
    }

    public boolean isCategoryFilterEnabled() {
        return getConsultationItem().categoryFilterEnabled;
    }

    /** The categories (of the given enum) that the live camera shows only when the brand has a SKU ready for them. */
    public <E extends Enum<E>> List<E> getSkuRequiredCategories(Class<E> type) {
        return toEnums(getConsultationItem().skuRequiredCategories, type);
    }

    /** The categories (of the given enum) that the brand hides from the live camera. */
    public <E extends Enum<E>> List<E> getHiddenCategories(Class<E> type) {
        return toEnums(getConsultationItem().hiddenCategories, type);
    }

    /** The constants of type that the names stand for; unknown names are left out. */
    static <E extends Enum<E>> List<E> toEnums(List<String> names, Class<E> type) {
        final List<E> values = new ArrayList<>();
        for (String name : names) {
            try {
                values.add(Enum.valueOf(type, name));
            } catch (IllegalArgumentException e) {
                logConsultationError(TAG, "unknown " + type.getSimpleName() + " " + name, e);
            }
        }
        return values;
    }

    /** Shows the preview-mode label while the brand runs in preview mode. */
    public static void setupPreviewText(View view) {
        if (view != null) {
            view.setVisibility(isPreviewModeEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts a consultation session when the mode is active; a newly chosen brand is set up by
     * this launch, and mails that could not be sent are sent (SendMailProgressActivity). False
     * when the app is not (or no longer) in an active consultation mode.
     */
    public static boolean launchConsultation(Activity activity) {
        if (!isActive()) {
            return false;
        }
        if (isConsultationPending()) {
            setUpBrand(activity);
        }
        if (ConsultationShareImageUnit.hasUnsentEmails()) {
            activity.startActivity(new Intent(activity, SendMailProgressActivity.class));
        }
        SessionTracker.start();
        return true;
    }

    private static boolean settingUp;

    /**
     * Sets up the pending brand, whose setting activateBrandAndRestart stored: drops the former
     * brand's pages, logos and live frame, then downloads the brand's web pages, promotion page,
     * watermark, logos, looks, SKUs, banners, collages, live frame and face model, with a dialog
     * that counts their steps (the helpers' counts); a failed download is logged by its helper.
     * The brand stops being pending once all have ended, and the device's store binding is checked.
     */
    private static synchronized void setUpBrand(Activity activity) {
        if (settingUp) {
            return;
        }
        settingUp = true;
        logConsultationEvent(TAG, "set up brand " + getBrandId());
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        final AtomicInteger done = new AtomicInteger();
        final ConsultationListener step = new ConsultationListener() {
            @Override
            public void onConfirm() {
                activity.runOnUiThread(() -> progress.setProgress(done.incrementAndGet()));
            }

            @Override
            public void onCancel() {
            }
        };
        final ConsultationLookHelper looks = new ConsultationLookHelper();
        final ConsultationSkuHelper skus = new ConsultationSkuHelper();
        Completable.mergeArrayDelayError(ConsultationUrls.downloadAllPages(), PromotionPageHelper.downloadAllPages(),
                CustomerLogoHelper.clearCustomerLogos(), LiveFrameDownloader.clearCache(), Completable.fromAction(() -> {
                    QuickLaunchPreferenceHelper.QuickLaunchFlags.setWatermarkPath("");
                    QuickLaunchPreferenceHelper.QuickLaunchFlags.setCoBrandingLogoPath("");
                    QuickLaunchPreferenceHelper.QuickLaunchFlags.setCustomerLogoMap("");
                })).onErrorComplete()
                // Counted once the former brand's files are gone (the counts skip what is on disk).
                .andThen(Flowable.defer(() -> Flowable.fromArray(ConsultationUrls.countWebPages(), BrandWatermarkHelper.getWatermarkCount(),
                        CoBrandingLogoHelper.countCoBrandingLogo(), CustomerLogoHelper.countCustomerLogos(),
                        PromotionPageHelper.countPromotionPages(), looks.countLooks(), skus.countSkuDownloads(),
                        LauncherBannerHelper.countBanners(), CollageDownloadHelper.countCollages(), LiveFrameDownloader.countLiveFrames()))
                        .flatMapSingle(count -> count.onErrorReturnItem(0)).reduce(0, Integer::sum))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(total -> {
                    progress.setMax(total);
                    return Flowable.fromArray(ConsultationUrls.downloadWebPages(step),
                            PromotionPageHelper.downloadPromotionPage(step), Completable.wrap(BrandWatermarkHelper.downloadWatermark(step)),
                            Completable.wrap(CoBrandingLogoHelper.downloadCoBrandingLogo(step)),
                            Completable.wrap(CustomerLogoHelper.downloadCustomerLogos(step)), looks.downloadLooks(activity, step),
                            Single.wrap(skus.checkNeedsRefresh()).flatMapCompletable(refresh -> refresh
                                    ? skus.downloadSkus(activity, step).andThen(ConsultationSkuHelper.refreshSkuManager()) : Completable.complete()),
                            LauncherBannerHelper.downloadLauncherBanners(step),
                            Single.wrap(CollageDownloadHelper.checkCollageUpdates()).flatMapCompletable(update -> update
                                    ? CollageDownloadHelper.downloadCollagePage(step) : Completable.complete()),
                            LiveFrameDownloader.downloadLiveFrame(step),
                            FaceMeInitHelper.Instance.getSignatureFile().ignoreElement())
                            .flatMapCompletable(Completable::onErrorComplete);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    settingUp = false;
                    progress.dismiss();
                })
                .subscribe(() -> {
                    logConsultationEvent(TAG, "brand " + getBrandId() + " set up");
                    clearBrandPending();
                    StatusMonitor.checkDeviceStatus();
                }, error -> logConsultationError(TAG, "brand " + getBrandId() + " not set up", error));
    }

    /**
     * Carries the server's end of this device's consultation period (endTime, from the init reply or, without one, the
     * stored one; 0: none) over to the trial end that isActive checks. now and serverDate (0: unknown) are logged.
     */
    public static void checkMigration(long now, long serverDate, long endTime) {
        logConsultationEvent(TAG, "checkMigration now=" + now + " server=" + serverDate + " end=" + endTime);
        if (endTime > 0) {
            QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(endTime);
        }
    }

    public static void stopConsultationSession() {
        logConsultationEvent(TAG, "session ended after " + SessionTracker.stop() + " ms");
    }

    /**
     * Takes a brand id (empty keeps the current brand) and its trial end (0 keeps the stored one),
     * fetches the brand's settings from the server and stores them as the launch setting, marks the
     * brand as pending and starts the app again so that it sets the brand up. A brand the server
     * does not answer is not taken: the app tells so and stays as it was.
     */
    public static void activateBrandAndRestart(Activity activity, String brandId, long expiryTime) {
        activateBrandAndRestart(activity, brandId, expiryTime, () -> {
        });
    }

    private static void activateBrandAndRestart(Activity activity, String brandId, long expiryTime, Runnable onFailure) {
        final String id = TextUtils.isEmpty(brandId) ? getBrandId() : brandId;
        RequestBuilderHelper.getBrandSettings(id)
                .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                .map(response -> response.getConsultationData().get(0).json)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(setting -> {
                    QuickLaunchPreferenceHelper.setLaunchSetting(setting);
                    QuickLaunchPreferenceHelper.QuickLaunchFlags.setBrandId(id);
                    if (expiryTime > 0) {
                        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(expiryTime);
                    }
                    prefs().edit().putBoolean("BRAND_PENDING", true).apply();
                    activity.startActivity(new Intent(activity, SplashActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    activity.finish();
                }, error -> {
                    logConsultationError(TAG, "brand " + id + " not activated", error);
                    onFailure.run();
                    new AlertDialog.Builder(activity).setMessage(error instanceof IndexOutOfBoundsException
                            ? R.string.consultation_error_not_found : R.string.check_connection_prompt)
                            .setPositiveButton(android.R.string.ok, null).show();
                });
    }

    /** Asks for a brand id and activates it. */
    public static void showBrandIdInput(final Activity activity, final SessionProvider support) {
        final EditText input = new EditText(activity);
        input.setText(getBrandId());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consultation_change_id)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final String brandId = input.getText().toString().trim();
                    if (!TextUtils.isEmpty(brandId)) {
                        activateBrandAndRestart(activity, brandId, 0L, support.showDefaultBusy()::close);
                    }
                })
                .show();
    }

    /** Opens the brand's makeup-cam deep link inside this app. */
    public static void openDeeplink(Activity activity) {
        final String link = getConsultationItem().getMakeupCamDeepLink();
        if (!TextUtils.isEmpty(link)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(activity.getPackageName()));
        }
    }

    /** A newly chosen brand is placed by the store's location: asks for it when missing. */
    public static void checkLocationPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    /** Reads the device's last known location into the location tracker. */
    @SuppressWarnings("MissingPermission")
    public static Completable requestLocationUpdate() {
        return Completable.fromAction(() -> {
            final LocationManager manager = (LocationManager) Globals.getInstance().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                LocationTracker.getInstance().updateLocation(best);
            }
        });
    }

    /** Uploads the photo at path; the future holds its address on the server. */
    public static ListenableFuture<Uri> uploadFile(String path) {
        final SettableFuture<Uri> future = SettableFuture.create();
        ConsultationShareImageUnit.getInstance().upload(new File(path)).subscribe(future::set, future::setException);
        return future;
    }

    /**
     * The QR code of an uploaded photo's address, drawn here (ZXing) into a PNG in the cache
     * folder named by the time; the future holds the file's uri.
     */
    public static ListenableFuture<Uri> queryAndDownloadQrCode(long time, Uri uri) {
        final SettableFuture<Uri> future = SettableFuture.create();
        Single.fromCallable(() -> {
            final int size = 512;
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(uri.toString(), com.google.zxing.BarcodeFormat.QR_CODE, size, size);
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
                }
            }
            File file = new File(Globals.getInstance().getCacheDir(), "qr_" + time + ".png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            return Uri.fromFile(file);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(future::set, future::setException);
        return future;
    }

    /** Uploads the photo at path for the AI recommendation; the Single holds its address. */
    public static Single<String> uploadForAi(String path) {
        return new NetworkCacheRequests.UploadForAiFileRequest(new File(path)).request().map(UploadResponse::getFileUrl);
    }

    /** A customer's consultation session: from its first launch or photo until it is stopped. */
    /** The AI recommendation in use: the recommended products of the AI recommend camera's result (EMPTY: none). */
    public static final class AiRecommendHelper {
        private static RecommendResult currentConfig = RecommendResult.EMPTY;

        private AiRecommendHelper() {
        }

        public static RecommendResult getCurrentConfig() {
            return currentConfig;
        }

        /** Keeps the AI recommend camera's result (AI_RECOMMEND_CAM_RESULT): the products of its products info. */
        public static void keep(String cameraResult) {
            currentConfig = GSON.fromJson(GSON.fromJson(cameraResult, com.google.gson.JsonObject.class).get("productsInfo"), RecommendResult.class);
        }

        /** The kiosk asks the AI recommend camera for a recommendation while it recommends by AI and has none. */
        public static boolean needsRecommendation() {
            return isRecommendationEnabled() && currentConfig == RecommendResult.EMPTY;
        }

        /** The active brand recommends products by AI. */
        public static boolean isRecommendationEnabled() {
            return isActive() && getConsultationItem().isAiRecommendEnabled();
        }

        /** Keeps only the categories of the feature types of the product (SKU) of the guid. */
        public static void retainCategoriesFromProducts(List<LiveCategoryCtrl.LiveCategory> categories, String productId) {
            final SkuMetadata sku = SkuManager2.getInstance().getSku(productId, false);
            final List<String> featureTypes = new ArrayList<>();
            featureTypes.add(sku.getType());
            retainFeatureTypes(categories, featureTypes);
        }

        /** With AI recommendation on, keeps only the categories of the recommended products' feature types. */
        public static void filterCategoriesByMode(List<LiveCategoryCtrl.LiveCategory> categories) {
            if (!isRecommendationEnabled()) {
                return;
            }
            final List<String> featureTypes = new ArrayList<>();
            for (RecommendProductsResponse.ProductItem product : currentConfig.getProducts()) {
                featureTypes.add(product.getSkuType());
            }
            retainFeatureTypes(categories, featureTypes);
        }

        private static void retainFeatureTypes(List<LiveCategoryCtrl.LiveCategory> categories, Collection<String> featureTypes) {
            final java.util.Iterator<LiveCategoryCtrl.LiveCategory> it = categories.iterator();
            while (it.hasNext()) {
                if (!featureTypes.contains(it.next().getFeatureType().toString())) {
                    it.remove();
                }
            }
        }

        /** A recommendation: its products, in the recommendation's order. */
        public static final class RecommendResult {
            public static final RecommendResult EMPTY = new RecommendResult();

            private final List<RecommendProductsResponse.ProductItem> products = new ArrayList<>();

            public List<RecommendProductsResponse.ProductItem> getProducts() {
                return products;
            }

            /** The recommended items' guids, in the recommendation's order. */
            public List<String> getRecommendedIds() {
                List<String> ids = new ArrayList<>();
                for (RecommendProductsResponse.ProductItem product : products) {
                    ids.add(product.getItemGuid());
                }
                return ids;
            }
        }
    }

    public static final class SessionTracker {
        private static long start;

        private SessionTracker() {
        }

        public static synchronized void start() {
            if (start == 0) {
                start = System.currentTimeMillis();
            }
        }

        /** Ends the session; how long it ran, in milliseconds (0 when none ran). */
        static synchronized long stop() {
            final long duration = start == 0 ? 0 : System.currentTimeMillis() - start;
            start = 0;
            return duration;
        }
    }

    /** One brand's setting as the brand-settings request answers it (json: as the server sent it). */
    public static final class ConsultationData {
        public final BrandSetting setting;
        public final com.google.gson.JsonElement json;

        private ConsultationData(BrandSetting setting, com.google.gson.JsonElement json) {
            this.setting = setting;
            this.json = json;
        }

        /** The answer's "resultList", one brand setting each; unreadable entries are left out. */
        public static List<ConsultationData> parseBrandSettings(org.json.JSONObject result) {
            final List<ConsultationData> list = new ArrayList<>();
            final org.json.JSONArray array = result != null ? result.optJSONArray("resultList") : null;
            for (int i = 0; array != null && i < array.length(); i++) {
                final org.json.JSONObject item = array.optJSONObject(i);
                try {
                    final BrandSetting setting = item != null ? GSON.fromJson(item.toString(), BrandSetting.class) : null;
                    if (setting != null) {
                        list.add(new ConsultationData(setting, com.google.gson.JsonParser.parseString(item.toString())));
                    }
                } catch (RuntimeException e) {
                    logConsultationError(TAG, "unreadable brand setting", e);
                }
            }
            return list;
        }
    }

    private static android.content.SharedPreferences prefs() {
        return Globals.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The brand setting of the consultation mode, as the server sends it. */
    public static class BrandSetting {
        String id = "";
        String brandId = "";
        String brandGuid = "";
        String storeId = "";
        String brandTitle = "";
        public String brandUrl = "";
        String brandLogo = "";
        String guideId = "";
        String consultantName = "";
        String subtitle = "";
        String emailSubject = "";
        String emailContent = "";
        String watermarkUrl = "";
        String coBrandingLogoUrl = "";
        String purchasePageUrl = "";
        String posterUrl = "";
        String makeupCamDeepLink = "";
        String featureTitle = "";
        String featureLink = "";
        String qrCodePageLink = "";
        String sharePageLink = "";
        String expiredBrandPageLink = "";
        String virtualTryonFilterPageLink = "";
        long expiryTime;
        int photoOnSrvDays;
        int printWidth;
        int printHeight;
        String printBackgroundColor = "#FFFFFF";
        List<String> lookTags = new ArrayList<>();
        List<String> lookGuids = new ArrayList<>();
        List<String> photoGuids = new ArrayList<>();
        List<String> skuSetIds = new ArrayList<>();
        List<String> collageIds = new ArrayList<>();
        List<String> allowedGuids = new ArrayList<>();
        List<String> blockedGuids = new ArrayList<>();
        List<Long> customerIds = new ArrayList<>();
        List<String> skus = new ArrayList<>();
        List<String> sliderTypes = new ArrayList<>();
        java.util.Map<String, ConsultationLookHowToUnit.LookHowTo> lookHowTos = new java.util.HashMap<>();
        List<String> deepLinkWhitelist = new ArrayList<>();
        List<String> deepLinkBlacklist = new ArrayList<>();
        List<String> shareActionTypes = new ArrayList<>();
        List<CustomerInfo> customerInfos = new ArrayList<>();
        List<String> skuRequiredCategories = new ArrayList<>();
        List<String> hiddenCategories = new ArrayList<>();
        int defaultMode;
        boolean serialNumberEnabled;
        boolean enabled = true;
        boolean fromDeepLink;
        boolean accessibilityMode;
        boolean previewMode;
        boolean collageMode;
        boolean detailMode;
        boolean shareWebEnabled;
        boolean selectable;
        boolean alwaysShowBrandWall;
        boolean categoryFilterEnabled;
        boolean qrCodeEnabled;
        boolean productInfoEnabled;
        boolean landscapeMode;
        boolean portraitLocked;
        boolean defaultLooksEnabled;
        boolean aiRecommendEnabled;
        boolean consultationStyle;
        boolean shareEnabled;
        boolean shareImageEnabled;
        boolean printEnabled;
        boolean getPhotoEnabled;
        boolean featureTabEnabled;
        boolean lookDetailEnabled;
        CustomProperties customProperties = new CustomProperties();

        /** A brand is set and its trial (if it has one) has not ended. */
        public boolean isActive() {
            final long expiry = QuickLaunchPreferenceHelper.QuickLaunchFlags.getExpiryTime();
            return !TextUtils.isEmpty(getBrandId()) && (expiry == 0 || System.currentTimeMillis() <= expiry);
        }

        public String getId() { return id; }
        public String getBrandId() { return brandId; }
        public String getBrandGuid() { return brandGuid; }
        public String getBrandTitle() { return brandTitle; }
        public String getBrandUrl() { return brandUrl; }
        public String getSubtitle() { return subtitle; }
        public String getEmailSubject() { return emailSubject; }
        public String getEmailContent() { return emailContent; }
        public String getWatermarkUrl() { return watermarkUrl; }
        public String getCoBrandingLogoUrl() { return coBrandingLogoUrl; }
        public String getPurchasePageUrl() { return purchasePageUrl; }
        public String getPosterUrl() { return posterUrl; }
        public String getMakeupCamDeepLink() { return makeupCamDeepLink; }
        public String getFeatureTitle() { return featureTitle; }
        public String getFeatureLink() { return featureLink; }
        public String getQrCodePageLink() { return qrCodePageLink; }
        public String getSharePageLink() { return sharePageLink; }
        public String getExpiredBrandPageLink() { return expiredBrandPageLink; }
        public String getVirtualTryonFilterPageLink() { return virtualTryonFilterPageLink; }
        public long getExpiryTime() { return expiryTime; }
        public int getPhotoOnSrvDays() { return photoOnSrvDays; }
        public List<String> getLookTags() { return lookTags; }
        public List<String> getLookGuids() { return lookGuids; }
        public List<String> getPhotoGuids() { return photoGuids; }
        public List<String> getSkuSetIds() { return skuSetIds; }
        public List<String> getCollageIds() { return collageIds; }
        public List<String> getAllowedGuids() { return allowedGuids; }
        public List<String> getBlockedGuids() { return blockedGuids; }
        public List<Long> getCustomerIds() { return customerIds; }
        public List<String> getSkus() { return skus; }
        public List<String> getSliderTypes() { return sliderTypes; }
        public java.util.Map<String, ConsultationLookHowToUnit.LookHowTo> getLookHowTos() { return lookHowTos; }
        public boolean isEnabled() { return enabled; }
        /** The deep link types that open in this brand's live camera. */
        public List<String> getDeepLinkWhitelist() { return deepLinkWhitelist; }
        /** The deep link types that this brand's live camera refuses. */
        public List<String> getDeepLinkBlacklist() { return deepLinkBlacklist; }
        /** The share targets (of the given enum) that the brand offers, in order. */
        public <E extends Enum<E>> List<E> getShareActionTypes(Class<E> type) { return toEnums(shareActionTypes, type); }
        public List<CustomerInfo> getCustomerInfos() { return customerInfos; }
        /** The mode (SKU series) that the live makeup panels start in. */
        public int getDefaultMode() { return defaultMode; }
        /** The colour lists show each colour's serial number. */
        public boolean isSerialNumberEnabled() { return serialNumberEnabled; }
        public boolean isPreviewMode() { return previewMode; }
        public boolean isCollageMode() { return collageMode; }
        public boolean isDetailMode() { return detailMode; }
        public boolean isQrCodeEnabled() { return qrCodeEnabled; }
        public boolean isProductInfoEnabled() { return productInfoEnabled; }
        public boolean isLandscapeMode() { return landscapeMode; }
        public boolean isPortrait() { return !landscapeMode; }
        public boolean isPortraitLocked() { return portraitLocked; }
        public boolean isDefaultLooksEnabled() { return defaultLooksEnabled; }
        public boolean isAiRecommendEnabled() { return aiRecommendEnabled; }
        public boolean useConsultationStyle() { return consultationStyle; }
        public boolean isShareEnabled() { return shareEnabled; }
        public boolean isShareImageEnabled() { return shareImageEnabled; }
        public boolean isPrintEnabled() { return printEnabled; }
        public boolean isGetPhotoEnabled() { return getPhotoEnabled; }
        public boolean isFeatureTabEnabled() { return featureTabEnabled; }
        public boolean isLookDetailEnabled() { return lookDetailEnabled; }
        public boolean hasLogo() { return !TextUtils.isEmpty(brandLogo); }
        public boolean hasPrintSize() { return printWidth > 0 && printHeight > 0; }
        public int getPrintWidth() { return printWidth; }
        public int getPrintHeight() { return printHeight; }
        public int getPrintBackgroundColor() { return android.graphics.Color.parseColor(printBackgroundColor); }
        /** The brand's further switches, as the server sends them ("customProperties"). */
        public CustomProperties getCustomProperties() { return customProperties; }
    }

    /** A brand setting's further switches. */
    public static class CustomProperties {
        boolean enableDetectSkinToneInLiveCam;

        /** The shade finder camera shows the skin tone it detects. */
        public boolean isEnableDetectSkinToneInLiveCam() { return enableDetectSkinToneInLiveCam; }
    }
}
