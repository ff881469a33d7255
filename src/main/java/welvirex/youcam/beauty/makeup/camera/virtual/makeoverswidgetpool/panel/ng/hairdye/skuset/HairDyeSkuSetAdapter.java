/*
 * Builds the hair-dye sku-set list and draws each set as a two-tone oval. loadHairDyeItems filters
 * the given set holders on an io thread, keeps only sets whose every item already has metadata,
 * puts an EMPTY item in front, waits for VenusHelper to load the ready sku guids and then calls
 * setItems on the main thread. When a row is bound, a set without patterns loads them first and
 * rebinds its position. A set with patterns goes to its view holder, which paints from two cached
 * bitmaps or runs a DrawableTask on a shared thread pool. That task resolves the two colors, fills
 * the static bitmap cache and stores the colors on the item, so later binds and loadBitmaps can
 * take the cached path; pending loads are tracked both in the adapter's disposables and in a view
 * tag so that rebinding cancels them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSet;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit.SkuSetHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DisplayRotation;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.SkuListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;

public final class HairDyeSkuSetAdapter extends SkuListAdapter<HairDyeSkuSetAdapter.HairDyeSkuItem, HairDyeSkuSetAdapter.HairDyeViewHolder> {
    /**
     * Static, so every adapter instance and every DrawableTask share one cache keyed by resolved
     * image path; DrawableTask fills it and the bind and loadBitmaps paths only read it.
     */
    private static final BitmapCache<String> bitmapCache = new BitmapCache(4096, "HairDyeSkuSetAdapter");
    /**
     * Written from the io thread in checkSkuReady, hence a concurrent set; it keeps growing across
     * loadHairDyeItems calls, and buildFetchCompletable sends the whole set each time.
     */
    private final Set<String> readySkuGuids = Collections.newSetFromMap(new ConcurrentHashMap());
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Guards against starting a second pattern load for a set while one is running; it is only
     * touched on the main thread (onBindViewHolder and the doFinally after observeOn), so a plain
     * HashSet is enough.
     */
    private final Set<String> loadingSkuSetGuids = new HashSet();

    @Override
    public int getItemViewType(int position) {
        // Type 0 for the EMPTY item and 1 for every other item; the constructor passes the plain
        // factory first and the drawable factory second, so keep the two orders in step.
        return this.getItem(position) == HairDyeSkuSetAdapter.HairDyeSkuItem.EMPTY ? 0 : 1;
    }

    public HairDyeSkuSetAdapter(Activity activity, HairDyeSkuSetAdapter.HairDyeViewTypeFactory.PlainFactory plain, HairDyeSkuSetAdapter.HairDyeViewTypeFactory.DrawableFactory drawable) {
        super(activity, Arrays.asList(new HairDyeSkuSetAdapter.HairDyeViewTypeFactory[]{plain, drawable}));
    }

    @Override
    public void onBindViewHolder(HairDyeSkuSetAdapter.HairDyeViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);
        HairDyeSkuSetAdapter.HairDyeSkuItem item = this.getItem(position);
        final SkuSetUnit.SkuSetHolder skuSetHolder = item.getSku();
        // Returns early while this set's patterns are loading, and for the EMPTY item, whose plain
        // holder draws nothing.
        if (this.loadingSkuSetGuids.contains(skuSetHolder.getSkuSet().getSkuSetId()) || item == HairDyeSkuSetAdapter.HairDyeSkuItem.EMPTY) {
            return;
        }
        // With no patterns yet, the view is cleared and the set is marked as loading. When
        // loadPatterns completes, notifyItemChanged rebinds the same position, and because the
        // patterns are now present the next bind takes the else branch. doFinally removes the mark
        // on success and on error alike, so a failed load is retried on the next bind. The
        // position is captured at bind time.
        if (CollectionUtils.isEmpty(skuSetHolder.getPatterns())) {
            viewHolder.resetView();
            this.loadingSkuSetGuids.add(skuSetHolder.getSkuSet().getSkuSetId());
            this.disposables.add(skuSetHolder.loadPatterns().observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> HairDyeSkuSetAdapter.this.loadingSkuSetGuids.remove(skuSetHolder.getSkuSet().getSkuSetId()))
                    .subscribe(() -> HairDyeSkuSetAdapter.this.notifyItemChanged(position),
                            e -> Log.error("HairDyeSkuSetAdapter", "There are something wrong when getSkuSetDataAsync", e)));
        } else {
            // Reset first so a recycled view disposes the drawable load of its previous item and
            // drops the old background before the new item is bound.
            viewHolder.resetView();
            viewHolder.bindItem(this, item);
        }

    }

    /**
     * Returns the item's two bitmaps. When DrawableTask has already stored two colors on the item
     * and both image paths are in the cache, it emits them at once; otherwise it runs the task and
     * takes the bitmaps from the drawable it builds. For a new item the colors are still empty, so
     * the first call always goes through loadDrawable. If the task yields absent, the observable
     * completes without emitting anything.
     */
    public Observable<List<Bitmap>> loadBitmaps(int position) {
        final HairDyeSkuSetAdapter.HairDyeSkuItem item = this.getItem(position);
        final List<YMKPrimitiveData.Color> skuPaletteColorList = item.getColors();
        String firstColorPath;
        String secondColorPath;
        if (!CollectionUtils.isEmpty(skuPaletteColorList) && skuPaletteColorList.size() >= 2) {
            firstColorPath = ImagePathResolver.getImagePath(skuPaletteColorList.get(0).getImageId(), skuPaletteColorList.get(0).getImageSource());
            secondColorPath = ImagePathResolver.getImagePath(skuPaletteColorList.get(1).getImageId(), skuPaletteColorList.get(1).getImageSource());
            final Bitmap bmp1 = bitmapCache.get(firstColorPath);
            final Bitmap bmp2 = bitmapCache.get(secondColorPath);
            return bmp1 != null && bmp2 != null ? Observable.just(Lists.newArrayList(new Bitmap[]{bmp1, bmp2})) : loadDrawable(item).map(
                    drawable -> Lists.newArrayList(new Bitmap[]{drawable.getFirstBitmap(), drawable.getSecondBitmap()}));
        } else {
            return loadDrawable(item).map(
                    drawable -> Lists.newArrayList(new Bitmap[]{drawable.getFirstBitmap(), drawable.getSecondBitmap()}));
        }
    }

    /**
     * Wrapping DrawableTask in a FutureTask lets dispose call cancel(true), which interrupts the
     * pool thread so that checkInterrupted throws. A cancelled task maps to absent, and the filter
     * drops absent, so a cancelled load emits nothing. Any other failure is rethrown by task.get()
     * and reaches onError.
     */
    private static Observable<TwoColorDrawable> loadDrawable(HairDyeSkuSetAdapter.HairDyeSkuItem item) {
        final FutureTask<Optional<TwoColorDrawable>> task = new FutureTask(new HairDyeSkuSetAdapter.HairDyeViewHolder.DrawableViewHolder.DrawableTask(item));
        return Observable.fromCallable(() -> {
            task.run();
            return task.isCancelled() ? Optional.<TwoColorDrawable>absent() : task.get();
        }).subscribeOn(HairDyeSkuSetAdapter.HairDyeViewHolder.DrawableViewHolder.scheduler)
                .filter(drawable -> drawable.isPresent())
                .map(drawable -> drawable.get())
                .doOnDispose(() -> task.cancel(true));
    }

    /**
     * Resolves the image path of the color at index 0, turning a null or empty result into "" so
     * the caller can test it with TextUtils.isEmpty. The list must hold at least one color.
     */
    private static String firstColorPath(List<YMKPrimitiveData.Color> sortedColorList) {
        String imageId = sortedColorList.get(0).getImageId();
        String imgSrc = ImagePathResolver.getImagePath(imageId, sortedColorList.get(0).getImageSource());
        return TextUtils.isEmpty(imgSrc) ? "" : imgSrc;
    }

    /**
     * Same as firstColorPath but for index 1, so the list must hold at least two colors.
     */
    private static String secondColorPath(List<YMKPrimitiveData.Color> sortedColorList) {
        String imageId = sortedColorList.get(1).getImageId();
        String imgSrc = ImagePathResolver.getImagePath(imageId, sortedColorList.get(1).getImageSource());
        return TextUtils.isEmpty(imgSrc) ? "" : imgSrc;
    }

    /**
     * Nothing runs until the Completable is subscribed. The item list is built on io, then the
     * ready skus are loaded through VenusHelper, and only then are the items set on the main
     * thread. The Completable completes after setItems; any error along the way skips setItems.
     */
    public Completable loadHairDyeItems(Iterable<SkuSetHolder> loadedSkuSetHolderList) {
        final HairDyeSkuSetAdapter self = this;
        return this.createItemObservable(loadedSkuSetHolderList)
                .flatMap(items -> self.fetchSkuSetsOf(items))
                .observeOn(AndroidSchedulers.mainThread())
                .map(dyeItems -> {
                    // The map exists only for the setItems side effect; its value is dropped by
                    // ignoreElement.
                    self.setItems(dyeItems);
                    return true;
                }).ignoreElement();
    }

    private SingleSource<List<HairDyeSkuSetAdapter.HairDyeSkuItem>> fetchSkuSetsOf(List<HairDyeSkuSetAdapter.HairDyeSkuItem> items) throws Exception {
        // Passes the items through unchanged once the fetch completes; if the fetch fails, the
        // Single fails too.
        return this.buildFetchCompletable().toSingleDefault(items);
    }

    /**
     * Drops SkuSet.EMPTY. It then keeps a set if it is not deleted while non-deleted sets are
     * shown, or if its id is reported as hidden. Sets that are not ready are dropped, each
     * survivor is wrapped in an item, and EMPTY is put in front. concatMapSingle checks one set at
     * a time and keeps the input order. subscribeOn(io) moves the whole chain, including
     * checkSkuReady, off the main thread.
     */
    private Single<List<HairDyeSkuSetAdapter.HairDyeSkuItem>> createItemObservable(Iterable<SkuSetHolder> loadedSkuSetHolderList) {
        final HairDyeSkuSetAdapter self = this;
        return Observable.fromIterable(loadedSkuSetHolderList)
                .filter(holder -> holder.getSkuSet() != SkuSet.EMPTY)
                .filter(holder -> SkuSetUnit.shouldShowNonDeletedSkuSet() && !holder.getSkuSet().isDeleted() || SkuSetUnit.isSkuSetHidden(holder.getSkuSet().getSkuSetId()))
                .concatMapSingle(holder -> self.zipWithReady(holder))
                .filter(holder -> holder != SkuSetHolder.EMPTY_HOLDER)
                .map(HairDyeSkuSetAdapter.HairDyeSkuItem::new)
                .toList()
                .map(skuItems -> prependEmptyItem(skuItems))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Pairs the set's item collection with its holder so that checkSkuReady receives both.
     */
    private SingleSource<SkuSetHolder> zipWithReady(SkuSetHolder holder) throws Exception {
        final HairDyeSkuSetAdapter self = this;
        return Single.zip(holder.getSkuSetItems(), Single.just(holder),
                (skuSetItems, setHolder) -> self.checkSkuReady(skuSetItems, setHolder));
    }

    // Returns EMPTY_HOLDER as soon as one item of the set has no metadata yet.
    private SkuSetHolder checkSkuReady(Collection<SkuSetItem> skuSetItems, SkuSetHolder setHolder) throws Exception {
        // Guids are gathered locally first so that a set which fails the check adds none of them.
        Set<String> setGuids = new HashSet();
        Iterator iterator = skuSetItems.iterator();

        while(iterator.hasNext()) {
            SkuSetItem item = (SkuSetItem)iterator.next();
            setGuids.add(item.getSkuGuid());
            if (SkuManager2.getInstance().getSkuMetadata(BeautyMode.HAIR_DYE.getFeatureType().toString(), item.getSkuGuid(), SkuUnit2.getSkuWhiteList()) == SkuManager2.PERFECT_SKU_METADATA) {
                Log.debug("HairDyeSkuSetAdapter", "The metadata of sku item guid: " + item.getSkuGuid() + " is not ready");
                return SkuSetHolder.EMPTY_HOLDER;
            }
        }

        // Reached only when every item passed. For example, in a set of three items whose second
        // item lacks metadata, the method returns EMPTY_HOLDER before this line, and even the
        // first item's guid stays out of readySkuGuids.
        this.readySkuGuids.addAll(setGuids);
        return setHolder;
    }

    // The first position always holds the empty item.
    private static List<HairDyeSkuSetAdapter.HairDyeSkuItem> prependEmptyItem(List<HairDyeSkuSetAdapter.HairDyeSkuItem> items) {
        // Mutates and returns the same list that toList produced; a set list of N items becomes
        // N+1 items with EMPTY at index 0.
        items.add(0, HairDyeSkuSetAdapter.HairDyeSkuItem.EMPTY);
        return items;
    }

    private Completable buildFetchCompletable() {
        // Copies the concurrent set into a list snapshot, which includes guids gathered by earlier
        // loads; the loaded value is discarded and only completion or failure matters.
        return VenusHelper.getInstance().loadSkus(new ArrayList(this.readySkuGuids)).ignoreElement();
    }

    /**
     * The EMPTY sentinel is compared by identity elsewhere in the adapter. The colors list is
     * written by DrawableTask on a pool thread and read on the main thread, hence the synchronized
     * wrapper.
     */
    public static class HairDyeSkuItem extends SkuListAdapter.SkuItem {
        public static final HairDyeSkuSetAdapter.HairDyeSkuItem EMPTY = new HairDyeSkuSetAdapter.HairDyeSkuItem();
        private final List<YMKPrimitiveData.Color> colors = Collections.synchronizedList(new ArrayList());

        public HairDyeSkuItem() {
        }

        public HairDyeSkuItem(SkuSetHolder sku) {
            super(sku);
        }

        List<YMKPrimitiveData.Color> getColors() {
            // A read-only view of the live list, so it reflects later setColors calls. Callers use
            // it only when it holds at least two colors.
            return Collections.unmodifiableList(this.colors);
        }

        /**
         * Replaces the contents in two steps; the list holds exactly the upper and lower colors
         * once DrawableTask has succeeded.
         */
        void setColors(List<YMKPrimitiveData.Color> colors) {
            this.colors.clear();
            this.colors.addAll(colors);
        }
    }

    /**
     * Holds the layout each subclass inflates; the subclass decides which holder type wraps the
     * inflated view.
     */
    public abstract static class HairDyeViewTypeFactory implements ItemEventAdapter.ViewTypeFactory<HairDyeSkuSetAdapter.HairDyeViewHolder> {
        final int layoutId;

        public HairDyeViewTypeFactory(int layoutId) {
            this.layoutId = layoutId;
        }

        public static final class DrawableFactory extends HairDyeSkuSetAdapter.HairDyeViewTypeFactory {
            public DrawableFactory(int layoutId) {
                super(layoutId);
            }

            public HairDyeSkuSetAdapter.HairDyeViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // attachToRoot is false because the list attaches the view itself.
                View root = inflater.inflate(this.layoutId, parent, false);
                return new HairDyeSkuSetAdapter.HairDyeViewHolder.DrawableViewHolder(root);
            }

            @Override
            public HairDyeSkuSetAdapter.HairDyeViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return this.createHolder(layoutInflater, viewGroup);
            }
        }

        public static final class PlainFactory extends HairDyeSkuSetAdapter.HairDyeViewTypeFactory {
            public PlainFactory(int layoutId) {
                super(layoutId);
            }

            public HairDyeSkuSetAdapter.HairDyeViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View root = inflater.inflate(this.layoutId, parent, false);
                return new HairDyeSkuSetAdapter.HairDyeViewHolder.PlainViewHolder(root);
            }

            @Override
            public HairDyeSkuSetAdapter.HairDyeViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return this.createHolder(layoutInflater, viewGroup);
            }
        }
    }

    /**
     * Sets the view's rotation once, at creation, from DisplayRotation: 1 gives 90 degrees, 3
     * gives 270, and any other value gives 0.
     */
    static class HairDyeViewHolder extends SkuListAdapter.SkuViewHolder {
        HairDyeViewHolder(View view) {
            super(view);
            if (1 == DisplayRotation.getRotation()) {
                view.setRotation(90.0F);
            } else if (3 == DisplayRotation.getRotation()) {
                view.setRotation(270.0F);
            } else {
                view.setRotation(0.0F);
            }

        }

        /**
         * No-op in the base class, so the plain holder used for the EMPTY item draws nothing.
         */
        void bindItem(HairDyeSkuSetAdapter adapter, HairDyeSkuSetAdapter.HairDyeSkuItem item) {
        }

        void resetView() {
        }

        static final class DrawableViewHolder extends HairDyeSkuSetAdapter.HairDyeViewHolder {
            /**
             * One scheduler shared by all drawable holders and by loadDrawable, built by the
             * static block.
             */
            private static final Scheduler scheduler;
            private final View twoColorView = this.findView(R.id.twoColorView);
            private final View adjustMarker = this.findView(R.id.colorPickerAdjustMarker);

            DrawableViewHolder(View view) {
                super(view);
            }

            /**
             * Fixed-size pool of 2 × cores − 1 threads, for example 7 on a 4-core device or 1 on a
             * single core. The queue is unbounded, so the pool never grows past the core size;
             * allowCoreThreadTimeOut lets idle threads end after 10 seconds.
             */
            private static Executor createExecutor() {
                int processors = Runtime.getRuntime().availableProcessors();
                int threadCount = processors * 2 - 1;
                ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory() {
                    @Override
                    protected String getNamePrefix() {
                        return "HairDyeSkuSetDrawableExecutor#";
                    }
                });
                executor.allowCoreThreadTimeOut(true);
                return executor;
            }

            public void setMarkerVisible(boolean visible) {
                if (this.adjustMarker != null) {
                    this.adjustMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

            }

            @Override
            void resetView() {
                // Disposes any pending load for this view so a result meant for an earlier item is
                // not delivered, then clears the background.
                Object task = this.twoColorView.getTag(R.id.HairDyeSkuSetDrawableTask);
                this.twoColorView.setTag((Object)null);
                if (task != null) {
                    ((Disposable)task).dispose();
                }

                this.twoColorView.setBackground(null);
            }

            void loadDrawableAsync(final HairDyeSkuSetAdapter adapter, HairDyeSkuSetAdapter.HairDyeSkuItem item) {
                Log.debug("HairDyeSkuSetAdapter", "updateItem, To prepare HairDyeSkuSetDrawable");
                // The background is set on the main thread; errors are only logged and leave the
                // view empty.
                Disposable prepareTask = HairDyeSkuSetAdapter.loadDrawable(item).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        drawable -> DrawableViewHolder.this.twoColorView.setBackground(drawable),
                        e -> Log.error("HairDyeSkuSetAdapter", "Prepare drawable failed", e));
                // Stores the task on the view for resetView to cancel. The adapter's set holds it
                // too, so clearing the adapter cancels every pending load. The task this view held
                // before is taken out of the adapter's set, so the set keeps one task per view.
                Object previousTask = this.twoColorView.getTag(R.id.HairDyeSkuSetDrawableTask);
                if (previousTask != null) {
                    adapter.disposables.delete((Disposable) previousTask);
                }
                this.twoColorView.setTag(R.id.HairDyeSkuSetDrawableTask, prepareTask);
                adapter.disposables.add(prepareTask);
            }

            @Override
            void bindItem(final HairDyeSkuSetAdapter adapter, HairDyeSkuSetAdapter.HairDyeSkuItem item) {
                // The item has colors only after a DrawableTask has run for it. When both bitmaps
                // are cached, the drawable is built synchronously; otherwise it is loaded in the
                // background. For example, the first bind finds no colors and loads; a later bind
                // of the same item hits the cache.
                List<YMKPrimitiveData.Color> skuPaletteColorList = item.getColors();
                if (!CollectionUtils.isEmpty(skuPaletteColorList) && skuPaletteColorList.size() >= 2) {
                    String firstColorPath = ImagePathResolver.getImagePath(skuPaletteColorList.get(0).getImageId(), skuPaletteColorList.get(0).getImageSource());
                    String secondColorPath = ImagePathResolver.getImagePath(skuPaletteColorList.get(1).getImageId(), skuPaletteColorList.get(1).getImageSource());
                    Bitmap bmp1 = HairDyeSkuSetAdapter.bitmapCache.get(firstColorPath);
                    Bitmap bmp2 = HairDyeSkuSetAdapter.bitmapCache.get(secondColorPath);
                    if (bmp1 != null && bmp2 != null) {
                        Log.debug("HairDyeSkuSetAdapter", "updateItem, hit cache");
                        this.twoColorView.setBackground(new TwoColorDrawable(bmp1, bmp2));
                    } else {
                        this.loadDrawableAsync(adapter, item);
                    }

                    // Shows the adjust marker when ColorEventTracker reports this sku as adjusted.
                    // The marker is updated only on this branch; the else branch leaves it as it
                    // was.
                    this.setMarkerVisible(ColorEventTracker.getInstance().isAdjusted(item.getSkuId()));
                } else {
                    this.loadDrawableAsync(adapter, item);
                }

            }

            static {
                scheduler = Schedulers.from(createExecutor());
            }

            /**
             * Builds the drawable from the first two color references of the set's primary
             * pattern: index 0 gives the upper color and index 1 the lower.
             */
            static final class DrawableTask implements Callable<Optional<TwoColorDrawable>> {
                private final HairDyeSkuSetAdapter.HairDyeSkuItem item;

                DrawableTask(HairDyeSkuSetAdapter.HairDyeSkuItem item) {
                    this.item = item;
                }

                @Override
                public Optional<TwoColorDrawable> call() throws Exception {
                    List<YMKPrimitiveData.Color> hairColors = new ArrayList();
                    SkuSetSupportedPattern skuSetSupportedPattern = this.item.getSku().getPrimaryPattern();
                    if (skuSetSupportedPattern == null) {
                        Log.debug("HairDyeSkuSetAdapter", "getFirstSkuSetSupportedPattern returns null!! return absent");
                        return Optional.absent();
                    } else {
                        Log.debug("HairDyeSkuSetAdapter", "skuSetSupportedPattern.getMetadata(): " + skuSetSupportedPattern.getMetadata());
                        // The metadata value is a JSON array of color references, parsed with Gson
                        // into a list.
                        String colorReferences = skuSetSupportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                        TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>> cat = new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {};
                        List<SkuSetSupportedPattern.ColorReference> typeColorReference = (List)GsonBaseResponse.GSON.fromJson(colorReferences, cat.getType());
                        Log.debug("HairDyeSkuSetAdapter", "colorReferences: " + typeColorReference);
                        // An absent pattern or an empty reference list yields absent, which the
                        // loadDrawable filter drops.
                        if (CollectionUtils.isEmpty(typeColorReference)) {
                            Log.debug("HairDyeSkuSetAdapter", "colorReferences is null or empty!! return absent");
                            return Optional.absent();
                        } else {
                            checkInterrupted();
                            YMKPrimitiveData.ColorSample typeColor = PanelDataCenter.getPalette(typeColorReference.get(0).paletteGuid);
                            List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(typeColor);

                            YMKPrimitiveData.Color color;
                            try {
                                // A palette index out of range falls back to the palette's first
                                // color; for example, index 5 in a 3-color palette gives
                                // colors.get(0).
                                color = colors.get(typeColorReference.get(0).paletteColorIndex);
                            } catch (IndexOutOfBoundsException e) {
                                Log.error("HairDyeSkuSetAdapter", "Error when get upper color from colors, paletteColorIndex: " + typeColorReference.get(0).paletteColorIndex + ", colors.size(): " + colors.size(), e);
                                color = colors.get(0);
                            }

                            hairColors.add(color);
                            checkInterrupted();
                            // Same lookup for the second reference, which supplies the lower
                            // color.
                            typeColor = PanelDataCenter.getPalette(typeColorReference.get(1).paletteGuid);
                            colors = PanelDataCenter.getColors(typeColor);

                            try {
                                color = colors.get(typeColorReference.get(1).paletteColorIndex);
                            } catch (IndexOutOfBoundsException e) {
                                Log.error("HairDyeSkuSetAdapter", "Error when get lower color from colors, paletteColorIndex: " + typeColorReference.get(1).paletteColorIndex + ", colors.size(): " + colors.size(), e);
                                color = colors.get(0);
                            }

                            hairColors.add(color);
                            checkInterrupted();
                            String upperColorPath = HairDyeSkuSetAdapter.firstColorPath(hairColors);
                            String lowerColorPath = HairDyeSkuSetAdapter.secondColorPath(hairColors);
                            // Both resolved paths must be non-empty, because they serve as cache
                            // keys and as file paths to decode.
                            if (!hairColors.isEmpty() && !TextUtils.isEmpty(upperColorPath) && !TextUtils.isEmpty(lowerColorPath)) {
                                // The colors are stored before decoding so that later binds and
                                // loadBitmaps resolve the same paths and find them cached.
                                this.item.setColors(hairColors);
                                Bitmap upperBitmap = HairDyeSkuSetAdapter.bitmapCache.get(upperColorPath);
                                if (upperBitmap == null) {
                                    // On a cache miss the file is decoded and cached, so other
                                    // items that share the same color image reuse the bitmap.
                                    upperBitmap = BitmapFactory.decodeFile(upperColorPath);
                                    HairDyeSkuSetAdapter.bitmapCache.put(upperColorPath, upperBitmap);
                                }

                                checkInterrupted();
                                Bitmap lowerBitmap = HairDyeSkuSetAdapter.bitmapCache.get(lowerColorPath);
                                if (lowerBitmap == null) {
                                    lowerBitmap = BitmapFactory.decodeFile(lowerColorPath);
                                    HairDyeSkuSetAdapter.bitmapCache.put(lowerColorPath, lowerBitmap);
                                }

                                checkInterrupted();
                                return Optional.of(new TwoColorDrawable(upperBitmap, lowerBitmap));
                            } else {
                                Log.debug("HairDyeSkuSetAdapter", "No color can be used.");
                                return Optional.absent();
                            }
                        }
                    }
                }

                // Lets a cancelled FutureTask stop between the slow steps.
                private static void checkInterrupted() throws InterruptedException {
                    // Reads the interrupt flag without clearing it, and turns a cancel(true) into
                    // an exception that ends the task.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Task might be canceled.");
                    }
                }
            }
        }

        static final class PlainViewHolder extends HairDyeSkuSetAdapter.HairDyeViewHolder {
            PlainViewHolder(View view) {
                super(view);
            }
        }
    }
}
