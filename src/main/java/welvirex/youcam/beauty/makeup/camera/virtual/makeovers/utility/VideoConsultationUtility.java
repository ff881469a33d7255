package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.PanelUnit;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.Log;
import com.pf.ymk.model.SkuBeautyMode;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;
import widget.dialogs.AlertDialog;

/**
 * The video consultation's state (whether a consultation is under way) and its shared dialogs,
 * permission flow and log.
 */
public final class VideoConsultationUtility {

    private static final VideoConsultationUtility INSTANCE = new VideoConsultationUtility();
    /** The call screen, named until VideoConsultationActivity is in the build. */
    private static final String CALL_ACTIVITY = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationActivity";

    private volatile boolean inSession;
    private final BaCache baCache = new BaCache();
    /** The products of the current consultation, keyed by SKU item guid. */
    private final Map<String, QueryProductBySkuResponse> products = new ConcurrentHashMap<>();

    private VideoConsultationUtility() {
    }

    public static VideoConsultationUtility getInstance() {
        return INSTANCE;
    }

    /** True while a video consultation is under way: the camera and panels show its mode. */
    public static boolean isEnabled() {
        return INSTANCE.inSession;
    }

    /** The camera's one-to-one panel offers a consultation only while none is under way. */
    public static void showPanel(PanelUnit panel) {
        if (isEnabled()) {
            panel.hide();
        } else {
            panel.show();
        }
    }

    public boolean isInSession() {
        return inSession;
    }

    public void release() {
        inSession = false;
    }

    public Map<String, QueryProductBySkuResponse> getProducts() {
        return products;
    }

    /** The consultation's product of a SKU item, or null when it has none. */
    public QueryProductBySkuResponse getProduct(String skuItemGuid) {
        return skuItemGuid == null ? null : products.get(skuItemGuid);
    }

    /** The consultation's products of a look (its look entry), or null when it has none. */
    public QueryProductByLookResponse getLookProducts(String lookId) {
        for (QueryProductBySkuResponse product : products.values()) {
            if (product instanceof QueryProductByLookResponse && lookId != null
                    && lookId.equals(((QueryProductByLookResponse) product).lookGuid)) {
                return (QueryProductByLookResponse) product;
            }
        }
        return null;
    }

    /** The look's products when the look can be added to the cart, else null. */
    public QueryProductByLookResponse getAddToCartInfo(String lookId) {
        final QueryProductByLookResponse look = getLookProducts(lookId);
        return look != null && look.isAbleToAddToCart ? look : null;
    }

    /** The look's teach-mode steps: no product answer carries them, so null. */
    public Object getTeachModeInfo(String lookId) {
        return null;
    }

    /** The consultation offers shopping: one of its products can be added to the cart. */
    public boolean isShoppingEnabled() {
        for (QueryProductBySkuResponse product : products.values()) {
            if (product.isAbleToAddToCart) {
                return true;
            }
        }
        return false;
    }

    /** The live categories of the consultation's products (by SKU type), each once, in the categories' order. */
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        final Set<LiveCategoryCtrl.LiveCategory> categories = EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class);
        for (QueryProductBySkuResponse product : products.values()) {
            final LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromFeatureType(product.skuType);
            if (category != LiveCategoryCtrl.LiveCategory.NONE) {
                categories.add(category);
            }
        }
        return new ArrayList<>(categories);
    }

    /** The consultation's link (ymk://oneonone, which the user page answers) for a page of the source to open. */
    public static android.net.Uri getConsultationUri(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent.Source source) {
        Context context = AppContext.getContext();
        return new android.net.Uri.Builder().scheme(context.getString(R.string.appscheme))
                .authority(context.getString(R.string.host_one_on_one)).build();
    }

    /** The user page keeps no shared state to prepare; nothing in the project sets one up. */
    public static void initUserPage() {
    }

    /** Opens the signed-in user's balance page, whose address the consultation server names, in the app's web viewer. */
    public static void openBalancePage(Activity activity) {
        DoNetworkUser.getBalancePage(AccountManager.getAccountToken()).toSingle()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(page -> {
                    if (isAlive(activity) && page.getData() != null) {
                        activity.startActivity(new Intent(activity, WebViewerExActivity.class).putExtra("RedirectUrl", page.getData()));
                    }
                }, e -> showErrorDialog(activity));
    }

    /** Per-brand styling of the calling wall. The project holds no brand table, so every code maps to DEFAULT. */
    public enum POCBrand {
        DEFAULT;

        public static POCBrand of(String brandCode) {
            return DEFAULT;
        }

        /** No brand color is known: transparent leaves the container's own background. */
        public int getColor() {
            return android.graphics.Color.TRANSPARENT;
        }

        public CharSequence formatServiceHours(String serviceHours) {
            return serviceHours;
        }

        public CharSequence formatServiceHoursWithBrand(String serviceHours, String brandName) {
            return brandName + "\n" + serviceHours;
        }
    }

    /** What the consultation's products are: all of one live category. */
    public enum ProductType {
        ONLY_ONE_MAKEUP
    }

    /** The product types, read from the consultation's products as they stand. */
    public final ProductTypeHelper productTypeHelper = new ProductTypeHelper();
    /** The product types are known once the products are held: they are read, never waited for. */
    public final Observable<Boolean> productTypesReady = Observable.just(Boolean.TRUE);
    private static final Helper HELPER = new Helper();

    public final class ProductTypeHelper {
        /** The types are read from the products at once, so never pending. */
        public boolean isPending() {
            return false;
        }

        public Set<ProductType> getProductTypes() {
            return getLiveCategories().size() == 1 ? EnumSet.of(ProductType.ONLY_ONE_MAKEUP) : EnumSet.noneOf(ProductType.class);
        }

        public boolean has(ProductType type) {
            return getProductTypes().contains(type);
        }
    }

    /** The consultation's categories as the camera's category list shows them. */
    public static Helper getHelper() {
        return HELPER;
    }

    public static final class Helper {
        /** Each live category whose content has downloaded, as it does. */
        public final PublishSubject<LiveCategoryCtrl.LiveCategory> categoryDownloadEvents = PublishSubject.create();
        private final Set<LiveCategoryCtrl.LiveCategory> downloaded = Collections.synchronizedSet(EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class));

        Helper() {
            categoryDownloadEvents.subscribe(downloaded::add);
        }

        public Set<LiveCategoryCtrl.LiveCategory> getDownloadedCategories() {
            return downloaded;
        }

        /** No message tells the other side's features, so not all are taken as supported. */
        public boolean isAllFeaturesSupported() {
            return false;
        }

        /** The feature is one of the consultation's products' SKU types. */
        public boolean isFeatureSupported(SkuBeautyMode.FeatureType featureType) {
            for (QueryProductBySkuResponse product : INSTANCE.products.values()) {
                if (featureType.toString().equals(product.skuType)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** No setting turns the product panel on: false. */
    public boolean isPanelEnabled() {
        return false;
    }

    /** Products are queried by the meeting's query key (MeetingInfo.getQueryKey). */
    public boolean isQueryByMeeting() {
        return false;
    }

    /** The meeting's products, queried by its key and role. */
    public Single<DoNetworkBrand.ProductObjects> queryProducts(MeetingInfo meetingInfo) {
        return queryProductsByKey(meetingInfo.getQueryKey(), meetingInfo.isBa);
    }

    /**
     * The meeting's products and looks, asked of the consultation server by the meeting's key; they
     * become the consultation's products (by SKU item guid, looks by look guid).
     */
    public Single<DoNetworkBrand.ProductObjects> queryProductsByKey(String queryKey, boolean isBa) {
        return DoNetworkBrand.queryProducts(queryKey, isBa).toSingle().doOnSuccess(objects -> {
            products.clear();
            for (QueryProductBySkuResponse product : objects.products) {
                if (product.skuItemGuid != null) {
                    products.put(product.skuItemGuid, product);
                }
            }
            for (QueryProductByLookResponse look : objects.looks) {
                if (look.lookGuid != null) {
                    products.put(look.lookGuid, look);
                }
            }
        });
    }

    public static void clearVideoConsultationProducts() {
        INSTANCE.products.clear();
    }

    /** Asks the consultation server whether the user is a beauty advisor (refresh: not from its cache). */
    public static ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> isBA(final long userId, final boolean refresh) {
        ListenableFutureTask<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> task =
                ListenableFutureTask.create(() -> DoNetworkBA.isBA(userId, refresh).get());
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    /** A page of the calls between the user (in that role) and the other party; cursor null: the first. Paging (loadMore) asks the same way. */
    public static ListenableFuture<DoNetworkCall.CallHistoryResponse> listCallHistory(long userId, DoNetworkManager.UserRole role,
            long targetId, Long cursor, boolean loadMore) {
        ListenableFutureTask<DoNetworkCall.CallHistoryResponse> task = ListenableFutureTask.create(
                () -> DoNetworkCall.listCallHistory(AccountManager.getAccountToken(), role, targetId, cursor).get());
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    /** The looks that calls tried on, with their products, by their keys. */
    public static ListenableFuture<List<QueryProductByLookResponse>> queryLooks(List<String> productKeys) {
        ListenableFutureTask<List<QueryProductByLookResponse>> task = ListenableFutureTask.create(
                () -> DoNetworkCall.queryLooks(productKeys).get().looks);
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    /** The look (or SKU product, keyed by its item as getProduct is) of that key among the answered looks, or null. */
    public static QueryProductByLookResponse findLook(List<QueryProductByLookResponse> looks, String productKey) {
        for (QueryProductByLookResponse look : looks) {
            if (productKey.equals(look.lookGuid) || productKey.equals(look.skuItemGuid)) {
                return look;
            }
        }
        return null;
    }

    /** The signed-in user's advisor record as last learned. */
    public static BaCache getBaCache() {
        return INSTANCE.baCache;
    }

    public static void clearBaCache() {
        INSTANCE.baCache.update(null, false);
    }

    /** The signed-in user's advisor record: the user, when an advisor. */
    public static final class BaCache {
        private volatile DoNetworkUser.User user;
        private volatile boolean ba;

        /** Keeps the user and whether it is an advisor; emits that flag. */
        public Single<Boolean> update(DoNetworkUser.User user, boolean ba) {
            this.user = user;
            this.ba = ba;
            return Single.just(ba);
        }
    }

    /**
     * Opens the call screen on the meeting; isBa: the caller is a beauty advisor. The consultation
     * is under way until release.
     */
    public static void startMeeting(Activity activity, MeetingInfo meetingInfo, boolean isBa) {
        meetingInfo.isBa = isBa;
        openOneOnOneCall(activity, new Intent().putExtra("MEETING_INFO", meetingInfo));
    }

    /** Opens the call screen on the meeting that the intent's "MEETING_INFO" holds. */
    public static void openOneOnOneCall(Activity activity, Intent meeting) {
        INSTANCE.inSession = true;
        activity.startActivity(new Intent().setClassName(activity, CALL_ACTIVITY).putExtras(meeting));
    }

    /** A call needs the camera and the microphone. */
    public static PermissionRequest.FlowBuilder createCallPermissionBuilder(Activity activity) {
        return PermissionHelper.builder(activity, R.string.permission_camera_fail)
                .requiredPermissions(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }

    /** True when this build is older than the given minimum; an unknown version is not outdated. */
    /**
     * Whether a guest must be kept out for age: true until a signed-in user has been found old
     * enough (markEligible).
     */
    public static boolean isAgeRestricted() {
        return !PreferenceHelper.getBoolean("VIDEO_CONSULTATION_AGE_ELIGIBLE", false);
    }

    /** No setting lets a guest call without signing in: false. */
    public static boolean isGuestCallEnabled() {
        return false;
    }

    /** A guest's call: an age-restricted guest goes to the under-age page, any other calls. */
    public static void showGuestCallDialog(Activity activity, Runnable onCall, Runnable onAgeRestricted) {
        if (isAgeRestricted()) {
            onAgeRestricted.run();
        } else {
            onCall.run();
        }
    }

    public static void markEligible() {
        PreferenceHelper.putBoolean("VIDEO_CONSULTATION_AGE_ELIGIBLE", true);
    }

    /**
     * Whether the time falls in the service hours, given as days then hours, "Mon-Fri, HH:mm-HH:mm"
     * (hours alone: every day), in local time (an end before the start runs past midnight); false
     * for hours or days that don't parse.
     */
    public static boolean isInServiceHours(String serviceHours, long timeMillis) {
        final String[] daysAndHours = serviceHours == null ? new String[0] : serviceHours.split(", ");
        final String[] range = daysAndHours.length == 0 ? daysAndHours : daysAndHours[daysAndHours.length - 1].trim().split("-");
        if (range.length != 2 || daysAndHours.length > 2) {
            return false;
        }
        final int start = toMinutes(range[0]);
        final int end = toMinutes(range[1]);
        if (start < 0 || end < 0) {
            return false;
        }
        final java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        final int now = calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 + calendar.get(java.util.Calendar.MINUTE);
        return (daysAndHours.length == 1 || isInDays(daysAndHours[0], calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1))
                && (start <= end ? now >= start && now < end : now >= start || now < end);
    }

    /** Whether the day (0 Sunday) is one of the days, "Mon-Fri" (a last before the first runs past Saturday) or one day. */
    private static boolean isInDays(String days, int day) {
        final java.util.List<String> names = java.util.Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat");
        final String[] range = days.trim().split("-");
        final int first = names.indexOf(range[0].trim());
        final int last = names.indexOf(range[range.length - 1].trim());
        if (first < 0 || last < 0 || range.length > 2) {
            return false;
        }
        return first <= last ? day >= first && day <= last : day >= first || day <= last;
    }

    /** Minutes after midnight of "HH:mm"; -1 when it doesn't parse. */
    private static int toMinutes(String time) {
        final String[] parts = time.trim().split(":");
        try {
            final int hours = Integer.parseInt(parts[0]);
            final int minutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return hours >= 0 && hours <= 24 && minutes >= 0 && minutes < 60 ? hours * 60 + minutes : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isAppVersionOutdated(CharSequence minAppVersion) {
        Context context = AppContext.getContext();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            VideoConsultLog.error("VideoConsultationUtility", "[isAppVersionOutdated]", e);
        }
        return VersionUtils.isUpdateAvailable(versionName, minAppVersion);
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static void showErrorDialog(Activity activity) {
        showErrorDialog(activity, null);
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, activity.getString(R.string.more_error), onOk);
    }

    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, message, onOk);
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, activity.getString(R.string.network_not_available), onOk);
    }

    public static void showNoBrandDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.video_consultation_no_brand), null);
    }

    public static void showUpgradeDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, activity.getString(R.string.Message_Dialog_update_app_to_try), onOk);
    }

    public static void showInsufficientBalanceDialog(Activity activity, DialogInterface.OnClickListener onCancel,
                                                     DialogInterface.OnClickListener onOk) {
        if (!isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setMessage(activity.getString(R.string.video_consultation_insufficient_balance))
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .create()
                .show();
    }

    /** Asks whether to call with the balance left for fewer than five calls' cost. */
    public static void showLowBalanceDialog(Activity activity, DialogInterface.OnClickListener onCancel,
                                            DialogInterface.OnClickListener onOk, long balance, long cost) {
        if (!isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setMessage(activity.getString(R.string.video_consultation_low_balance, balance, cost))
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .create()
                .show();
    }

    public static void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        if (!isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setMessage(message)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .create()
                .show();
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** The video consultation's log, under one tag prefix. */
    public static final class VideoConsultLog {
        private static final String PREFIX = "VideoConsult#";

        private VideoConsultLog() {
        }

        public static void debug(String tag, Object... messages) {
            Log.debug(PREFIX + tag, messages);
        }

        public static void info(String tag, Object... messages) {
            Log.info(PREFIX + tag, messages);
        }

        public static void warn(String tag, Object... messages) {
            Log.warn(PREFIX + tag, messages);
        }

        public static void error(String tag, Object... messages) {
            Log.error(PREFIX + tag, messages);
        }
    }
}
