/*
 * Keeps process-wide static state for two special entry modes and loads the products each mode
 * needs before handing off to another screen. enter() fetches an exclusive-makeup configuration
 * for an entry id and parses it into sExclusiveConfig. It then resolves the configuration's SKU
 * and SKU-set items into SKU GUIDs and metadata, and opens the configured action URL on the main
 * thread. enterFromBarcode() instead builds a BarcodeConfiguration, fetches metadata for its
 * single SKU and launches the camera. The URI and GUID getters read whichever configuration is
 * current, with sBarcodeMode choosing between them, and reset() clears all of it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.JsonModel;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ApiResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequestOptions;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

public class ExclusiveModeUnit {
    /**
     * Returns the id stored by enter(); setBarcodeConfiguration() sets it to an empty string and
     * reset() sets it to null.
     */
    public static String getEntryId() {
        return sEntryId;
    }

    /**
     * Takes the URL from the barcode configuration when sBarcodeMode is set, otherwise from the
     * exclusive configuration. With no matching configuration it returns Uri.EMPTY, whose text is
     * empty, so openActionUrl() launches nothing.
     */
    private static Uri getActionUri() {
        Uri uri = Uri.EMPTY;

        if (isBarcodeMode()) {
            if (sBarcodeModeConfiguration != null) {
                uri = Uri.parse(sBarcodeModeConfiguration.actionUrl);
            }
        } else {
            if (sExclusiveConfig != null) {
                uri = Uri.parse(sExclusiveConfig.actionURL);
            }
        }

        return uri;
    }

    /**
     * Unlike the action and back URIs, this ignores sBarcodeMode and reads the barcode
     * configuration whenever one exists.
     */
    public static Uri getBarcodeUri() {
        Uri uri = Uri.EMPTY;
        if (sBarcodeModeConfiguration != null) {
            uri = Uri.parse(sBarcodeModeConfiguration.barcodeUrl);
        }

        return uri;
    }

    /**
     * Uses the same mode choice as getActionUri(), but for the back destination.
     */
    public static Uri getBackUri() {
        Uri uri = Uri.EMPTY;

        if (isBarcodeMode()) {
            if (sBarcodeModeConfiguration != null) {
                uri = Uri.parse(sBarcodeModeConfiguration.backUrl);
            }
        } else {
            if (sExclusiveConfig != null) {
                uri = Uri.parse(sExclusiveConfig.backURL);
            }
        }

        return uri;
    }

    /**
     * Returns the barcode field of the barcode configuration. Outside barcode mode, or when no
     * configuration is held, it returns an empty string.
     */
    public static String getBarcodeSkuType() {
        if (isBarcodeMode() && sBarcodeModeConfiguration != null) {
            return sBarcodeModeConfiguration.barcode;
        }
        return "";
    }

    /**
     * Scans the exclusive item list linearly; the first item whose GUID equals skuGuid supplies
     * the watermark. Uri.EMPTY is returned when nothing matches or no configuration is loaded.
     */
    public static Uri getWaterMarkUri(final String skuGuid) {
        if (sExclusiveConfig != null) {
            for (SkuItem skuItem : sExclusiveConfig.itemList) {
                if (skuItem.guid.equals(skuGuid)) {
                    return Uri.parse(skuItem.waterMarkURL);
                }
            }
        }

        return Uri.EMPTY;
    }

    /**
     * In barcode mode the type is ignored and only the barcode SKU GUID is returned. Otherwise
     * items are filtered by type, compared case-insensitively. For example, with items typed "SKU"
     * (guid a) and "skuset" (guid b), getItemGuids(SKU) returns [a]. The exclusive branch builds a
     * new list on each call.
     */
    public static List<String> getItemGuids(final ItemType type) {
        List<String> ids;

        if (isBarcodeMode()) {
            // Expects sBarcodeModeConfiguration to be set whenever sBarcodeMode is true, as
            // setBarcodeConfiguration() sets both together.
            ids = Collections.singletonList(sBarcodeModeConfiguration.skuGuid);
        } else if (sExclusiveConfig == null) {
            ids = Collections.emptyList();
        } else {
            ids = new ArrayList<String>();

            for (SkuItem skuItem : sExclusiveConfig.itemList) {
                if (type.getValue().equalsIgnoreCase(skuItem.type)) {
                    ids.add(skuItem.guid);
                }
            }
        }

        return ids;
    }

    /**
     * Returns a read-only view of the shared set rather than a copy, so callers see later
     * additions and the clearing done by reset().
     */
    public static Set<String> getExclusiveSkuGuids() {
        return Collections.unmodifiableSet(sExclusiveSkuGuids);
    }

    /**
     * Decides whether enter() fails; in barcode mode only an empty barcode SKU GUID counts as
     * empty.
     */
    private static boolean isItemListEmpty() {
        if (isBarcodeMode()) {
            return TextUtils.isEmpty(sBarcodeModeConfiguration.skuGuid);
        } else {
            return sExclusiveConfig == null || CollectionUtils.isEmpty(sExclusiveConfig.itemList);
        }
    }

    /**
     * True while either configuration is held. A failed enter() clears the exclusive one, and a
     * failed barcode entry clears the barcode one.
     */
    public static boolean isActive() {
        return sExclusiveConfig != null || sBarcodeModeConfiguration != null;
    }

    public static boolean isBarcodeMode() {
        return sBarcodeMode;
    }

    /**
     * Stores entryId at call time, before anything is subscribed, so getEntryId() reflects it even
     * if the request fails. doOnError sits before observeOn, so the error cleanup stays off the
     * main thread. doOnComplete sits after it, so the action URL is started on the main thread.
     */
    public static Completable enter(final Activity activity, final String entryId) {
        sEntryId = entryId;
        return RequestBuilderHelper.getExclusiveMakeup(entryId)
            .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
            .map(ExclusiveModeUnit::parseItemsResponse)
            .flatMap((Function<ApiResponse, SingleSource<List<String>>>) ExclusiveModeUnit::loadSkuSetsForItems)
            .ignoreElement()
            .doOnError((Consumer<Throwable>) ExclusiveModeUnit::onEnterError)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(() -> openActionUrl(activity));
    }

    /**
     * Rejects any non-OK status, then replaces sExclusiveConfig with the parsed result before
     * checking emptiness. An empty item list therefore leaves the parsed configuration in place
     * until onEnterError() clears it. Both exceptions reach subscribers as the Completable's
     * error.
     */
    private static ApiResponse parseItemsResponse(final ApiResponse response) throws Exception {
        if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
            throw new IllegalStateException("GetExclusiveModeItemsTask status: " + response.getStatus().name());
        }

        sExclusiveConfig = new GsonBuilder().create().fromJson(response.getResult().toString(), ExclusiveModeConfig.class);

        if (isItemListEmpty()) {
            throw new IllegalArgumentException("Items is empty");
        }

        return response;
    }

    /**
     * The response itself is unused; the data comes from the configuration stored by the previous
     * step. Both branches yield a list of metadata strings.
     */
    private static SingleSource loadSkuSetsForItems(final ApiResponse ignore) throws Exception {
        if (isBarcodeMode()) {
            return fetchSkuMetadata(Collections.singletonList(sBarcodeModeConfiguration.skuGuid));
        } else {
            return loadExclusiveSkuGuids();
        }
    }

    /**
     * Clears only the exclusive configuration; sEntryId and any GUIDs already added to
     * sExclusiveSkuGuids stay.
     */
    private static void onEnterError(final Throwable error) throws Exception {
        Log.error("ExclusiveModeUnit", "ExclusiveModeUnit#enter", error);
        sExclusiveConfig = null;
    }

    /**
     * Passes the activity's own intent to ActionUrlHelper along with the URL.
     */
    private static void openActionUrl(final Activity activity) throws Exception {
        final String actionUrl = getActionUri().toString();

        if (!TextUtils.isEmpty(actionUrl)) {
            ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, activity.getIntent());
        }
    }

    /**
     * setBarcodeConfiguration() runs only on subscription, and through subscribeOn it runs on the
     * io scheduler before the metadata fetch starts. Here doOnError follows observeOn, so both the
     * error and the completion handlers run on the main thread.
     */
    public static Completable enterFromBarcode(final Activity activity, final BarcodeListResponse.Barcode barcode) {
        return Completable.fromRunnable((Runnable) () -> setBarcodeConfiguration(barcode))
            .andThen(fetchSkuMetadata(Collections.singletonList(barcode.skuGUID)))
            .ignoreElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError((Consumer<Throwable>) ExclusiveModeUnit::onBarcodeEnterError)
            .doOnComplete(() -> onBarcodeEnterComplete(activity));
    }

    /**
     * Switches to barcode mode and drops any exclusive configuration, so from then on the getters
     * read only the barcode data.
     */
    private static void setBarcodeConfiguration(final BarcodeListResponse.Barcode barcode) {
        sEntryId = "";
        sBarcodeMode = true;
        sExclusiveConfig = null;
        sBarcodeModeConfiguration = new BarcodeConfiguration(barcode);
    }

    /**
     * Leaves barcode mode entirely, so isActive() turns false unless an exclusive configuration is
     * held.
     */
    private static void onBarcodeEnterError(final Throwable error) throws Exception {
        Log.error("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode", error);
        sBarcodeMode = false;
        sBarcodeModeConfiguration = null;
    }

    /**
     * Launches the camera and clears the barcode preference flag only when the barcode carries a
     * non-empty type; otherwise completion just logs.
     */
    private static void onBarcodeEnterComplete(final Activity activity) throws Exception {
        Log.debug("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode complete");
        Log.debug("ExclusiveModeUnit", "ExclusiveModeUnit(): sBarcodeModeConfiguration.skuType = " + sBarcodeModeConfiguration.type);

        if (!TextUtils.isEmpty(sBarcodeModeConfiguration.type)) {
            PreferenceHelper.setBarcodeFlag(false);
            launchBarcodeSku(activity, activity.getIntent());
        }
    }

    public static void reset() {
        sEntryId = null;
        sExclusiveConfig = null;
        sBarcodeModeConfiguration = null;
        sBarcodeMode = false;
        sExclusiveSkuGuids.clear();
    }

    /**
     * Copies all extras of launcherIntent first, so the SKU and tracking extras put afterwards
     * override any same-named ones. The intent is then tagged with the barcode-scan source before
     * the camera starts.
     */
    private static void launchBarcodeSku(final Activity activity, final Intent launcherIntent) {
        // Add SKU guid to white list
        SkuUnit2.addSkuToWhiteList(sBarcodeModeConfiguration.skuGuid);

        Intent intent = new Intent()
            .putExtras(launcherIntent)
            .putExtra("SkuType", sBarcodeModeConfiguration.type)
            .putExtra("SkuGuid", sBarcodeModeConfiguration.skuGuid)
            .putExtra("SkuItemGuid", sBarcodeModeConfiguration.skuItemGuid)
            .putExtra("format", activity.getIntent().getStringExtra("format"))
            .putExtra("CampaignID", activity.getIntent().getStringExtra("CampaignID"))
            .putExtra("StoreID", activity.getIntent().getStringExtra("StoreID"))
            .putExtra("CustomerID", activity.getIntent().getStringExtra("CustomerID"));

        YMKLiveCamEvent.Source.BARCODE_SCAN.writeToIntent(intent);
        ActivityLauncher.launchCamera(activity, intent);
    }

    /**
     * Loads in two stages: a high-priority, forced-refresh metadata request, then a low-priority,
     * forced-refresh download fed with the collection the first request returned. Each download
     * result becomes one list entry, either its value cast to String or an empty string when it
     * failed, so a failed item does not stop the list. An error from either request fails the
     * whole Single.
     */
    private static Single<List<String>> fetchSkuMetadata(final Collection<String> skuGuids) {
        return SkuManager2.getInstance()
            .requestSkuMetadata(
                skuGuids,
                new SkuRequestOptions.SkuRequestBuilder()
                    .forceRefresh(true)
                    .priority(NetworkTaskManager.TaskPriority.HIGH)
                    .build()
            )
            .map((Function<SkuResult<Collection<SkuMetadata>>, Collection>) SkuResult::getValue)
            .flatMapObservable(ExclusiveModeUnit::requestSkuDetails)
            .map(ExclusiveModeUnit::extractSkuValue)
            .toList();
    }

    private static ObservableSource<SkuResult> requestSkuDetails(final Collection skuGuids) throws Exception {
        return SkuManager2.getInstance()
            .downloadSkuMetadata(
                skuGuids,
                new SkuRequestOptions.SkuRequestBuilder()
                    .forceRefresh(true)
                    .priority(NetworkTaskManager.TaskPriority.LOW)
                    .build()
            );
    }

    /**
     * The cast assumes that a successful result carries a String value.
     */
    private static String extractSkuValue(final SkuResult result) throws Exception {
        return result.isSuccess() ? (String) result.getValue() : "";
    }

    /**
     * Gathers the full GUID set first, then loads metadata for it; the gathering step also fills
     * sExclusiveSkuGuids.
     */
    private static SingleSource<List<String>> loadExclusiveSkuGuids() {
        return collectSkuGuids().flatMap((Function<Set<String>, SingleSource<? extends List<String>>>) ExclusiveModeUnit::fetchSkuMetadata);
    }

    /**
     * The returned set feeds fetchSkuMetadata(). In both branches sExclusiveSkuGuids only grows
     * here, and only reset() empties it.
     */
    private static Single<Set<String>> collectSkuGuids() {
        // Without SKU-set items, the plain SKU GUIDs are used directly. Otherwise the set ids are
        // fetched in consecutive batches, for example 65 ids become batches of 30, 30 and 5, and
        // all payloads are collected into one list, so one failing batch fails the whole load. The
        // sets are saved, the GUID lookup Single is subscribed only after that save completes, and
        // the plain SKU GUIDs are merged into its result.
        if (CollectionUtils.isEmpty(getItemGuids(ItemType.SKU_SET))) {
            sExclusiveSkuGuids.addAll(getItemGuids(ItemType.SKU));
            return Single.just(new HashSet<>(getItemGuids(ItemType.SKU)));
        } else {
            // Request the SKU sets in batches of 30 ids
            return Observable.fromIterable(Lists.partition(getItemGuids(ItemType.SKU_SET), 30))
                .flatMapSingle(ExclusiveModeUnit::requestSkuSetList)
                .flatMapIterable(SkuSetResponse::getPayloads)
                .toList()
                .flatMapCompletable(ExclusiveModeUnit::logAndLoadSkuSets)
                .andThen(PanelDataCenter.SkuSets.getSkuGuids(getItemGuids(ItemType.SKU_SET)))
                .map(ExclusiveModeUnit::mergeSkuGuids);
        }
    }

    /**
     * Sends each batch through the cache request in EXCLUSIVE mode, which completes with one
     * SkuSetResponse.
     */
    private static SingleSource<SkuSetResponse> requestSkuSetList(final List list) throws Exception {
        return new NetworkCacheRequests.SkuSetCacheRequest(list)
            .setMode(GetSkuSetList.Mode.EXCLUSIVE)
            .build()
            .toSingle();
    }

    /**
     * Logs each set id, then saves the whole list; the returned Completable gates the GUID lookup
     * that follows.
     */
    private static CompletableSource logAndLoadSkuSets(final List list) throws Exception {
        for (SkuSetResponse.SkuSet2 skuSet : (List<SkuSetResponse.SkuSet2>) list) {
            Log.debug("ExclusiveModeUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
        }

        return PanelDataCenter.SkuSets.saveSkuSets(list);
    }

    /**
     * Adds the plain SKU GUIDs into the set it receives, so that set must be modifiable, then
     * copies the union into sExclusiveSkuGuids. Duplicates collapse because both are sets.
     */
    private static Set mergeSkuGuids(final Set skuGuidsFromSkuSets) throws Exception {
        skuGuidsFromSkuSets.addAll(getItemGuids(ItemType.SKU));
        sExclusiveSkuGuids.addAll(skuGuidsFromSkuSets);
        return skuGuidsFromSkuSets;
    }

    /**
     * These values are matched against SkuItem.type ignoring case.
     */
    public enum ItemType {
        SKU("sku"),
        SKU_SET("skuset");

        private final String mType;

        ItemType(final String type) {
            mType = type;
        }

        public String getValue() {
            return mType;
        }
    }

    /**
     * Gson model for one configured item; fields absent from the JSON keep their empty-string
     * defaults.
     */
    @JsonModel
    public static class SkuItem {
        String type = "";
        String guid = "";
        String waterMarkURL = "";
    }

    /**
     * Gson model for the result parsed in parseItemsResponse(); JSON keys map onto these field
     * names.
     */
    @JsonModel
    public static class ExclusiveModeConfig {
        String actionURL = "";
        String backURL = "";
        List<SkuItem> itemList = new ArrayList<>();
    }

    /**
     * Immutable snapshot of one scanned barcode, plus the three URLs derived from it.
     */
    public static class BarcodeConfiguration {
        private final String barcode;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String type;
        private final String actionUrl;
        private final String barcodeUrl;
        private final String backUrl;

        BarcodeConfiguration(final BarcodeListResponse.Barcode barcode) {
            this.barcode = barcode.barcode;
            this.skuGuid = barcode.skuGUID;
            this.skuItemGuid = barcode.skuItemGUID;
            this.type = barcode.type;

            // The URL builders run after the four fields are assigned, because buildActionUrl()
            // reads type, skuGuid and skuItemGuid.
            this.actionUrl = buildActionUrl();
            this.barcodeUrl = buildBarcodeUrl();
            this.backUrl = buildBackUrl();
        }

        private String buildActionUrl() {
            return new Uri.Builder()
                .scheme(ActionUrlHelper.SCHEME)
                .authority(Globals.getInstance().getString(R.string.host_makeupcam))
                .appendPath(type)
                .appendQueryParameter("SkuGuid", skuGuid)
                .appendQueryParameter("SkuItemGuid", skuItemGuid)
                .build().toString();
        }

        /**
         * Built only from resources, so it is the same for every barcode.
         */
        private static String buildBarcodeUrl() {
            return new Uri.Builder()
                .scheme(ActionUrlHelper.SCHEME)
                .authority(Globals.getInstance().getString(R.string.action))
                .appendPath(Globals.getInstance().getString(R.string.barcode_v2))
                .build().toString();
        }

        /**
         * Contains only the scheme and the launcher host, with no path or query.
         */
        private static String buildBackUrl() {
            return new Uri.Builder()
                .scheme(ActionUrlHelper.SCHEME)
                .authority(Globals.getInstance().getString(R.string.host_launcher))
                .build().toString();
        }
    }

    /**
     * Union of the SKU GUIDs resolved by enter(); only reset() empties it.
     */
    private static final Set<String> sExclusiveSkuGuids = new HashSet<>();

    /**
     * Set by parseItemsResponse(); cleared by a failed enter(), by barcode entry and by reset().
     */
    private static ExclusiveModeConfig sExclusiveConfig;
    /**
     * Set by setBarcodeConfiguration(); cleared by a failed barcode entry or by reset().
     */
    private static BarcodeConfiguration sBarcodeModeConfiguration;
    private static String sEntryId;
    /**
     * Chooses which configuration the getters read. It becomes true when enterFromBarcode() is
     * subscribed and stays true until that entry fails or reset() runs.
     */
    private static boolean sBarcodeMode;
}
