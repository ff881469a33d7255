/*
 * Flattens a paged list of look guids into the rows of the camera look panel, and loads, refreshes
 * and deletes those looks. refreshLookItems runs loadLookItems, which collects IAP collection
 * guids plus a divider, then shop, downloaded and default look guids. setLookItems then puts the
 * original-look key in front of them in a new PagingUtils. Until that happens pagingUtils is null,
 * the item count is 0 and lookups return placeholders. Pages 1 through iapListingItems.size() are
 * collection slots whose sub items take their own rows; mapToPagePosition, getItemCount and
 * findItemPosition all depend on this layout. PagingLooksPanel holds the shared guid lists and the
 * Rx disposables.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging;

import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.LookPanelPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopEventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInplaceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPListingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.MakeupCollectionDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseChecker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLookHowToUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import widget.paging.PagingUtils;

public class LookEffectAdapter<T extends LookEffectItem.BaseLookItem> extends eu.davidea.flexibleadapter.FlexibleAdapter implements PagingUtils.Callback<LookEffectItem.BaseLookItem>
{
    private static final String TAG = "LookEffectAdapter";
    /**
     * Loaded once in the constructor and reused as the first step of each loadLookItems.
     */
    final Single<Collection<ShopItem>> shopItemsSource;
    final LiveCameraView cameraHost;
    private final PagingLooksPanel panelData;
    private PagingUtils<String, LookEffectItem.BaseLookItem> pagingUtils;
    private boolean expanded;
    private ConsultationLookHowToUnit.ActivationListener activationListener;
    /**
     * Guid returned by getCurrentLookPosition; it stays at the original-look key until setExpanded
     * records the selected page's key.
     */
    private String originalLookGuid = "default_original_looks";
    /**
     * Guids with a download in flight: addDownloadTask adds them and the download callbacks remove
     * them.
     */
    final Set<String> deletingGuids = new HashSet<>();
    /**
     * Read inside the map of loadDownloadLooks, which runs on the query scheduler, so writes from
     * setShowIapCollections must be visible on that thread.
     */
    private volatile boolean showIapCollections;
    TouchListener touchListener;

    LookEffectAdapter(PagingLooksPanel panelData, LiveCameraView cameraHost)
    {
        super(new ArrayList<>());
        this.showIapCollections = true;
        this.touchListener = TouchListener.NO_OP_TOUCH;
        this.shopItemsSource = ShopEventHelper.loadShopItems();
        this.panelData = panelData;
        this.cameraHost = cameraHost;
    }

    PagingLooksPanel getPanelData()
    {
        return this.panelData;
    }

    @Override
    public int getItemCount()
    {
        // Zero until setLookItems has created the paging list.
        if (this.pagingUtils == null)
            return 0;
        int collectionItemCount = 0;
        // IAP collections placed right after the original look also count their sub items
        for (int i = 0; i < this.pagingUtils.size(); i++)
        {
            // Example: keys [original, colA with 3 children, colB with 2, divider, look1] and 2
            // listing items count 1 + 4 + 3 + 1 + 1 = 10 rows. Children count here even when a
            // collection is collapsed.
            if (!CollectionUtils.isEmpty(this.panelData.iapListingItems) && i > 0 && i <= this.panelData.iapListingItems.size())
            {
                Optional<LookEffectItem.BaseLookItem> baseLookItemOptional = this.pagingUtils.getItem(i);
                LookEffectItem.BaseLookItem lookItem = baseLookItemOptional.isPresent() ? baseLookItemOptional.get() : null;
                if (lookItem instanceof LookEffectItem.CollectionItem)
                    collectionItemCount += ((LookEffectItem.CollectionItem) lookItem).getChildCount();
            }
            collectionItemCount++;
        }
        return collectionItemCount;
    }

    public int getPagingSize()
    {
        return this.pagingUtils != null ? this.pagingUtils.size() : 0;
    }

    public int getSelectedIndex()
    {
        // Only the first selected position counts; -1 means nothing is selected.
        if (this.getSelectedItemCount() > 0)
            return (Integer) this.getSelectedPositions().get(0);
        return -1;
    }

    public int getCurrentLookPosition()
    {
        // Gives -1 when originalLookGuid is not among the current keys or sub items.
        return this.findItemPosition(this.originalLookGuid);
    }

    void markDeleting(String pagingItem)
    {
        this.deletingGuids.add(pagingItem);
    }

    void unmarkDeleting(String pagingItem)
    {
        this.deletingGuids.remove(pagingItem);
    }

    void addDownloadTask(io.reactivex.disposables.Disposable disposable, String guid)
    {
        // Registering the disposable with the panel lets the panel cancel the download along with
        // its other work.
        this.markDeleting(guid);
        this.panelData.addDisposable(disposable);
    }

    void activateItem(int position)
    {
        // Positions out of range, including -1 from a failed findItemPosition, clear the selection
        // instead.
        if (!this.isValidPosition(position))
        {
            this.clearSelection();
            return;
        }
        this.toggleSelection(position);
        // Redraws every row, because the row that lost the selection changes as well.
        this.notifyDataSetChanged();
        LookEffectItem.BaseLookItem lookItem = this.getLookItem(position);
        // The listener gets an empty id when no item maps to the position.
        String itemId = lookItem != null ? lookItem.getId() : "";
        if (this.activationListener != null)
            this.activationListener.onItemActivated(itemId);
    }

    @Override
    public LookEffectItem.BaseLookItem getItem(int position)
    {
        return this.getLookItem(position);
    }

    public void replaceItems(List items)
    {
        this.updateDataSet(items);
    }

    void setTouchListener(TouchListener touchListener)
    {
        this.touchListener = touchListener;
    }

    // Maps an adapter position to (page index, sub item index or -1)
    private Pair<Integer, Integer> mapToPagePosition(int position)
    {
        // Walks pages and counts rows the same way getItemCount does. Example: keys [original,
        // colA with 2 children, divider], 1 listing item: position 0 gives (0,-1); position 1
        // gives (1,-1), the collection itself; positions 2 and 3 give (1,0) and (1,1); position 4
        // gives (2,-1).
        int collectionItemCount = 0;
        for (int i = 0; i < this.getPagingSize(); i++)
        {
            if (!CollectionUtils.isEmpty(this.panelData.iapListingItems) && i > 0 && i <= this.panelData.iapListingItems.size())
            {
                Optional<LookEffectItem.BaseLookItem> lookOptional = this.pagingUtils.getItem(i);
                LookEffectItem.BaseLookItem lookItem = lookOptional.isPresent() ? lookOptional.get() : null;
                if (lookItem instanceof LookEffectItem.CollectionItem)
                {
                    LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) lookItem;
                    // Rows count+1 through count+childCount belong to this collection; position
                    // minus count minus 1 is the child index, so -1 marks the collection row
                    // itself.
                    if (collectionItem.getChildCount() + collectionItemCount >= position)
                        return new Pair<>(i, position - collectionItemCount - 1);
                    collectionItemCount += collectionItem.getChildCount();
                }
            }
            if (collectionItemCount == position)
                return new Pair<>(i, -1);
            collectionItemCount++;
        }
        // Positions past the last row, and negative ones, map to no page.
        return new Pair<>(-1, -1);
    }

    public LookEffectItem.BaseLookItem getLookItem(int position)
    {
        Pair<Integer, Integer> trackInfo = this.mapToPagePosition(position);
        if (trackInfo.first >= 0)
        {
            Optional<LookEffectItem.BaseLookItem> baseLookItemOptional = this.pagingUtils.getItem(trackInfo.first);
            // A child is returned only when the page is loaded and really is a collection;
            // otherwise the page item itself is used.
            if (trackInfo.second >= 0 && baseLookItemOptional.isPresent() && baseLookItemOptional.get() instanceof LookEffectItem.CollectionItem)
                return ((LookEffectItem.CollectionItem) baseLookItemOptional.get()).getSubItems().get(trackInfo.second.intValue());
            else
            {
                try
                {
                    // A page that is not loaded yet is shown as a placeholder keyed by its guid.
                    // The key lookup is guarded by isValidPosition, which compares the page index
                    // against the flattened row count.
                    return baseLookItemOptional.isPresent() ?
                        baseLookItemOptional.get() :
                        new LookEffectItem.PlaceholderLookItem(this.isValidPosition(trackInfo.first) ?
                            this.pagingUtils.getKeys().get(trackInfo.first) :
                            "default_original_looks");
                }
                catch (Throwable error)
                {
                    // Any failure while reading keys falls back to an original-look placeholder
                    // instead of crashing the bind.
                    Log.warn(TAG, "", error);
                    return new LookEffectItem.PlaceholderLookItem("default_original_looks");
                }
            }
        } else
            return new LookEffectItem.PlaceholderLookItem("default_original_looks");
    }

    /**
     * Walks the same layout as mapToPagePosition, so the returned index matches getLookItem. A
     * page key is checked before its sub items, and sub items count only when collectionItem.isExpanded()
     * is true. Returns -1 when the guid is absent or nothing is paged.
     */
    public int findItemPosition(String guid)
    {
        if (this.pagingUtils != null && this.pagingUtils.size() > 0)
        {
            int position = 0;
            for (int i = 0; i < this.pagingUtils.size(); i++)
            {
                if (Objects.equal(guid, this.pagingUtils.getKeys().get(i)))
                    return position;
                if (!CollectionUtils.isEmpty(this.panelData.iapListingItems) && i > 0 && i <= this.panelData.iapListingItems.size())
                {
                    Optional<LookEffectItem.BaseLookItem> baseLookItemOptional = this.pagingUtils.getItem(i);
                    LookEffectItem.BaseLookItem lookItem = baseLookItemOptional.isPresent() ? baseLookItemOptional.get() : null;
                    if (lookItem instanceof LookEffectItem.CollectionItem)
                    {
                        LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) lookItem;
                        if (collectionItem.isExpanded())
                        {
                            Iterator<LookEffectItem.BaseLookItem> iterator = collectionItem.getSubItems().iterator();
                            while (iterator.hasNext())
                            {
                                // Example: keys [original, colA expanded with x and y, look1]: "y"
                                // gives 3, the same row that mapToPagePosition maps to (1,1).
                                position++;
                                LookEffectItem.BaseLookItem subItem = iterator.next();
                                if (Objects.equal(subItem.getId(), guid))
                                    return position;
                            }
                        }
                    }
                }
                position++;
            }
        }
        return -1;
    }

    public void setItemDownloadable(int position, boolean isDownloadable)
    {
        // Throws NullPointerException if no item comes back for the position.
        Preconditions.checkNotNull(this.getLookItem(position)).setDownloadable(isDownloadable);
    }

    String getItemGuid(int position)
    {
        // Returns the localized id, not getId.
        return Preconditions.checkNotNull(this.getLookItem(position)).getLocalizedId();
    }

    void performItemAction(final int position, final FinishCallback finishCallback)
    {
        // In each branch the finishCallback runs exactly once: directly when there is no item, and
        // otherwise from the delete chain's doFinally.
        LookEffectItem.BaseLookItem lookItem = this.getLookItem(position);
        if (lookItem == null)
            finishCallback.doFinally();
        else if (lookItem.lookType == LookType.MAKEUP_COLLECTION)
            this.startDeleteCollection(lookItem, position, finishCallback);
        else
            this.startDeleteFlow(lookItem, position, finishCallback);
    }

    private void startDeleteFlow(final LookEffectItem lookItem, final int position, final FinishCallback finishCallback)
    {
        // The row is removed in doFinally on the main thread, so it goes away whether deleteLook
        // succeeds or fails; only success can hide the red dot.
        this.panelData.addDisposable(PanelDataCenter.deleteLook(lookItem.getId(), lookItem.getSource(), false)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> this.deleteItem(lookItem, position, finishCallback))
                .subscribe((io.reactivex.functions.Consumer<Boolean>) this::onDeleteSucceeded, (io.reactivex.functions.Consumer<Throwable>) LookEffectAdapter::onDeleteError));
    }

    /**
     * The position was captured when the delete started; it is notified only if the key was
     * actually removed from the paging list.
     */
    private void deleteItem(LookEffectItem lookItem, int position, FinishCallback finishCallback) throws Exception
    {
        lookItem.setFavorite(false);
        if (this.pagingUtils.remove(lookItem.getId()))
            this.notifyItemRemoved(position);
        // Event looks from the shop are also dropped from the shop store, so they do not come back
        // on the next load.
        if (lookItem.isShop() && ShopEventHelper.isEventLook(lookItem.getId()))
            ShopEventHelper.removeShopItem(lookItem.getId());
        if (this.panelData.hasCollectionItems())
            this.removeDividerIfNeeded();
        finishCallback.doFinally();
    }

    private void onDeleteSucceeded(Boolean hide) throws Exception
    {
        Log.info(TAG, "deleteItem succeed hide red dot: " + hide);
        // The boolean emitted by deleteLook decides whether the panel's red dot is hidden.
        if (hide)
            this.panelData.setRedDotVisible(false);
    }

    private static void onDeleteError(Throwable error) throws Exception
    {
        Log.error(TAG, "deleteItem error: ", error);
    }

    private void startDeleteCollection(final LookEffectItem lookItem, final int position, final FinishCallback finishCallback)
    {
        // Errors go to the shared main-scheduler error consumer; the row is removed in doFinally
        // either way.
        this.panelData.addDisposable(PanelDataCenter.deleteCollection(lookItem.getId())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> this.deleteCollectionItem(lookItem, position, finishCallback))
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER));
    }

    private void deleteCollectionItem(LookEffectItem lookItem, int position, FinishCallback finishCallback) throws Exception
    {
        if (this.pagingUtils.remove(lookItem.getId()))
            this.notifyItemRemoved(position);
        // Unlike deleteItem, this always checks the divider, because removing a collection can
        // leave it stranded.
        this.removeDividerIfNeeded();
        // Removes the collection guid from preferences.
        PreferenceHelper.removeCollectionGuid(lookItem.getId());
        finishCallback.doFinally();
    }

    private void removeDividerIfNeeded()
    {
        // First strips a trailing DIVIDER child from the collection just above the divider, then
        // drops the top-level divider if it ended up first or last. Example: [original,
        // collection_divider, look1] loses its divider; so does [original, colA,
        // collection_divider].
        int dividerPosition = this.findItemPosition("collection_divider");
        // Requires the divider at row 2 or later, so a missing divider (-1) skips this step.
        if (dividerPosition - 1 > 0)
        {
            LookEffectItem.BaseLookItem lookItem = this.getLookItem(dividerPosition - 1);
            if (lookItem != null && lookItem.lookType == LookType.MAKEUP_COLLECTION)
            {
                LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) lookItem;
                LookEffectItem.BaseLookItem lastChildItem = collectionItem.getSubItems().get(collectionItem.getSubItems().size() - 1);
                if (lastChildItem.lookType == LookType.DIVIDER)
                    collectionItem.getSubItems().remove(lastChildItem);
            }
        }
        // Index 1 means no collection is left above the divider; the last index means nothing
        // follows it.
        if (Objects.equal(this.pagingUtils.getKeys().get(this.pagingUtils.size() - 1), "collection_divider") || this.pagingUtils.getKeys().size() > 1 && Objects.equal(this.pagingUtils.getKeys().get(1), "collection_divider"))
        {
            this.pagingUtils.remove("collection_divider");
            this.notifyItemRemoved(dividerPosition);
        }
    }

    void setItemUnselected(int position)
    {
        // Returns at once as long as isEditable returns false, as it does in this class.
        if (!this.isEditable())
            return;
        LookEffectItem.BaseLookItem lookItem = this.getLookItem(position);
        if (lookItem == null)
            return;
        lookItem.setFavorite(false);
    }

    Single<Boolean> computeNeedsRefresh()
    {
        List<String> existGuids = new ArrayList<>();
        // Rebuilds the expected guid list in the same groups as loadDownloadLooks; in consultation
        // mode collections and shop guids are left out.
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode())
        {
            if (this.showIapCollections && !IAPInfo.getInstance().isPurchased())
            {
                List<String> collectionGuids = this.getDownloadedGuids();
                existGuids.addAll(collectionGuids);
                if (!CollectionUtils.isEmpty(collectionGuids))
                    existGuids.add("collection_divider");
            }
            existGuids.addAll(getShopItemGuids());
        }
        existGuids.addAll(excludeShopItems(PanelDataCenter.getLookGuids(getSupportedLookTypes(),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
                YMKPrimitiveData.SourceType.DOWNLOAD)));
        existGuids.addAll(
                PanelDataCenter
                        .getLookGuidsBySource(
                                ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                                ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)
                        )
        );
        // The minus one discounts the original-look row. Example: one collection with two matching
        // sub items, a divider and three looks give 1+3+1+3 = 8 rows and 7 guids, so no refresh is
        // forced, and the selected look's data is compared instead.
        if (existGuids.size() != this.getItemCount() - 1)
            return Single.just(true);
        // The data comparison reads the database, so it runs on the query scheduler.
        return Single.fromCallable((Callable<Boolean>) this::isSelectedChanged).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    protected List<String> getDownloadedGuids()
    {
        List<String> downloadedGuids = new ArrayList<>();
        // Adds each listing's collection guid and then the sub item ids, mirroring how
        // getItemCount counts sub items as rows.
        for (Iterator<IAPListingHelper.ListingItem> iterator = this.panelData.iapListingItems.iterator(); iterator.hasNext(); )
        {
            IAPListingHelper.ListingItem listingItem = iterator.next();
            downloadedGuids.add(listingItem.getPayload().collectionGUID);
            int position = this.findItemPosition(listingItem.getPayload().collectionGUID);
            // A placeholder, meaning the page is not loaded or the guid is missing, adds only the
            // collection guid.
            if (!(this.getLookItem(position) instanceof LookEffectItem.PlaceholderLookItem))
            {
                LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) this.getLookItem(position);
                if (collectionItem != null)
                {
                    Iterator<LookEffectItem.BaseLookItem> subItemIterator = collectionItem.getSubItems().iterator();
                    while (subItemIterator.hasNext())
                    {
                        LookEffectItem.BaseLookItem lookItem = subItemIterator.next();
                        // blockingGet waits for each check, so the calling thread blocks once per
                        // sub item; a sub item counts when its downloaded state matches hasData.
                        if (MakeupCollectionDownloader.checkPanelDownloadedRx(lookItem.getId()).blockingGet() == lookItem.hasData())
                            downloadedGuids.add(lookItem.getId());
                    }
                }
            }
        }
        return downloadedGuids;
    }

    Single<Boolean> checkDefaultLookChanged()
    {
        // Compares the current DEFAULT and DOWNLOAD guids with the snapshot that loadDefaultLooks
        // stored.
        return PanelDataCenter.queryLookGuidsBySource(this.getDefaultSourceTypes())
                .flatMap((io.reactivex.functions.Function<List<String>, SingleSource<? extends Boolean>>) lookGuids -> this.isDefaultListChanged(lookGuids));
    }

    private SingleSource isDefaultListChanged(List lookItems) throws Exception
    {
        // Example: cached [a,b] and queried [b,a] give false; queried [a,c] gives true, as does
        // queried [a,a], because containsAll fails.
        return Single.just(lookItems.size() != this.panelData.cachedLookGuids.size() || !lookItems.containsAll(this.panelData.cachedLookGuids));
    }

    List<String> getDefaultSourceTypes()
    {
        return Lists.newArrayList(
                YMKPrimitiveData.SourceType.DEFAULT.name(),
                YMKPrimitiveData.SourceType.DOWNLOAD.name());
    }

    private boolean isSelectedChanged()
    {
        // Compares the selected item's data with the stored look data for the same id.
        LookEffectItem.BaseLookItem lookItem = this.getLookItem(this.getSelectedIndex());
        if (lookItem == null)
            return false;
        else
            return !lookItem.getData().getValue().equals(PanelDataCenter.getLookData(lookItem.getId()).getValue());
    }

    Single<List<String>> loadLookItems()
    {
        // Clears the old pages first; the chain then has to run in this order, because
        // loadDownloadLooks reads the shop guids that refreshIapCollections fills in.
        if (this.pagingUtils != null)
            this.pagingUtils.clear();
        return Single.defer((Callable) ((Callable<SingleSource>) this::getShopObservable))
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Collection, SingleSource>) this::refreshIapCollections))
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, SingleSource>) this::loadDefaultLooks))
                .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<? extends List<String>>>) this::loadDownloadLooks);
    }

    private SingleSource getShopObservable() throws Exception
    {
        return this.shopItemsSource;
    }

    private SingleSource refreshIapCollections(Collection shopItems) throws Exception
    {
        // Shop guids are reset on every load and filled in only while the shop is enabled.
        this.panelData.shopItemGuids.clear();
        if (ShopEventHelper.isShopEnabled())
            this.panelData.shopItemGuids.addAll(getShopItemGuids());
        // Waits for the server sync and then passes true on; loadDownloadLooks ignores that value.
        return IAPInplaceHelper.syncFromServer().andThen(Single.just(true));
    }

    private SingleSource loadDefaultLooks(Boolean hasIapGuids) throws Exception
    {
        return PanelDataCenter.queryLookGuidsBySource(this.getDefaultSourceTypes())
                .map(currentDownloadedGuids ->
                {
                    // Replaces the snapshot that checkDefaultLookChanged compares against.
                    this.panelData.cachedLookGuids.clear();
                    this.panelData.cachedLookGuids.addAll(currentDownloadedGuids);
                    return hasIapGuids;
                });
    }

    private SingleSource loadDownloadLooks(Boolean hasData) throws Exception
    {
        // Stays empty once purchased, which also turns off the collection-slot rule in the row
        // mapping.
        this.panelData.iapListingItems.clear();
        if (!IAPInfo.getInstance().isPurchased())
            this.panelData.iapListingItems.addAll(IAPInplaceHelper.getPromotionPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        return PanelDataCenter.queryLookGuids(getSupportedLookTypes(),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
                YMKPrimitiveData.SourceType.DOWNLOAD)
                .observeOn(YmkDatabaseHelper.queryScheduler)
                .map(itemGuids ->
                {
                    // Default looks are included only when shouldShowCollections is true.
                    List defaultLookGuids = shouldShowCollections() ? PanelDataCenter.getLookGuidsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT), ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)) : Collections.emptyList();
                    this.panelData.downloadLookGuids.clear();
                    this.panelData.downloadLookGuids.addAll(excludeShopItems((Collection) itemGuids));
                    this.panelData.defaultLookGuids.clear();
                    this.panelData.defaultLookGuids.addAll(defaultLookGuids);
                    List result = new LinkedList();
                    // Example: 2 listings, shop [s1], downloads [d1], defaults [f1] give [c1, c2,
                    // collection_divider, s1, d1, f1]. With the original look in front, the
                    // collections sit at pages 1 and 2.
                    if (this.showIapCollections)
                    {
                        IAPListingHelper.ListingItem iapListingItem;
                        for (Iterator<IAPListingHelper.ListingItem> iterator = this.panelData.iapListingItems.iterator(); iterator.hasNext(); result.add(iapListingItem.getPayload().collectionGUID))
                            iapListingItem = iterator.next();
                        if (!CollectionUtils.isEmpty(this.panelData.iapListingItems))
                            result.add("collection_divider");
                    }
                    result.addAll(this.panelData.shopItemGuids);
                    result.addAll(this.panelData.downloadLookGuids);
                    result.addAll(this.panelData.defaultLookGuids);
                    return result;
                });
    }

    private static List<String> getSupportedLookTypes()
    {
        // Every PanelDataCenter look type except USERMADE, passed as its key.
        PanelDataCenter.LookType[] lookTypes = PanelDataCenter.LookType.values();
        ImmutableList.Builder<String> lookTypesBuilder = new ImmutableList.Builder<>();
        for (PanelDataCenter.LookType lookType : lookTypes)
        {
            if (lookType != PanelDataCenter.LookType.USERMADE)
                lookTypesBuilder.add(lookType.getKey());
        }
        return lookTypesBuilder.build();
    }

    io.reactivex.Completable refreshLookItems()
    {
        // Runs the load after the purchase check, on the query scheduler, and installs the result
        // on the main thread; the success flag from setLookItems is discarded.
        return PurchaseChecker.INSTANCE.getCompletable()
                .andThen(this.loadLookItems()
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .map(this::setLookItems)
                    .ignoreElement());
    }

    private boolean setLookItems(List<String> itemsGuids)
    {
        try
        {
            LookEffectItem.BaseLookItem lookItem;
            // The selected guid is read from the old layout before pagingUtils is replaced.
            if (this.getSelectedIndex() != -1)
                lookItem = this.getLookItem(this.getSelectedIndex());
            else
                lookItem = null;
            String selectGuid = lookItem != null ? lookItem.getId() : "";
            List<String> data = new LinkedList<>();
            data.add("default_original_looks");
            data.addAll(itemsGuids);
            // The panel data is both the page source and the loader, and this adapter receives the
            // paging callbacks.
            this.pagingUtils = new PagingUtils<>(data, this.panelData);
            this.pagingUtils.setLoader(this.panelData);
            this.pagingUtils.setCallback(this);
            if (!TextUtils.isEmpty(selectGuid))
                this.activateItem(this.findItemPosition(selectGuid));
            return true;
        }
        catch (Throwable error)
        {
            Log.debug(TAG, "setLookItems failed! ", error);
            return false;
        }
    }

    private static boolean shouldShowCollections()
    {
        // True outside consultation mode or while the consultation item is active, and only while
        // the look panel preference is off.
        return (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() || ConsultationModeUnit.getConsultationItem().isActive())
                && !LookPanelPreference.getInstance().isEnabled();
    }

    boolean isExpanded()
    {
        return this.expanded;
    }

    void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
        if (expanded && !CollectionUtils.isEmpty(this.pagingUtils.getKeys()))
        {
            int currentLookIndex = this.getSelectedIndex();
            // The selected index is checked against the page count, not the flattened row count.
            if (currentLookIndex > -1 && currentLookIndex < this.pagingUtils.size())
                this.originalLookGuid = this.pagingUtils.getKeys().get(currentLookIndex);
        }
        // FlexibleAdapter mode 1 is single selection and 0 is idle, so selection works only while
        // collapsed.
        this.setMode(!expanded ? 1 : 0);
        this.notifyDataSetChanged();
    }

    io.reactivex.Observable<List<YMKPrimitiveData.Look>> getLookItemsObservable()
    {
        // Queries every page key, including the original-look key and the divider key.
        return PanelDataCenter.queryLooks(this.pagingUtils.getKeys());
    }

    public static boolean isCustomSource(YMKPrimitiveData.Look ymkLookItem)
    {
        return ymkLookItem.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    boolean isEditable()
    {
        return false;
    }

    boolean isValidPosition(int position)
    {
        // Checks against flattened rows, sub items included.
        return position > -1 && position < this.getItemCount();
    }

    private static Collection<String> getShopItemGuids()
    {
        // Lists every shop guid with no check of whether the shop is enabled.
        Collection<String> itemGuids = new ArrayList<>();
        ShopItem shopItem;
        for (Iterator<ShopItem> iterator = ShopEventHelper.getShopItems().iterator(); iterator.hasNext(); itemGuids.add(shopItem.getGuid()))
            shopItem = iterator.next();
        return itemGuids;
    }

    private static Collection<String> excludeShopItems(Collection<String> itemGuids)
    {
        if (!ShopEventHelper.isShopEnabled())
            return itemGuids;
        Collection<ShopItem> shopItems = ShopEventHelper.getShopItems();
        Collection<String> finalItemGuids = new ArrayList<>();
        finalItemGuids.addAll(itemGuids);
        Iterator<ShopItem> shopItemIterator = shopItems.iterator();
        ShopItem shopItem;
        while (shopItemIterator.hasNext())
        {
            shopItem = shopItemIterator.next();
            Iterator<String> guidIterator = itemGuids.iterator();
            while (guidIterator.hasNext())
            {
                String itemGuid = guidIterator.next();
                // Case-insensitive, and shop items with empty guids are skipped. Each shop item
                // removes one occurrence: [A1, b2] with shop "a1" gives [b2], and [x, x] with shop
                // "x" gives [x].
                if (!TextUtils.isEmpty(shopItem.getGuid()) && shopItem.getGuid().equalsIgnoreCase(itemGuid))
                {
                    finalItemGuids.remove(itemGuid);
                    break;
                }
            }
        }
        return finalItemGuids;
    }

    void setActivationListener(ConsultationLookHowToUnit.ActivationListener activationListener)
    {
        this.activationListener = activationListener;
    }

    void setShowIapCollections(boolean showIapCollections)
    {
        this.showIapCollections = showIapCollections;
    }

    boolean isShowIapCollections()
    {
        return this.showIapCollections;
    }

    interface FinishCallback
    {
        /**
         * Called once the delete flow has finished updating the list.
         */
        void doFinally();
    }

    interface TouchListener
    {
        /**
         * The default listener never consumes a touch, because consumeTouch always returns false.
         */
        TouchListener NO_OP_TOUCH = (view, event, position) -> TouchListener.consumeTouch(view, event, position);

        boolean onTouch(View view, MotionEvent event, int position);

        static boolean consumeTouch(View view, MotionEvent event, int position)
        {
            return false;
        }
    }
}
