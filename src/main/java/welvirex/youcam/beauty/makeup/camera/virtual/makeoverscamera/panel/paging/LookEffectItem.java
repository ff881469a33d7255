/*
 * Models the entries of a makeup-look selection grid. Each entry wraps one look, fetches its look
 * data lazily through PanelDataCenter, loads a thumbnail into an ImageView and binds itself to a
 * LookViewHolder through a FlexibleAdapter. BaseLookItem holds the shared state: an id, metadata
 * that may be null, cached look data, a favorite flag and an in-place download state. The nested
 * subclasses change only how data, thumbnails, lock status, titles and layouts are produced for
 * original, placeholder, downloaded, premium, shop, divider, collection and payload entries.
 * Binding needs a LookEffectAdapter; it wires touch and click listeners, works out the download
 * state, attaches to any running download and shows the badge, shop and how-to decorations.
 * Constructing items can block the calling thread, because it may query the database, read the
 * favorite flag with a five-second timeout and fetch look data at once.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging;

import static com.pf.common.checks.Checks.checkNotNull;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.network.download.DownloadEvent;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData.BaseResponse;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.EventTemplateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.EventTemplateDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopEventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper.Payload;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.MakeupCollectionDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLookHowToUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit.PlaceholderHelper;

/**
 * The classes nested here are member types of an interface, so they are implicitly public and
 * static, and BaseLookItem is the common base that implements these methods for all of them.
 */
public interface LookEffectItem{
    /**
     * BaseLookItem makes this final and returns an empty string, never null, when the stored id is
     * empty.
     */
    String getId();

    MakeupItemMetadata getMetadata();

    Observable<BaseResponse> getDataObservable();

    /**
     * In BaseLookItem this is true once look data has been cached. Several subclasses fix it
     * instead: collections and the original look report true, dividers false, and payload items
     * their availability flag.
     */
    boolean hasData();

    String getTitle();

    void loadThumbnail(ImageView imageView);

    boolean isFavorite();

    /**
     * BaseLookItem only changes the in-memory flag; bindItem reads it to choose between the
     * favorite badge and the shop decorations.
     */
    void setFavorite(boolean isFavorite);

    /**
     * BaseLookItem makes this final and true only for the SHOP look type, which its shouldShowLock
     * and bindItem depend on.
     */
    boolean isShop();

    /** Where the look came from (downloaded, custom, premium...). */
    SourceType getSource();

    /**
     * BaseLookItem starts in UNKNOWN. bindItem then sets LOCKED, CAN_DOWNLOAD, DOWNLOAD_COMPLETED
     * or DOWNLOADING, a click toggles CAN_DOWNLOAD and DOWNLOADING, and a finished subscribed
     * download sets DOWNLOAD_COMPLETED.
     */
    enum InPlaceDownloadState{
        UNKNOWN, LOCKED, CAN_DOWNLOAD, DOWNLOADING, DOWNLOAD_COMPLETED
    }

    /**
     * An expandable grid entry that groups child looks under one payload. Its title and thumbnail
     * come from its first child, and expanding it changes the lock, the child count and the
     * back-collection view.
     */
    public class CollectionItem extends BaseLookItem implements eu.davidea.flexibleadapter.items.IExpandable{

        /**
         * Kept in insertion order, because the first child added supplies the collection's title
         * and thumbnail.
         */
        protected final List<BaseLookItem> children = new ArrayList<>();

        /**
         * Read by shouldShowLock, getChildCount and bindItem, so changing it needs a rebind before
         * the cell shows the new state.
         */
        private boolean expanded;
        private final Payload payload;

        /**
         * Goes through BaseLookItem's id constructor on its default branch, so the collection GUID
         * is looked up as an event template and its favorite flag is read while the object is
         * built.
         */
        CollectionItem(Payload payload){
            super(payload.collectionGUID, LookType.MAKEUP_COLLECTION);
            this.payload = payload;
        }

        /**
         * Always the shared default data, so the collection never fetches look data for its own
         * GUID.
         */
        @Override
        public BaseResponse getData(){
            return DEFAULT_ORIGINAL_DATA;
        }

        @Override
        public Observable<BaseResponse> getDataObservable(){
            return Observable.just(DEFAULT_ORIGINAL_DATA);
        }

        @Override
        public String getTitle(){
            // Returns an empty string until the first child is added.
            return CollectionUtils.isEmpty(children) ? "" : children.get(0).getTitle();
        }

        @Override
        boolean shouldShowLock(){
            // The lock shows only while nothing is purchased and the collection is collapsed;
            // expanding it hides the lock even without a purchase.
            return !IAPInfo.getInstance().isPurchased() && !isExpanded();
        }

        @Override
        public void loadThumbnail(ImageView imageView){
            // The payload's first sub-item decides whether any thumbnail is drawn. When it exists,
            // at least one child must already have been added, because the first child's metadata
            // is read next.
            String id = CollectionUtils.isEmpty(payload.subItems) ? null : payload.subItems.get(0).guid;
            MakeupItemMetadata metadata;
            if(id == null){
                metadata = MakeupItemMetadata.EMPTY;
            } else{
                metadata = children.get(0).metadata;
            }

            // With EMPTY metadata the method returns and leaves whatever image the view already
            // shows.
            if(metadata == MakeupItemMetadata.EMPTY){
                return;
            }
            MakeupImageUtils.loadMakeupImage(metadata, imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isExpanded(){
            return expanded;
        }

        @Override
        public void setExpanded(boolean collectionExpend){
            this.expanded = collectionExpend;
        }

        @Override
        public List<BaseLookItem> getSubItems(){
            return children;
        }

        /**
         * PayloadLookItem overrides this to also cache the first child's look data.
         */
        void addItem(BaseLookItem item){
            children.add(item);
        }

        @Override
        public boolean hasData(){
            // Because this is always true, the base getTitle and getSource use getData, which this
            // class pins to the default data.
            return true;
        }

        @Override
        public boolean isLocked(){
            // Collections are never locked through isLocked; the lock icon comes only from
            // shouldShowLock in bindItem.
            return false;
        }

        int getChildCount(){
            // Example: expanded with 3 children gives 3, while collapsed gives 0 whatever the
            // number of children.
            return !isExpanded() || CollectionUtils.isEmpty(getSubItems()) ? 0 : getSubItems().size();
        }

        @Override
        public int getExpansionLevel(){
            return 0;
        }

        public Payload getPayload(){
            return payload;
        }

        @Override
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payload){
            // super.bindItem checks the adapter type and does the shared binding first. Then an
            // expanded collection shows its back view and hides its divider, and a collapsed one
            // does the reverse.
            super.bindItem(adapter, holder, position, payload);
            View collection = holder.itemView.findViewById(R.id.backCollection);
            collection.setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
            holder.setDividerVisibility(isExpanded() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getLayoutRes(){
            return R.layout.camera_collection_grid_item;
        }

    }

    /**
     * A look stored on the device. The base constructor may reclassify it as BUILT_IN when
     * PanelDataCenter reports its data as built in.
     */
    class DownloadedLookItem extends BaseLookItem{

        /**
         * The DOWNLOADED branch of the base constructor fetches and caches the look data at once
         * to decide the type, so hasData is usually already true afterwards.
         */
        public DownloadedLookItem(@NonNull String itemId){
            super(itemId, LookType.DOWNLOADED);
        }

        @Override
        public void loadThumbnail(ImageView imageView){
            // With cached data the file is loaded straight away; otherwise a default drawable is
            // shown while the data is fetched asynchronously.
            if(hasData()){
                loadImage(imageView, getData());
            } else{
                Context context = imageView.getContext();
                // The default drawable is set only for an Activity context whose permission check
                // passes; other contexts keep their current image until the fetch completes.
                if(context instanceof Activity){
                    Activity activity = (Activity)context;
                    if(PermissionChecker.forActivity(activity).pass()){
                        imageView.setImageResource(R.drawable.store_natural_default);
                    }
                }
                // The fetch goes through the base getDataObservable, which caches the result. The
                // image is applied on the Android main thread, and errors go to the shared
                // MainScheduler error consumer.
                getDataObservable()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(data -> applyImage(imageView, data), MainScheduler.ERROR_CONSUMER);
            }
        }

        /**
         * Exists so that the subscribe lambda can call a method declaring Exception, as RxJava
         * consumers allow.
         */
        private void applyImage(ImageView imageView, BaseResponse data) throws Exception{
            loadImage(imageView, data);
        }

        /**
         * Loads the look's own image file or asset with Glide, showing the default drawable as a
         * placeholder while it loads.
         */
        private void loadImage(ImageView imageView, @NonNull BaseResponse data){
            Context context = imageView.getContext();
            String itemPath = data.getPath();
            // For an Activity context, a failed permission check skips loading entirely;
            // non-Activity contexts are not checked.
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                if(!PermissionChecker.forActivity(activity).pass()){
                    return;
                }
            }
            // A path that AssetUtils reports as an asset is turned into an asset URI; any other
            // path is opened as a File.
            com.bumptech.glide.RequestManager with = Glide.with(context);
            (AssetUtils.isAsset(itemPath) ? with.load(Uri.parse(AssetUtils.getAssetUri(itemPath))) : with.load(new File(itemPath)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

    }

    /**
     * Behaves like a downloaded look in every respect except that it inflates the premium grid
     * layout.
     */
    class DownloadedPremiumItem extends DownloadedLookItem{

        public DownloadedPremiumItem(@NonNull String itemId){
            super(itemId);
        }

        @Override
        public int getLayoutRes(){
            return R.layout.camera_premium_grid_item;
        }

    }

    /**
     * A premium look that can carry a label. It draws from metadata when valid metadata exists and
     * otherwise falls back to the look's own file, like downloaded looks.
     */
    class PremiumLookItem extends BaseLookItem{

        private final String label;

        PremiumLookItem(@NonNull MakeupItemMetadata metadata, String label){
            super(metadata, LookType.PREMIUM);
            // Called only to fetch and cache the look data during construction; the returned value
            // is discarded.
            getData();
            this.label = label;
        }

        PremiumLookItem(@NonNull String itemId, String label){
            super(itemId, LookType.PREMIUM);
            // The same prefetch as the metadata constructor, so hasData is usually true once the
            // object exists.
            getData();
            this.label = label;
        }

        @Override
        public void loadThumbnail(ImageView imageView){
            // EMPTY and null metadata are treated alike, and both use the look-data path instead
            // of MakeupImageUtils.
            if(getMetadata() == MakeupItemMetadata.EMPTY || getMetadata() == null){
                if(hasData()){
                    loadImage(imageView, getData());
                } else{
                    Context context = imageView.getContext();
                    if(context instanceof Activity){
                        Activity activity = (Activity)context;
                        if(PermissionChecker.forActivity(activity).pass()){
                            imageView.setImageResource(R.drawable.store_natural_default);
                        }
                    }
                    getDataObservable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(data -> applyImage(imageView, data), MainScheduler.ERROR_CONSUMER);
                }
                // Returning here keeps the metadata-based loader below from running with missing
                // metadata.
                return;
            }
            MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        private void applyImage(ImageView imageView, BaseResponse data) throws Exception{
            loadImage(imageView, data);
        }

        /**
         * The same Glide loading rules as DownloadedLookItem: a permission gate for Activity
         * contexts, and an asset URI or a File chosen by path.
         */
        private void loadImage(ImageView imageView, @NonNull BaseResponse data){
            Context context = imageView.getContext();
            String itemPath = data.getPath();
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                if(!PermissionChecker.forActivity(activity).pass()){
                    return;
                }
            }
            com.bumptech.glide.RequestManager with = Glide.with(context);
            (AssetUtils.isAsset(itemPath) ? with.load(Uri.parse(AssetUtils.getAssetUri(itemPath))) : with.load(new File(itemPath)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean isLocked(){
            // Premium looks never show as locked here; purchase state gates isDownloadable and the
            // shop button instead.
            return false;
        }

        @Override
        public boolean isDownloadable(){
            // Needs a purchase in addition to the base rule that cached data exists with a
            // DOWNLOAD, CUSTOM or MAKEUP_PREMIUM source.
            return IAPInfo.getInstance().isPurchased() && super.isDownloadable();
        }

        String getLabel(){
            return label;
        }

        @Override
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payload){
            super.bindItem(adapter, holder, position, payload);
            View view = holder.itemView;
            View shop = view.findViewById(R.id.shopButton);
            // The cast cannot fail here, because super.bindItem has already thrown for any other
            // adapter type.
            final LookEffectAdapter lookEffectAdapter = (LookEffectAdapter)adapter;
            if(shop != null){
                // The shop button shows only on the currently selected cell and only while nothing
                // is purchased. Layouts without the button are skipped by the null check.
                shop.setVisibility(position == lookEffectAdapter.getSelectedIndex() &&
                        !IAPInfo.getInstance().isPurchased() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getLayoutRes(){
            return R.layout.camera_premium_grid_item;
        }

    }

    /**
     * A store look built from metadata. Its thumbnail comes only from the metadata image, and its
     * data is prefetched in the constructor.
     */
    final class ShopLookItem extends BaseLookItem{
        ShopLookItem(@NonNull MakeupItemMetadata metadata){
            super(metadata, LookType.SHOP);
            getData();
        }

        @Override
        public void loadThumbnail(ImageView imageView){
            // EMPTY metadata leaves the view unchanged.
            if(getMetadata() == MakeupItemMetadata.EMPTY){
                return;
            }
            MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isLocked(){
            // Never locked through isLocked; as a SHOP item, the base shouldShowLock decides the
            // lock icon from the download state instead.
            return false;
        }

    }

    final class PlaceholderLookItem extends BaseLookItem{

        /**
         * The PLACEHOLDER branch of the base constructor returns early, so metadata stays null and
         * the favorite flag is never read.
         */
        PlaceholderLookItem(@NonNull String itemId){
            super(itemId, LookType.PLACEHOLDER);
        }

        @Override
        public BaseResponse getData(){
            return DEFAULT_ORIGINAL_DATA;
        }

        @Override
        public Observable<BaseResponse> getDataObservable(){
            return Observable.just(DEFAULT_ORIGINAL_DATA);
        }

        @Override
        public void loadThumbnail(ImageView imageView){
            // The drawable is set only for an Activity context that passes the permission check;
            // otherwise the view keeps its current image.
            Context context = imageView.getContext();
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                if(PermissionChecker.forActivity(activity).pass()){
                    imageView.setImageResource(R.drawable.store_natural_default);
                }
            }
        }

        @Override
        public String getTitle(){
            return "";
        }
    }

    /**
     * Original
     */
    final class OriginalLookItem extends BaseLookItem{
        /**
         * The ORIGINAL branch of the base constructor returns early with null metadata and no
         * favorite read, so this item always starts as not favorite.
         */
        OriginalLookItem(){
            super("default_original_looks", LookType.ORIGINAL);
        }

        @Override
        public BaseResponse getData(){
            return DEFAULT_ORIGINAL_DATA;
        }

        @Override
        public Observable<BaseResponse> getDataObservable(){
            return Observable.just(DEFAULT_ORIGINAL_DATA);
        }

        @Override
        public void loadThumbnail(ImageView imageView){
            Context context = imageView.getContext();
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                if(!PermissionChecker.forActivity(activity).pass()){
                    return;
                }
            }
            // Loads the resource chosen by PlaceholderHelper through Glide, with the default
            // drawable shown while it loads.
            Glide.with(context)
                    .load(PlaceholderHelper.getPlaceholderResId())
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean hasData(){
            // Always true, so the base getTitle and getSource use this class's getData, which is
            // the shared default data.
            return true;
        }

        @Override
        public boolean isLocked(){
            return false;
        }

    }

    /**
     * A separator cell. It has no data, title or thumbnail, and binding it only turns its divider
     * on.
     */
    final class DividerItem extends BaseLookItem{

        DividerItem(){
            super("collection_divider", LookType.DIVIDER);
        }

        @Override
        public BaseResponse getData(){
            return DEFAULT_ORIGINAL_DATA;
        }

        @Override
        public Observable<BaseResponse> getDataObservable(){
            return Observable.just(DEFAULT_ORIGINAL_DATA);
        }

        @Override
        public void loadThumbnail(ImageView imageView){
        }

        @Override
        public boolean hasData(){
            // Because this is false, isDownloadable returns false and isLocked returns false for
            // dividers.
            return false;
        }

        @Override
        public String getTitle(){
            return "";
        }

        @Override
        public boolean isLocked(){
            return false;
        }

        @Override
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payload){
            // super.bindItem is not called, so a divider gets no touch or click listeners, title,
            // lock or download state.
            holder.setDividerVisible(true);
        }

        @Override
        public int getLayoutRes(){
            return R.layout.camera_divider_grid_item;
        }

    }

    /**
     * A collection whose lock status comes from a purchase flag rather than from IAP state, and
     * whose data availability is fixed when it is built.
     */
    class PayloadLookItem extends CollectionItem{
        /**
         * Starts as the purchase flag passed in; setDownloadable later stores its inverse.
         */
        private boolean unlocked;

        /**
         * Returned by hasData, so it decides whether base logic such as getSource treats this item
         * as having data.
         */
        private final boolean available;

        /**
         * The look data of the first child added. It decides in loadThumbnail whether the look's
         * own file is drawn.
         */
        private BaseResponse cachedData;

        PayloadLookItem(Payload payload, boolean available, boolean reallyPurchased){
            super(payload);
            this.available = available;
            unlocked = reallyPurchased;
        }

        @Override
        public boolean isLocked(){
            return !unlocked;
        }

        @Override
        public void setDownloadable(boolean downloadable){
            // Inverted on purpose for this class: setDownloadable(true) makes the item locked, and
            // setDownloadable(false) unlocks it.
            unlocked = !downloadable;
        }

        @Override
        public boolean hasData(){
            return available;
        }

        @NonNull
        @Override
        public MakeupItemMetadata getMetadata(){
            // Always EMPTY, never null, whatever the children's metadata.
            return MakeupItemMetadata.EMPTY;
        }

        @Override
        void addItem(BaseLookItem item){
            // Only the first child added is looked up; later children leave the cached data
            // unchanged.
            if(cachedData == null){
                cachedData = PanelDataCenter.getLookData(item.itemId);
            }
            children.add(item);
        }

        @Override
        public void loadThumbnail(ImageView imageView){
            // With no cached data, or with an id that `hasKey` accepts, the collection's
            // first-child thumbnail is used. Only the other case loads the cached look's own file
            // or asset.
            if(cachedData == null || PanelDataCenter.hasKey(cachedData.getId())){
                super.loadThumbnail(imageView);
                return;
            }

            Context context = imageView.getContext();
            String itemPath = cachedData.getPath();
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                // When the Activity is no longer alive, Glide is not used with it, and the
                // collection's metadata-based thumbnail is used instead.
                if(!ActivityUtils.isAlive(activity)){
                    super.loadThumbnail(imageView);
                    return;
                }
            }
            // The asset-versus-file choice matches the other loaders: asset paths become asset
            // URIs, and anything else is read as a File.
            com.bumptech.glide.RequestManager with = Glide.with(context);
            (AssetUtils.isAsset(itemPath) ? with.load(Uri.parse(AssetUtils.getAssetUri(itemPath))) : with.load(new File(itemPath)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);


        }

    }

    /**
     * Holds the state and binding logic shared by every grid entry. Subclasses override data,
     * thumbnail, lock and layout behaviour, but equality, identity and the shop check are final
     * here.
     */
    abstract class BaseLookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements LookEffectItem{

        /**
         * Never reassigned. It is the key for data lookups, favorites, downloads and equality, and
         * may be empty when an item is built from null metadata.
         */
        private final @NonNull
        String itemId;
        /**
         * Comes from an event template lookup or from the constructor argument; it is null for
         * original and placeholder items, and for ids without an event template.
         */
        private final @Nullable
        MakeupItemMetadata metadata;
        /**
         * This can differ from the constructor argument: a DOWNLOADED request becomes BUILT_IN
         * when its data is built in.
         */
        final @NonNull LookType lookType;

        /**
         * Package-visible and changed by bindItem, onClick and download completion; it is read by
         * shouldShowLock and isDownloading.
         */
        InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;

        private boolean favorite;

        /**
         * The switch picks the final look type. ORIGINAL and PLACEHOLDER stop early, before the
         * database lookup and the favorite read.
         */
        BaseLookItem(@NonNull String itemId, @NonNull LookType type){
            this.itemId = itemId;
            switch(checkNotNull(type)){
                case ORIGINAL:
                case PLACEHOLDER:
                    metadata = null;
                    lookType = type;
                    return;
                case DOWNLOADED:
                    // This runs before metadata is assigned and fetches the look data
                    // synchronously, caching it unless it is the default original look.
                    BaseResponse data = getData();
                    lookType = PanelDataCenter.isBuiltIn(data) ? LookType.BUILT_IN : LookType.DOWNLOADED;
                    break;
                default:
                    lookType = type;
                    break;
            }
            // An event template found for this id supplies the metadata through its SKU GUID; with
            // no template, metadata stays null.
            EventTemplateInfo eventTemplate = EventTemplateDao.query(YmkDatabaseHelper.getReadableDatabase2(), itemId);
            if(eventTemplate != null){
                metadata = MakeupItemDAO.getByGuid(YmkDatabaseHelper.getReadableDatabase2(), eventTemplate.getSkuGuid());
            } else{
                metadata = null;
            }
            loadFavorite();
        }

        /**
         * Takes metadata as given without any event template lookup. The id becomes the metadata
         * GUID, or an empty string when metadata is null.
         */
        BaseLookItem(@NonNull MakeupItemMetadata metadata, @NonNull LookType type){
            this.metadata = metadata;
            this.itemId = metadata != null ? metadata.getGuid() : "";
            lookType = checkNotNull(type);
            loadFavorite();
        }

        @Override
        public final String getId(){
            return !TextUtils.isEmpty(itemId) ? itemId : "";
        }

        @Override
        public MakeupItemMetadata getMetadata(){
            return metadata;
        }

        /**
         * Fetched with a blocking call when the class is initialised, and shared by every item as
         * the fallback whenever no specific look data is available.
         */
        static final BaseResponse DEFAULT_ORIGINAL_DATA = PanelDataCenter.getLookDataObservable("default_original_looks").blockingFirst();

        @NonNull
        public BaseResponse getData(){
            // Once cached, the data is returned without another lookup.
            if(hasData()){
                return checkNotNull(loadedData);
            }
            BaseResponse data = PanelDataCenter.getLookData(itemId);
            // If the lookup returns the default original look, the shared constant is returned and
            // nothing is cached, so hasData stays false and the next call asks again; any other
            // result is cached and returned.
            return !"default_original_looks".equals(data.getId()) ? (loadedData = data) : DEFAULT_ORIGINAL_DATA;
        }

        @Override
        public Observable<BaseResponse> getDataObservable(){
            if(hasData()){
                return Observable.just(checkNotNull(loadedData));
            }
            // Each emission passes through setLoadedData, so a subscriber also fills the cache
            // that getData and hasData read.
            return PanelDataCenter.getLookDataObservable(itemId).doOnNext(this::setLoadedData);
        }

        private void setLoadedData(BaseResponse data) throws Exception{
            // The default original look is never cached, matching getData, so a missing look keeps
            // hasData false.
            if(!"default_original_looks".equals(data.getId())){
                loadedData = data;
            }
        }

        @Override
        public boolean hasData(){
            return loadedData != null;
        }

        private BaseResponse loadedData;

        /**
         * Prefers the localized metadata name, then the plain metadata name, and only then asks
         * PanelDataCenter for the title of the cached data or of the default data. It does not
         * trigger a fetch.
         */
        @Override
        public String getTitle(){
            if(metadata != null){
                String title = metadata.getLocalizedName();
                if(!TextUtils.isEmpty(title)){
                    return title;
                }
                title = metadata.getName();
                if(!TextUtils.isEmpty(title)){
                    return title;
                }
            }
            return PanelDataCenter.getTitle(hasData() ? getData() : DEFAULT_ORIGINAL_DATA);
        }

        boolean isDownloading(){
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        /**
         * False until data is cached; after that, only DOWNLOAD, CUSTOM and MAKEUP_PREMIUM sources
         * count as downloadable.
         */
        public boolean isDownloadable(){
            if(!hasData()){
                return false;
            }
            SourceType sourceType = getData().getSourceType();
            return sourceType == SourceType.DOWNLOAD
                    || sourceType == SourceType.CUSTOM
                    || sourceType == SourceType.MAKEUP_PREMIUM;
        }

        public boolean isLocked(){
            // An item without cached data reports unlocked; otherwise the data's own lock flag
            // decides.
            return hasData() && getData().isLocked();
        }

        public void setDownloadable(boolean downloadable){
            // Only cached data with a DOWNLOAD source is affected; for any other item this call
            // does nothing.
            if(hasData()){
                BaseResponse data = getData();
                if(data.getSourceType() == SourceType.DOWNLOAD){
                    data.setFavorite(downloadable);
                    PanelDataCenter.setLookDownloadable(data, downloadable);
                }
            }
        }

        @Override
        public SourceType getSource(){
            // Without cached data this reports the default original look's source type.
            return (hasData() ? getData() : DEFAULT_ORIGINAL_DATA).getSourceType();
        }

        public String getLocalizedId(){
            // Unlike getTitle, this calls getData directly and so may fetch the data
            // synchronously.
            String data = getData().getPath();
            return !TextUtils.isEmpty(data) ? data : "";
        }

        boolean shouldShowLock(){
            // Only SHOP items show the lock, and only until their in-place download has completed.
            return isShop() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        @Override
        public final boolean isShop(){
            return lookType == LookType.SHOP;
        }

        @Override
        public boolean isFavorite(){
            return favorite;
        }

        @Override
        public void setFavorite(boolean favorite){
            this.favorite = favorite;
        }

        @Override
        public final boolean equals(Object o){
            // Two items with non-empty ids are equal when the ids match, whatever their classes or
            // look types; if either id is empty, only the same instance is equal.
            if(o instanceof BaseLookItem && !TextUtils.isEmpty(itemId)){
                BaseLookItem item = (BaseLookItem)o;
                if(!TextUtils.isEmpty(item.itemId)){
                    return itemId.equals(item.itemId);
                }
            }
            return this == o;
        }

        @Override
        public final int hashCode(){
            // Consistent with equals, because items that compare equal by id share its hash code,
            // and identity-equal items trivially do too.
            return itemId.hashCode();
        }

        private static boolean onTouch(final LookEffectAdapter adapter, int position, View v, MotionEvent event){
            // Hands the event and the bound position to the adapter's touch listener, whose return
            // value decides whether the touch is consumed.
            return adapter.touchListener.onTouch(v, event, position);
        }

        private void onClick(LookEffectAdapter adapter, int position, LookViewHolder holder, View v){
            // The adapter listener is notified before the state changes, so it sees the download
            // state from before the click.
            if(adapter.mItemClickListener != null){
                adapter.mItemClickListener.onItemClick(v, position);
            }
            // A click toggles between starting and cancelling the download
            switch(downloadState){
                // Only CAN_DOWNLOAD and DOWNLOADING change state and update the holder; the other
                // states just log.
                case UNKNOWN:
                    Log.info("BaseItem", "state " + downloadState);
                    break;
                case LOCKED:
                    Log.info("BaseItem", "from StateLocked to StateLocked");
                    break;
                case CAN_DOWNLOAD:
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    break;
                case DOWNLOADING:
                    downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.showCanDownload();
                    break;
                case DOWNLOAD_COMPLETED:
                    Log.info("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list){
            // Passes the adapter's payload list on unchanged, where bindItem reads a progress
            // value from it.
            bindItem(adapter, (LookViewHolder)holder, position, list);
        }

        @Override
        public int getLayoutRes(){
            // The layout depends on the consultation-mode flag at the moment it is asked; several
            // subclasses return fixed layouts instead.
            return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? R.layout.camera_effect_grid_item_consultation : R.layout.camera_effect_grid_item;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter){
            return createLookViewHolder(view, adapter);
        }

        public LookViewHolder createLookViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter){
            return new LookViewHolder(view, adapter);
        }

        /**
         * Binds shared behaviour in order: listeners, edit mode, position flags, title and lock,
         * then download state per look type, then badge or shop decorations, and finally the
         * how-to icon.
         */
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder, int position, List<Object> payload){
            // Any other adapter type fails fast, because the binding below reads fields and
            // methods that only LookEffectAdapter has.
            if(!(adapter instanceof LookEffectAdapter)){
                throw new IllegalArgumentException("Incompatible adapter! Need " + LookEffectAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
            }
            final LookEffectAdapter lookEffectAdapter = (LookEffectAdapter)adapter;
            // The lambda captures this bind's position, so the touch listener must be reset on
            // every bind for a recycled holder to report the right index.
            View.OnTouchListener onTouchListener = (view, event) -> onTouch(lookEffectAdapter, position, view, event);
            holder.itemView.setOnTouchListener(onTouchListener);
            if(lookEffectAdapter.cameraHost.isEditing()){
                holder.showEditMode();
            } else{
                holder.hideEditMode();
            }
            // The holder's id is the adapter position, not anything derived from the look id.
            holder.setItemId(Long.valueOf(position));
            if(!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()){
                // In consultation mode the first-cell flag is left as it was.
                holder.setFirst(position == 0);
            }
            holder.bind(this);
            String title = this.getTitle();
            holder.setTitle(title);
            holder.setLocked(isLocked());
            // Look types that are not listed, such as MAKEUP_COLLECTION and DIVIDER, get no
            // download state from this switch.
            switch(lookType){
                case PLACEHOLDER:
                case ORIGINAL:
                case BUILT_IN:
                    holder.showReady();
                    break;
                case SHOP:
                case VIDEO_CONSULTATION:
                case PREMIUM:
                case DOWNLOADED:
                    // Counts as downloaded when this item has cached data or when the adapter's
                    // panel data reports itself loaded.
                    boolean alreadyDownloaded = hasData() || lookEffectAdapter.getPanelData().isLoaded();
                    // isShopItemVisible returns true in this class, so items that do not override
                    // it reach DOWNLOAD_COMPLETED or CAN_DOWNLOAD here.
                    if(!isShopItemVisible()){
                        downloadState = InPlaceDownloadState.LOCKED;
                    } else if(alreadyDownloaded){
                        downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
                    } else{
                        downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                    }
                    holder.setDownloadState(downloadState);
                    // The cell at position 0 and items without metadata never look for a running
                    // download.
                    if(position == 0 || getMetadata() == null){
                        break;
                    }
                    DownloadHandle download;
                    // Premium looks are found through the collection downloader's active
                    // downloads, while other types use the download manager keyed by the id as a
                    // GUID.
                    if(lookType == LookType.PREMIUM){
                        download = MakeupCollectionDownloader.getActiveDownload(getId());
                    } else{
                        DownloadKey.Guid guid = DownloadKey.Guid.of(getId());
                        download = DownloadManager.getHandle(guid);
                    }
                    // A running download overrides the state chosen above and switches the holder
                    // to its downloading look.
                    if(download != null){
                        holder.showProgress();
                        downloadState = InPlaceDownloadState.DOWNLOADING;
                        holder.showDownloading();
                        String id = getId();
                        // Subscribe only once per running download; otherwise just show the reported progress
                        if(!lookEffectAdapter.deletingGuids.contains(id)){
                            LookDownloadHelper.DownloadCallback downloadCallback = new LookDownloadHelper.DownloadCallback(lookEffectAdapter);
                            // Progress is drawn on the Android main thread into this holder, and
                            // completion or failure is forwarded to a callback built for this
                            // adapter.
                            lookEffectAdapter.addDownloadTask(
                                    download
                                            .observeProgress(event -> updateProgress(holder, event), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                            .subscribe(completeReport -> onDownloadComplete(downloadCallback, holder, completeReport), error -> onDownloadError(downloadCallback, error)),
                                    id
                            );
                            break;
                        }
                        if(!CollectionUtils.isEmpty(payload)){
                            if(payload.get(0) instanceof Double){
                                double progress = (Double)payload.get(0);
                                // The payload carries progress as a fraction, for example 0.42
                                // shown as 42; the int cast truncates, so 0.999 shows as 99.
                                holder.setProgress((int)(progress * 100));
                            }
                        }
                    }
                    break;
            }
            // The click lambda captures the holder and position of this bind, so onClick updates
            // the cell that was bound.
            View.OnClickListener onClickListener = v -> onClick(lookEffectAdapter, position, holder, v);

            holder.itemView.setOnClickListener(onClickListener);
            // Favorites show the badge and never the shop button, whatever their lock state.
            if(isFavorite()){
                holder.setBadgeVisible(true);
                holder.hideShopButton();
                holder.setShopVisible(false);
            } else{
                holder.setBadgeVisible(false);
                if(shouldShowLock()){
                    // Event looks get their event icon; any other look that needs a lock gets a
                    // null icon.
                    holder.setShopIcon(ShopEventHelper.isEventLook(getId()) ? ShopEventHelper.getEventIcon(getId()) : null);
                    // Even when shouldShowLock is true, the shop view shows only for event looks
                    // and collections.
                    holder.setShopVisible(ShopEventHelper.isEventLook(getId()) || lookType == LookType.MAKEUP_COLLECTION);
                } else{
                    holder.hideShopButton();
                    holder.setShopVisible(false);
                }
            }
            bindHowTo(lookEffectAdapter, this, position, holder);
        }

        private static boolean isConsultationLook(String itemId){
            // True only in consultation mode and for ids that ConsultationLookHowToUnit has how-to
            // content for.
            return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && ConsultationLookHowToUnit.hasHowTo(itemId);
        }

        private void bindHowTo(LookEffectAdapter adapter, LookEffectItem item, int position, LookViewHolder holder){
            // The how-to icon is shown only on the selected cell; every other cell has the how-to,
            // consultation and quick-launch views hidden.
            if(isConsultationLook(getId()) && isHowToPosition(adapter, item, position)){
                holder.setHowToIcon(ConsultationLookHowToUnit.getHowToInfo(getId()));
            }else{
                holder.setHowToVisible(false);
                holder.setConsultationVisible(false);
                holder.setQuickLaunchVisible(false);
            }
        }

        private boolean isHowToPosition(LookEffectAdapter adapter, LookEffectItem item, int position){
            return (adapter.getSelectedIndex() == position) && ConsultationLookHowToUnit.hasHowTo(item.getId());
        }

        private static void updateProgress(LookViewHolder holder, DownloadEvent event) throws Exception{
            // The event's progress is a fraction; for example 0.756 becomes 75, because the int
            // cast truncates.
            holder.setProgress((int)(event.getProgress() * 100));
        }

        private void onDownloadComplete(LookDownloadHelper.DownloadCallback downloadCallback, LookViewHolder holder, DownloadCompleteReport report) throws Exception{
            // The callback gets this item's metadata, which may be null or EMPTY, before the state
            // and holder switch to ready.
            downloadCallback.onDownloadSuccess(getMetadata());
            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            holder.showReady();
        }

        private void onDownloadError(LookDownloadHelper.DownloadCallback downloadCallback, Throwable throwable) throws Exception{
            // Only the callback is told; downloadState stays as it was, and the holder is not
            // reset.
            downloadCallback.onDownloadFailed(getMetadata());
        }

        private void loadFavorite(){
            try{
                // Blocks the calling thread for up to five seconds. On timeout or any error the
                // flag keeps its previous value, false for a new item, and the failure is logged
                // at debug level.
                favorite = PanelDataCenter.isFavoriteLook(itemId).timeout(5, TimeUnit.SECONDS).blockingGet();
            } catch(Throwable e){
                Log.debug("BaseItem", toString(), e);
            }
            Log.info("BaseItem", toString() + " isFavorite=" + favorite);
        }

        @Override
        public String toString(){
            // Used in the favorite log lines, so it shows the resolved look type, for example
            // BUILT_IN rather than DOWNLOADED.
            return "type=" + lookType + " id=" + itemId;
        }

        public boolean isShopItemVisible(){
            // Returning false would make bindItem mark downloadable look types as LOCKED instead
            // of checking whether they are downloaded.
            return true;
        }
    }
}
