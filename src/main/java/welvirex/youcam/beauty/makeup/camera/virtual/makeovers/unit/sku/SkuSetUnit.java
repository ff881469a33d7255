/*
 * Loads the SKU sets of one beauty mode's feature type from PanelDataCenter, once per unit through
 * a cached Completable. It indexes them by SKU set id and by series id, and wraps each in a
 * SkuSetHolder. A holder starts loading its set items when it is constructed and loads its
 * supported patterns lazily on request. The unit's current selection and pattern status sit behind
 * a fair read-write lock, and the debug text view is refreshed whenever the selection changes.
 * Static helpers fetch and save every SKU set, taking the ids from the consultation item or the
 * server, and decide which set ids are hidden from a static set and exclusive mode.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ExceptionUtils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSet;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetLastModifiedResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuSetResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SkuSetProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * The business model of sku
 */
public class SkuSetUnit {

    public static final String defaultMenuIcon = SkuTemplateUtils.getAssetPath("img_menu_hair_sku_l.png");
    /**
     * Static, so every unit shares it. It grows through addHiddenSkuSetIds and empties only
     * through clearHiddenSkuSetIds.
     */
    private static final Set<String> hiddenSkuSetIds = new HashSet<>();

    public static class SkuSetHolder {

        /**
         * Wraps SkuSet.EMPTY and loads nothing. Its items are an empty list, its patterns are
         * null, and loadPatterns completes at once.
         */
        public static final SkuSetHolder EMPTY_HOLDER = new SkuSetHolder();

        private final SkuSet skuSet;
        private final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItemInfo> itemInfos = new ArrayList<>();

        /**
         * The volatile fields let the double-checked lazy loads below see a value that another
         * thread published.
         */
        private volatile Collection<SkuSetSupportedPattern> patterns;
        private volatile Single<Collection<SkuSetItem>> itemsObservable;
        private volatile Completable patternsObservable;
        /**
         * Guards creation of both cached loads and the write of patterns when the pattern load
         * finishes.
         */
        private final Object loadLock = new Object();

        private SkuSetHolder() {
            skuSet = SkuSet.EMPTY;
        }

        SkuSetHolder(SkuSet skuSet) {
            this.skuSet = skuSet;
            // Starting the item load here means the set's items are usually ready by the time a
            // caller subscribes.
            loadSkuSetItems();
        }

        final void loadSkuSetItems() {
            if (this.skuSet == SkuSet.EMPTY) {
                return;
            }

            if (itemsObservable == null) {
                synchronized (loadLock) {
                    if (itemsObservable == null) {
                        // cache() makes the fetch run once and replays its result to later
                        // subscribers. Subscribing with an empty observer starts the fetch now
                        // instead of on first use.
                        itemsObservable = PanelDataCenter.SkuSets.getSkuSetItems(this.skuSet.getSkuSetId()).cache();
                        itemsObservable.subscribe(RxObservers.empty());
                    }
                }
            }
        }

        public Completable loadPatterns() {
            if (this.skuSet == SkuSet.EMPTY) {
                return Completable.complete();
            }

            // A non-empty patterns collection, such as one given through setPatterns, skips
            // loading. In that case the method can return a null patternsObservable.
            if (CollectionUtils.isEmpty(patterns) && patternsObservable == null) {
                synchronized (loadLock) {
                    if (patternsObservable == null) {
                        // Unlike the item load, this cached Completable does not start until
                        // someone subscribes. When it runs, it stores the result into patterns
                        // under loadLock and then drops the value.
                        return patternsObservable = PanelDataCenter.SkuSets.getSupportedPatterns(this.skuSet.getSkuSetId())
                                .map((Collection<SkuSetSupportedPattern> pattern) -> {
                                    synchronized (loadLock) {
                                        return this.patterns = pattern;
                                    }
                                })
                                .ignoreElement()
                                .cache();
                    }
                }
            }
            return patternsObservable;
        }

        /** Readies the holder to be applied: its items are loaded, then its supported patterns (none to load once set). */
        public Completable prepare() {
            final Completable patternsLoad = loadPatterns();
            // The pattern load is subscribed only after the items complete. A null from
            // loadPatterns counts as nothing to load, and an error in either load fails the whole
            // Completable.
            return getSkuSetItems().ignoreElement().andThen(patternsLoad == null ? Completable.complete() : patternsLoad);
        }

        public SkuSet getSkuSet() {
            return skuSet;
        }

        public Single<Collection<SkuSetItem>> getSkuSetItems() {
            // Only the empty holder reaches the empty-list case, because every other holder starts
            // its load in the constructor.
            return itemsObservable == null ? Single.just(Collections.emptyList()) : itemsObservable;
        }

        public Collection<SkuSetSupportedPattern> getPatterns() {
            return patterns;
        }

        public void setPatterns(Collection<SkuSetSupportedPattern> patterns) {
            this.patterns = patterns;
        }

        public SkuSetSupportedPattern getPrimaryPattern() {
            if (patterns == null) {
                return null;
            }

            // An empty collection gives null, as a null one does.
            return Iterables.getFirst(patterns, null);
        }

        /**
         * Parses the pattern's color-references metadata as a JSON list and returns the palette
         * guids in list order. A null pattern gives an empty list. So does absent or empty JSON,
         * because Gson returns null for a null string.
         */
        public static List<String> getPaletteGuids(SkuSetSupportedPattern pattern) {
            if (pattern == null) {
                return Collections.emptyList();
            }
            final String colorReferences = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
            final List<SkuSetSupportedPattern.ColorReference> paletteGuidReferences = GsonBaseResponse.GSON.fromJson(
                    colorReferences,
                    new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                    }.getType()
            );
            if (CollectionUtils.isEmpty(paletteGuidReferences)) {
                return Collections.emptyList();
            }

            final List<String> result = new ArrayList<>();
            for (SkuSetSupportedPattern.ColorReference reference : paletteGuidReferences) {
                result.add(reference.paletteGuid);
            }
            return result;
        }

        public List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItemInfo> getItemInfos() {
            // Returns a read-only view of the live list, so it reflects later calls to
            // setItemInfos.
            return Collections.unmodifiableList(itemInfos);
        }

        public void setItemInfos(List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItemInfo> infos) {
            // Replaces the contents instead of keeping the caller's list, so the view returned by
            // getItemInfos stays valid.
            itemInfos.clear();
            itemInfos.addAll(infos);
        }

    }

    public static class HairDyeSkuSetUnit extends SkuSetUnit {
        public HairDyeSkuSetUnit(SkuSetUnitBuilder builder) {
            super(builder);
        }

    }

    public static class SkuSetUnitBuilder {

        private final BeautyMode beautyMode;
        /**
         * Defaults to the no-op listener so that notifySeriesChange never has to check for null.
         */
        private OnSeriesChangeListener listener = OnSeriesChangeListener.NO_OP_LISTENER;
        private final Activity activity;

        public SkuSetUnitBuilder(Activity activity, BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            this.activity = activity;
        }

        public SkuSetUnitBuilder setListener(OnSeriesChangeListener listener) {
            if (listener == null) {
                this.listener = OnSeriesChangeListener.NO_OP_LISTENER;
            } else {
                this.listener = listener;
            }
            return this;
        }

        public SkuSetUnit build() {
            return createUnit(beautyMode);
        }

        private SkuSetUnit createUnit(BeautyMode beautyMode) {
            // HAIR_DYE gets HairDyeSkuSetUnit. Every other mode, UNDEFINED included, gets the base
            // unit.
            switch (beautyMode) {
                case HAIR_DYE:
                    return new HairDyeSkuSetUnit(this);
                default:
                    return new SkuSetUnit(this);
            }
        }
    }

    @FunctionalInterface
    public interface OnSeriesChangeListener {
        OnSeriesChangeListener NO_OP_LISTENER = (skuUnit, metadata, isSelectingIntensity) -> {
        };

        void onSeriesChange(SkuSetUnit seriesUnit, SkuMetadata metadata, boolean isSelectingIntensity);
    }

    @SuppressLint("StaticFieldLeak")
    public static final SkuSetUnit DEFAULT_INSTANCE = new SkuSetUnitBuilder(null, BeautyMode.UNDEFINED).build();

    private volatile Completable cachedSkuSetObservable;

    private final BeautyMode beautyMode;

    /**
     * Keyed by series id, as createSkuSetObservable fills it. Each value holds the metadata built
     * for the first set seen in that series.
     */
    private final Map<String, List<SkuMetadata>> metadataBySkuSetId = new ConcurrentHashMap<>();

    /**
     * Keyed by series id. Each value lists every holder of that series in load order.
     */
    private final Map<String, List<SkuSetHolder>> holdersByGroupId = new ConcurrentHashMap<>();

    /**
     * Keyed by SKU set id, with one holder per set.
     */
    private final Map<String, SkuSetHolder> holderBySkuSetId = new ConcurrentHashMap<>();

    private SkuUnit2.Pattern2 status = SkuUnit2.Pattern2.NONE;

    // synchronized use
    private SkuSetHolder selectedSkuSet = SkuSetHolder.EMPTY_HOLDER;

    /**
     * A fair lock, so waiting threads take it roughly in arrival order and writers are not starved
     * by readers.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    private final OnSeriesChangeListener listener;

    private final Object syncLock = new Object();

    private final Activity activity;

    SkuSetUnit(SkuSetUnitBuilder builder) {
        this.beautyMode = builder.beautyMode;
        this.listener = builder.listener;
        this.activity = builder.activity;
    }

    public SkuSetHolder getSelectedSkuSet() {
        return callLocked(readLock, () -> selectedSkuSet);
    }

    public void setPattern(SkuUnit2.Pattern2 status) {
        callLocked(writeLock, () -> this.status = status);
    }

    public void setSelectedSkuSet(SkuSetHolder skuSet) {
        // refreshDebugInfo runs after the write lock is released, because callLocked unlocks in
        // its finally block.
        callLocked(writeLock, () -> selectedSkuSet = skuSet);
        refreshDebugInfo();
    }

    public void resetSelection() {
        // The write lock of ReentrantReadWriteLock is reentrant, so the nested setters can take it
        // again. Readers never see the new selection paired with the old pattern status.
        runLocked(writeLock, () -> {
            setSelectedSkuSet(SkuSetHolder.EMPTY_HOLDER);
            setPattern(SkuUnit2.Pattern2.NONE);
        });
    }

    public List<SkuMetadata> getMetadataList(String seriesId) {
        // Returns null for an unknown series, or before the SKU set load has finished.
        return metadataBySkuSetId.get(seriesId);
    }

    public List<SkuSetHolder> getSkuSetHolders(String setId) {
        return holdersByGroupId.get(setId);
    }

    /**
     * The holders of the ids once the feature's sets are loaded: the set of a SKU set id, or the sets of a
     * series id; an id that names neither gives none.
     */
    public List<SkuSetHolder> loadHolders(List<String> ids) {
        // Blocks the calling thread until the feature's sets are indexed, and rethrows the load's
        // error. A SKU set id is checked before a series id. For example, ids ["A", "S"], where A
        // is a set and S is a series of two sets, give three holders.
        getSkuSetObservable().blockingAwait();
        List<SkuSetHolder> holders = new ArrayList<>();
        for (String id : ids) {
            if (holderBySkuSetId.containsKey(id)) {
                holders.add(holderBySkuSetId.get(id));
            } else if (holdersByGroupId.containsKey(id)) {
                holders.addAll(holdersByGroupId.get(id));
            }
        }
        return holders;
    }

    public SkuSetHolder getSkuSetHolder(String seriesId) {
        return holderBySkuSetId.get(seriesId);
    }

    private void refreshDebugInfo() {
        // Shown only when debug info is enabled and the activity is alive.
        if (!TestConfigHelper.getInstance().isDebugInfoEnabled() || !ActivityUtils.isAlive(activity)) {
            return;
        }

        TextView skuDebugInfoText = activity.findViewById(R.id.sku_debug_info_text);
        if (skuDebugInfoText == null) {
            return;
        }

        // The empty holder leaves the text untouched. Otherwise the text is filled on the main
        // thread once the holder's items arrive.
        if (selectedSkuSet != SkuSetHolder.EMPTY_HOLDER) {
            selectedSkuSet.getSkuSetItems()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxObservers.from((Collection<SkuSetItem> items) -> {
                        skuDebugInfoText.setVisibility(View.VISIBLE);
                        StringBuilder debugInfo = new StringBuilder("sku set id: " + selectedSkuSet.getSkuSet().getSkuSetId() + "\n");
                        for (SkuSetItem item : items) {
                            debugInfo.append("sku guid: ").append(item.getSkuGuid()).append(", sku item guid: ").append(item.getSkuItemGuid()).append("\n");
                        }
                        skuDebugInfoText.setText(debugInfo.toString());
                    }));
        }
    }

    /** The id of the holder's SKU set ("" for the empty holder). */
    public static String getSkuSetGuid(final SkuSetHolder holder) {
        return holder.getSkuSet().getSkuSetId();
    }

    public static SkuMetadata metadataOf(final SkuSetHolder holder) {
        return toMetadata(holder.getSkuSet());
    }

    public static SkuMetadata toMetadata(final SkuSet skuSet) {
        // Every set gets the same literal id, so metadata built here differ only by vendor, type
        // and series id.
        return new SkuMetadata.Builder("SKU_SET_SKU_ID")
                .vendor(skuSet.getVendor())
                .type(skuSet.getType())
                .seriesId(skuSet.getSeriesId())
                .build();
    }

    private Completable createSkuSetObservable() {
        // Fetches the list of sets for the feature type and emits each set as an element. The map
        // is used only for its side effect of filling the three indexes, and ignoreElements keeps
        // only completion or error.
        return PanelDataCenter.SkuSets.getSkuSets(this.beautyMode.getFeatureType().toString())
            .flattenAsObservable(io.reactivex.internal.functions.Functions.identity())
            .map((SkuSet skuSet) -> {
                String seriesId = skuSet.getSeriesId();
                List<SkuMetadata> skuMetadataList = metadataBySkuSetId.get(seriesId);
                // Only the first set of a series creates the metadata entry. Later sets of the
                // same series leave that entry as it is.
                if (skuMetadataList == null) {
                    SkuMetadata skuMetadata = new SkuMetadata.Builder("SKU_SET_SKU_ID")
                            .vendor(skuSet.getVendor())
                            .type(skuSet.getType())
                            .seriesId(skuSet.getSeriesId())
                            .build();
                    metadataBySkuSetId.put(seriesId, Lists.newArrayList(skuMetadata));
                }

                // Constructing the holder starts its item load, so every set's items begin loading
                // during this pass.
                SkuSetHolder holder = new SkuSetHolder(skuSet);
                holderBySkuSetId.put(skuSet.getSkuSetId(), holder);

                // For example, sets s1 and s2 in series X give holdersByGroupId X=[h1, h2],
                // holderBySkuSetId s1=h1 and s2=h2, and one metadata entry for X.
                List<SkuSetHolder> holderGroup = holdersByGroupId.get(seriesId);
                if (holderGroup != null) {
                    holderGroup.add(holder);
                    holdersByGroupId.put(seriesId, holderGroup);
                } else {
                    holdersByGroupId.put(seriesId, Lists.newArrayList(holder));
                }

                return true;
            })
            .ignoreElements()
            .cache();
    }

    public Completable getSkuSetObservable() {
        // Double-checked creation under syncLock, so each unit fetches only once. Because of
        // cache(), a finished load or its error is replayed to every later subscriber.
        if (cachedSkuSetObservable == null) {
            synchronized (syncLock) {
                if (cachedSkuSetObservable == null) {
                    return cachedSkuSetObservable = createSkuSetObservable();
                }
            }
        }
        return cachedSkuSetObservable;
    }

    protected void notifySeriesChange(SkuMetadata skuMetadata, boolean isSelectingIntensity) {
        // The listener is never null, because the builder replaces null with the no-op listener.
        listener.onSeriesChange(this, skuMetadata, isSelectingIntensity);
    }

    /**
     * Parses the same color references as getPaletteGuids. For each reference, it appends the
     * colors of its palette, with intensity and shine intensity set from that reference. Colors
     * keep reference order, then palette order.
     */
    public static List<YMKPrimitiveData.Color> getPatternColors(SkuSetSupportedPattern pattern) {
        if (pattern == null) {
            return Collections.emptyList();
        }
        final String colorReferences = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
        final List<SkuSetSupportedPattern.ColorReference> colorRefs = GsonBaseResponse.GSON.fromJson(
                colorReferences,
                new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType()
        );
        if (CollectionUtils.isEmpty(colorRefs)) {
            return Collections.emptyList();
        }

        final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        for (SkuSetSupportedPattern.ColorReference temp : colorRefs) {
            final List<YMKPrimitiveData.Color> colorsTemp = PanelDataCenter.getColors(PanelDataCenter.getPalette(temp.paletteGuid));
            for (YMKPrimitiveData.Color tempColorItem : colorsTemp) {
                tempColorItem.setIntensity(temp.colorIntensity);
                tempColorItem.setShineIntensity(temp.shineIntensity);
            }
            colors.addAll(colorsTemp);
        }
        return colors;
    }

    private static void runLocked(final Lock lock, final Runnable r) {
        callLocked(lock, () -> {
            r.run();
            return null;
        });
    }

    /**
     * The lock is always released in finally. Any throwable from the callable, checked ones
     * included, is passed to ExceptionUtils.propagate and the result is thrown.
     */
    private static <T> T callLocked(final Lock lock, final Callable<T> c)
    {
        try {
            lock.lock();
            return c.call();
        } catch (Throwable t) {
            throw ExceptionUtils.propagate(t);
        } finally {
            lock.unlock();
        }
    }

    public static Completable loadAllSkuSets() {
        for (String flow : ConsultationModeUnit.getConsultationItem().getSkuSetIds()) {
            Log.debug("SkuSetUnit", "SkuSetID: " + flow);
        }
        // Takes the ids from the consultation item in consultation mode, and otherwise from the
        // server. It splits them into batches of 30 and requests the batches one after another. It
        // saves all payloads in one call. For example, 65 ids make three requests of 30, 30 and 5.
        // Any failed request fails the whole Completable.
        return Observable
                .just(QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode())
                .flatMap(isQuickLaunchSkuPanel -> isQuickLaunchSkuPanel ? loadLocalSkuSetIds() : loadServerSkuSetIds())
                .map(skuSetIdList -> Lists.partition(skuSetIdList, 30))
                .flatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .concatMapSingle((skuSetIdList) -> new NetworkCacheRequests.SkuSetCacheRequest(skuSetIdList).request())
                .flatMapIterable(SkuSetResponse::getPayloads)
                .toList()
                .flatMapCompletable((List<SkuSetResponse.SkuSet2> list) -> {
                    for (SkuSetResponse.SkuSet2 skuSet : list) {
                        Log.debug("SkuSetUnit", "getSkuSetList, skuSetId: " + skuSet.skuSetId);
                    }
                    return PanelDataCenter.SkuSets.saveSkuSets(list);
                });
    }

    private static Observable<List<String>> loadLocalSkuSetIds() {
        Log.debug("SkuSetUnit", "getSkuSetIDListFromBrandSetting");
        // fromCallable defers reading the consultation item's ids until subscription.
        return Observable.fromCallable(() -> ConsultationModeUnit.getConsultationItem().getSkuSetIds());
    }

    private static Observable<List<String>> loadServerSkuSetIds() {
        Log.debug("SkuSetUnit", "getSkuSetIDListFromServer");
        // Keeps the server's order and takes only each entry's SKU set id.
        return new NetworkCacheRequests.SkuSetIdListRequest().request()
                .toObservable()
                .map((SkuSetLastModifiedResponse skuSetIdListRes) -> {
                    List<String> list = new ArrayList<>();
                    for (SkuSetLastModifiedResponse.SkuSetLastModified skuSet : skuSetIdListRes.getResult()) {
                        list.add(skuSet.skuSetId);
                    }
                    return list;
                });
    }

    public static void addHiddenSkuSetIds(Collection<String> skuSetIds){
        hiddenSkuSetIds.addAll(skuSetIds);
    }

    public static boolean isSkuSetHidden(String skuSetId){
        // Builds a fresh list on each call, so the static hidden set itself is never mixed with
        // exclusive-mode ids.
        List<String> notVisibleSkuSetIds = getExclusiveSkuSetIds();
        notVisibleSkuSetIds.addAll(hiddenSkuSetIds);
        return notVisibleSkuSetIds.contains(skuSetId);
    }

    public static void clearHiddenSkuSetIds(){
        hiddenSkuSetIds.clear();
    }

    private static List<String> getExclusiveSkuSetIds(){
        List<String> notVisibleSkuSetIds = new ArrayList<>();
        // Exclusive-mode SKU set guids count as hidden only while exclusive mode is active.
        if(ExclusiveModeUnit.isActive()){
            notVisibleSkuSetIds.addAll(ExclusiveModeUnit.getItemGuids(ExclusiveModeUnit.ItemType.SKU_SET));
        }
        return notVisibleSkuSetIds;
    }

    public static boolean shouldShowNonDeletedSkuSet() {
        Log.debug("SkuSetUnit", "check is need to show NonDeletedSkuSet ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive() + " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        // Returns true only when neither exclusive mode nor video consultation is enabled.
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }
}
