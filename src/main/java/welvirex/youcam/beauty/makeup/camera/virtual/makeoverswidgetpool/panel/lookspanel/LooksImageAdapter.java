/*
 * Feeds a RecyclerView of makeup looks through FlexibleAdapter, keeping top-level rows in three
 * lists that getItemCount and getLookItem read in a fixed order (front special looks, then
 * deletable looks, then default looks), with the children of an expanded collection inserted right
 * after their collection row. setMode stores a Mode and calls reloadLooks, which picks one
 * AsyncTask loader and runs it on a shared single-thread executor: the loader fills a LoadData off
 * the main thread, then onPostExecute replaces the lists and calls updateDataSet. MainLoadTask
 * shows a first batch of up to four looks, calls onFirstStageLoaded, then queues ThumbnailLoadTask
 * to append the rest and call onLoadCompleted. fetchSnapshot and applySnapshot rebuild the front,
 * deletable and collection lists from Mode queries. The LookItem subclasses bind each row from the
 * adapter's selection, look-info map and listeners.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel;

import com.pf.common.utility.PermissionChecker;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.NameTemplate;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleSource;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Callback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.EventTemplateDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.EventTemplateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LookInfoResponse.LookInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.BrandCampaignPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.MoreviewDialogHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter.LookType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopEventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LookDownloadUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SoftInputUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SoftInputUtils.CancelType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SoftInputUtils.CheckResult;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInplaceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPListingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPSubscriptionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.MakeupCollectionDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.MoreMakeupActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLookHowToUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import org.json.JSONException;

/**
 * The row lists are CopyOnWriteArrayList, so iterating one on one thread while another thread
 * clears or appends to it does not throw; lookInfos and loadingGuids are plain collections.
 */
public class LooksImageAdapter<T extends LooksImageAdapter.LookItem>
        extends FlexibleAdapter<IFlexible> {
    /**
     * Static, so every adapter instance shares this one worker thread, and tasks submitted to it
     * run one at a time in submission order.
     */
    private static final ExecutorService loadExecutor = Executors.newFixedThreadPool(1);
    /**
     * Static, so it is shared by every adapter; setInitialPosition writes it.
     */
    private static int initialPosition = -1;
    /**
     * bindLook wraps each row's click handler with this before installing it.
     */
    private final LifecycleUtils clickFilter;
    protected Context context;
    private final ItemClickListener itemClickListener;
    private final ItemLongClickListener itemLongClickListener;
    private ItemClickListener quickLaunchClickListener;
    private ConsultationLookHowToUnit.ActivationListener activationListener;
    private final ImageLoader2 imageCache;
    /**
     * -1 means no row is selected; bindLook compares it with each row's position to set the
     * activated state.
     */
    private int selectedPosition;
    private Mode mode;
    private LoadListener loadListener;
    /**
     * Defaults to NO_OP, so onItemTouch always has a listener to call; NO_OP returns false and
     * leaves the touch unconsumed.
     */
    private TouchListener touchListener = LooksImageAdapter.TouchListener.NO_OP;
    /**
     * Rows shown first: the original look at index 0, then, depending on the loader and tab,
     * collection rows, dividers, shop event looks and the live look.
     */
    private final List<LooksImageAdapter.LookItem> frontSpecialLooks = new CopyOnWriteArrayList<>();
    /**
     * Rows shown last, after the deletable looks.
     */
    private final List<LooksImageAdapter.LookItem> defaultLooks = new CopyOnWriteArrayList<>();
    /**
     * Rows shown between the front and default rows: user or downloaded looks from the mode's id
     * list.
     */
    private final List<LooksImageAdapter.LookItem> deletableLooks = new CopyOnWriteArrayList<>();
    /**
     * Filled by metadataCallback; reloadLooks passes these as excluded, and fetchSnapshot puts
     * them at the head of its deletable list.
     */
    private final List<LooksImageAdapter.LookItem> downloadedLooks = new CopyOnWriteArrayList<>();
    /**
     * GUIDs marked as listed; loaders replace it with enabledIds outside consultation mode, and
     * isLookInList and isPositionListed read it.
     */
    private final List<String> lookGuids = new CopyOnWriteArrayList<>();
    /**
     * Collection items that also sit in frontSpecialLooks; getTotalCount matches them by GUID to
     * count their expanded children.
     */
    private final List<LooksImageAdapter.LookItem> collectionLooks = new CopyOnWriteArrayList<>();
    /**
     * Keyed by lower-cased GUID, so hasLookInfo, getLookVersion and getLookUri lowercase their
     * argument before the lookup; filled asynchronously by loadLookInfos.
     */
    private final Map<String, LookInfo> lookInfos = new HashMap<>();
    /**
     * isSelectable returns this for every position.
     */
    private boolean headersEnabled = true;
    private final RecyclerView recyclerView;
    /**
     * GUIDs whose download progress is already observed; bindLook checks it so that rebinding a
     * row does not subscribe twice.
     */
    private final Set<String> loadingGuids = new HashSet<>();
    /**
     * Set once by markLoaded when the thumbnail stage finishes.
     */
    private boolean loaded;
    /**
     * Set by SpecialLoadTask when it shows the installed special look; once true, fetchSnapshot
     * returns the current lists without querying the mode.
     */
    private boolean specialLooksLoaded;
    private boolean quickLaunchMode;

    /**
     * Starts with an empty item list, and rows appear only after setMode starts a load; the
     * look-info fetch begins here, so info may arrive before or after the first rows.
     */
    public LooksImageAdapter(final Context context, RecyclerView rv, final ItemClickListener itemClickListener, final ItemLongClickListener itemLongClickListener, final LifecycleUtils cf) {
        super(new ArrayList<>());

        this.context = context;
        selectedPosition = -1;
        imageCache = ImageLoader2.with(context);
        recyclerView = rv;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        clickFilter = cf;

        loadLookInfos();
    }

    // Maps an adapter position to (group index, child index); the child index is -1 for a group row.
    private Pair<Integer, Integer> mapToGroupPosition(int key) {
        int i = 0;
        int j = 0;
        while (i < this.countLooks()) {
            // Children are looked for only at front indexes 1 through collectionLooks.size(),
            // which matches the loaders that put the collection rows right after the original look
            // at index 0.
            if (!CollectionUtils.isEmpty(collectionLooks) && i > 0 && i <= collectionLooks.size()) {
                LooksImageAdapter.LookItem item = frontSpecialLooks.get(i);
                if (item instanceof LooksImageAdapter.CollectionItem) {
                    LooksImageAdapter.CollectionItem collectionItem = (LooksImageAdapter.CollectionItem) item;
                    // An expanded collection's children take positions j+1 through j+visible, and
                    // a key equal to j gives child -1, the collection row itself. Example:
                    // original at 0 and a collection at group 1 with 3 visible children: key 1
                    // gives (1,-1), key 2 gives (1,0), key 4 gives (1,2), and key 5 passes on to
                    // (2,-1).
                    if (j + collectionItem.getVisibleCount() >= key) {
                        return new Pair<>(i, key - j - 1);
                    }
                    // A collapsed collection adds 0 here, so it takes one position like any other
                    // group.
                    j += collectionItem.getVisibleCount();
                }
            }
            if (j == key) {
                return new Pair<>(i, -1);
            }
            j++;
            i++;
        }
        // Reached when key lies past the last group.
        return new Pair<>(-1, -1);
    }

    @Override
    public IFlexible getItem(int position) {
        return this.getLookItem(position);
    }

    @Override
    public int getItemCount() {
        return this.getTotalCount();
    }

    /**
     * Never returns null: negative, unmapped and past-the-end positions each get a new LookItem
     * that wraps Look.EMPTY.
     */
    public LooksImageAdapter.LookItem getLookItem(int position) {
        if (position < 0) {
            return new LooksImageAdapter.LookItem(YMKPrimitiveData.Look.EMPTY);
        }
        try {
            Pair<Integer, Integer> pairs = mapToGroupPosition(position);
            int groupPosition = pairs.first;
            int childPosition = pairs.second;
            // Groups are numbered front first, then deletable, then default; a group index past
            // the front list is rebased into the later lists.
            if (groupPosition < frontSpecialLooks.size()) {
                // Only collection groups yield a child index of 0 or more, so the cast holds for
                // the pairs mapToGroupPosition returns.
                if (childPosition > -1) {
                    LooksImageAdapter.CollectionItem collectionItem = (LooksImageAdapter.CollectionItem) frontSpecialLooks.get(groupPosition);
                    return collectionItem.getSubItems().get(childPosition);
                } else {
                    return frontSpecialLooks.get(groupPosition);
                }
            } else {
                // Example: with 5 front rows and 3 deletable rows, group 6 rebases to 1 and
                // returns deletableLooks.get(1); group 9 becomes 4, then 1, and returns
                // defaultLooks.get(1).
                position = groupPosition - frontSpecialLooks.size();
                if (position < deletableLooks.size()) {
                    return deletableLooks.get(position);
                } else {
                    position = position - deletableLooks.size();
                    if (position < defaultLooks.size()) {
                        return defaultLooks.get(position);
                    }
                }
            }
        } catch (Throwable e) {
            Log.debug("LooksImageAdapter", "", e);
            return new LooksImageAdapter.LookItem(YMKPrimitiveData.Look.EMPTY);
        }
        return new LooksImageAdapter.LookItem(YMKPrimitiveData.Look.EMPTY);
    }

    /**
     * Top-level rows only, in display order and without collection children; a new list is built
     * on each call.
     */
    public List<LooksImageAdapter.LookItem> getAllLooks() {
        List<LooksImageAdapter.LookItem> all = new ArrayList<>();
        all.addAll(frontSpecialLooks);
        all.addAll(deletableLooks);
        all.addAll(defaultLooks);
        return all;
    }

    public List<LooksImageAdapter.LookItem> getCollectionLooks() {
        // Returns the live list, not a copy.
        return collectionLooks;
    }

    /**
     * The selection is cleared before reloading because positions from the previous mode's rows no
     * longer point at the same looks.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        selectedPosition = -1;
        reloadLooks();
    }

    public void setTouchListener(LooksImageAdapter.TouchListener listener) {
        touchListener = listener;
    }

    public int getTotalCount() {
        // Adds the visible child count of each front row whose GUID matches a collection item.
        // Example: 2 front rows, 1 deletable and 4 default give 7, and one matching collection
        // expanded to 3 children makes 10.
        int len = frontSpecialLooks.size() + deletableLooks.size() + defaultLooks.size();
        for (int i = 0; i < frontSpecialLooks.size(); i++) {
            for (LooksImageAdapter.LookItem item : collectionLooks) {
                if (Objects.equals(item.data.getGuid(), frontSpecialLooks.get(i).data.getGuid())) {
                    // Entries of collectionLooks come from buildCollectionItems or from snapshots
                    // built by it, so the cast holds for them.
                    len += ((CollectionItem) item).getVisibleCount();
                }
            }
        }
        return len;
    }

    public int countLooks() {
        // Top-level rows only; expanded children are not counted, unlike getTotalCount.
        return frontSpecialLooks.size() + deletableLooks.size() + defaultLooks.size();
    }

    private int countDeletable() {
        // The deletable list plus each front row whose look reports deletable; fetchSnapshot
        // compares this with its own count to decide whether to rebuild the collection rows.
        int count = deletableLooks.size();
        for (LooksImageAdapter.LookItem look : frontSpecialLooks) {
            if (look.getLook().isDeletable()) {
                count += 1;
            }
        }
        return count;
    }

    public YMKPrimitiveData.Look getLookData(int position) {
        LooksImageAdapter.LookItem look = getLookItem(position);
        if (look != null) {
            return look.data;
        } else {
            return YMKPrimitiveData.Look.EMPTY;
        }
    }

    public String getLookGuid(int position) {
        LooksImageAdapter.LookItem look = getLookItem(position);
        if (look == null) {
            return null;
        }
        return look.data.getGuid();
    }

    private boolean isLookInList(String guid) {
        // Always false in consultation mode, where the loaders do not refresh lookGuids.
        return !QuickLaunchFlags.isConsultationMode() && containsLookGuid(guid);
    }

    private boolean isQuickLaunchLook(int pos) {
        // Quick-launch marks apply only in consultation mode with quickLaunchMode on, and only to
        // rows that isUserRemovable accepts.
        return QuickLaunchFlags.isConsultationMode() && getQuickLaunchMode() && isUserRemovable(pos);
    }

    private boolean containsLookGuid(String guid) {
        return lookGuids.contains(guid);
    }

    public boolean isPositionListed(int position) {
        return containsLookGuid(getLookData(position).getGuid());
    }

    public void addLookGuid(String guid) {
        // Keeps lookGuids free of duplicates, so the single removal in removeLookGuid clears the
        // GUID entirely.
        if (!lookGuids.contains(guid)) {
            lookGuids.add(guid);
        }
    }

    public void removeLookGuid(String guid) {
        lookGuids.remove(guid);
    }

    private void loadLookInfos() {
        // Skipped in consultation mode, which leaves lookInfos empty there, so hasLookInfo is
        // false and the info buttons stay hidden; failures are ignored and refreshMissingInfos can
        // fetch again later.
        if (QuickLaunchFlags.isConsultationMode()) {
            return;
        }
        AsyncHelper.addCallback(MakeupImageUtils.fetchMakeupItemMap(), new ResultCallback2<Map<String, LookInfo>>() {
            @Override
            public void onSuccess(Map<String, LookInfo> map) {
                if (map != null) {
                    // Merges rather than replaces, so entries from an earlier fetch stay when a
                    // later map lacks them.
                    lookInfos.putAll(map);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    private void refreshMissingInfos() {
        // Starts at most one refetch per call, at the first row that is null or whose lower-cased
        // GUID has no info entry; ThumbnailLoadTask runs this on loadExecutor.
        List<LooksImageAdapter.LookItem> looks = getAllLooks();
        for (int i = 0; i < looks.size(); i++) {
            if (looks.get(i) == null || !lookInfos.containsKey(looks.get(i).getLook().getGuid().toLowerCase())) {
                loadLookInfos();
                break;
            }
        }
    }

    private void bindSelection(LookViewHolder holder, int position) {
        // Only the selected row with info gets an info button; every other row also hides its info
        // panel and hint, so a recycled holder does not keep them from an earlier look.
        if (isSelectedLook(position)) {
            holder.setInfoButtonVisible(true);
        } else {
            holder.setInfoButtonVisible(false);
            holder.setInfoPanelVisible(false);
            holder.setInfoHintVisible(false);
        }
    }

    private void bindHowToState(LookViewHolder holder, int position) {
        // The consultation counterpart of bindSelection: the selected how-to row shows its info
        // button only while the how-to is visible for its GUID, and other rows hide the button,
        // panel and hint.
        if (isHowToLook(position)) {
            holder.setInfoButtonVisible(ConsultationLookHowToUnit.isHowToVisible(getLookData(position).getGuid()));
        } else {
            holder.setInfoButtonVisible(false);
            holder.setInfoPanelVisible(false);
            holder.setInfoHintVisible(false);
        }
    }

    private boolean isSelectedLook(int position) {
        // Needs look info not globally disabled, this position selected and a lookInfos entry for
        // the look.
        return !Globals.getInstance().isLookInfoDisabled()
                && position == getSelectedPosition()
                && hasLookInfo(getLookData(position).getGuid());
    }

    private boolean isHowToLook(int position) {
        // No lookInfos check here, unlike isSelectedLook; a how-to entry for the GUID is enough.
        return position == getSelectedPosition()
                && ConsultationLookHowToUnit.hasHowTo(getLookData(position).getGuid());
    }

    public static void setInitialPosition(int position) {
        initialPosition = position;
    }

    @Override
    public boolean isSelectable(int position) {
        return headersEnabled;
    }

    public void setHeadersEnabled(boolean enabled) {
        headersEnabled = enabled;
    }

    private int indexOfDeletable(String guid) {
        // Exact, case-sensitive GUID match within deletableLooks; -1 when absent.
        for (int i = 0; i < deletableLooks.size(); i++) {
            if (deletableLooks.get(i).data.getGuid().equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isDeletableGuid(String guid) {
        return indexOfDeletable(guid) != -1;
    }

    public void applySnapshot(LookSnapshot snapshot) {
        // Replaces three lists with a snapshot from fetchSnapshot; defaultLooks, lookGuids and
        // downloadedLooks stay as they are, and no notify call is made here.
        frontSpecialLooks.clear();
        frontSpecialLooks.addAll(snapshot.frontLooks);
        deletableLooks.clear();
        deletableLooks.addAll(snapshot.deletableLooks);
        collectionLooks.clear();
        collectionLooks.addAll(snapshot.collectionLooks);
    }

    public Single<LookSnapshot> fetchSnapshot(boolean forceRefresh) {
        // With no mode set, or after SpecialLoadTask showed the special look, returns copies of
        // the current lists; otherwise the map below blocks on collection and readiness queries on
        // whichever thread runs it.
        if (mode == null || specialLooksLoaded) {
            return Single.just(new LookSnapshot(new ArrayList<>(frontSpecialLooks), new ArrayList<>(deletableLooks), new ArrayList<>(collectionLooks)));
        } else {
            return mode.loadLookIds().map(look_ids -> {
                List<LooksImageAdapter.LookItem> loadDeletableLooks = new ArrayList<>();
                // Inserting each look at index 0 reverses the id order in loadDeletableLooks.
                for (String id : look_ids) {
                    boolean skip = false;
                    YMKPrimitiveData.Look metadata = PanelDataCenter.getLook(id);
                    for (int i = 0; i < downloadedLooks.size(); i++) {
                        if (downloadedLooks.get(i).data.getGuid().equals(metadata.getGuid())) {
                            skip = true;
                            break;
                        }
                    }
                    // Skips looks already in downloadedLooks, and in NATURAL skips shop event
                    // GUIDs, which the main loader already shows as front rows there.
                    if (skip || (getEditableGuids().contains(id) && mode == Mode.NATURAL)) {
                        continue;
                    }
                    loadDeletableLooks.add(0, new LooksImageAdapter.LookItem(metadata));
                }
                List<LooksImageAdapter.LookItem> newCollectionLooks = new ArrayList<>(collectionLooks);

                // Prepends the downloaded looks from the last one backwards, so they end up at the
                // head in their own order. Example: downloaded [A,B,C] in front of [X] gives
                // [C,X], then [B,C,X], then [A,B,C,X].
                for (int i = 0; i < downloadedLooks.size(); i++) {
                    loadDeletableLooks.add(0, downloadedLooks.get(downloadedLooks.size() - i - 1));
                }

                if (getLookType() == LookType.PREMIUM) {
                    List<String> ids = PreferenceHelper.getCollectionOrder();
                    List<IAPListingHelper.ListingItem> listingItems = (List<IAPListingHelper.ListingItem>) mode.loadCollections().blockingGet();
                    // Sorts listings by their index in the saved collection order; a GUID missing
                    // from that order gets index -1 and sorts first.
                    Collections.sort(listingItems, (o1, o2) -> {
                        if (ids.indexOf(o1.getPayload().collectionGUID) < ids.indexOf(o2.getPayload().collectionGUID)) {
                            return -1;
                        } else if (ids.indexOf(o1.getPayload().collectionGUID) > ids.indexOf(o2.getPayload().collectionGUID)) {
                            return 1;
                        } else {
                            return 0;
                        }
                    });
                    // Counts the deletable looks plus each collection that reports ready; the
                    // collection rows are rebuilt only when this differs from countDeletable or
                    // forceRefresh is set, otherwise the current collection items are kept.
                    int downloadedCount = loadDeletableLooks.size();
                    for (IAPListingHelper.ListingItem item : listingItems) {
                        if ((boolean) MakeupCollectionDownloader.observeCollectionReady(item.getPayload().collectionGUID).blockingGet()) {
                            downloadedCount++;
                        }
                    }

                    if (downloadedCount != countDeletable() || forceRefresh) {
                        newCollectionLooks.clear();
                        newCollectionLooks.addAll(buildCollectionItems(listingItems));
                    }
                }

                // Rebuilds the front list from the current one: at the original look in PREMIUM
                // the fresh collection rows are spliced in, followed by a divider when both
                // collections and deletable looks exist.
                List<LooksImageAdapter.LookItem> newFrontSpecialLooks = new ArrayList<>(frontSpecialLooks);
                List<LooksImageAdapter.LookItem> newFrontLooks = new ArrayList<>();
                boolean addCollection = false;
                for (LooksImageAdapter.LookItem item : newFrontSpecialLooks) {
                    // addCollection turns true only at the original look in PREMIUM, so after that
                    // point the old collection rows are dropped, while in other tabs they are kept
                    // unless hidden.
                    if (addCollection && item.isCollection()) {
                        continue;
                    }

                    if (Objects.equals(item.getGuid(), "default_original_looks") && getLookType() == LookType.PREMIUM) {
                        addCollection = true;
                        newFrontLooks.add(item);
                        newFrontLooks.addAll(newCollectionLooks);
                        if (!CollectionUtils.isEmpty(newCollectionLooks) && !loadDeletableLooks.isEmpty()) {
                            newFrontLooks.add(new LooksImageAdapter.DividerItem(YMKPrimitiveData.Look.EMPTY));
                        }
                    } else if (!ShopEventHelper.isHiddenInPanel(item.data.getGuid()) && !isPremiumDivider(item)) {
                        newFrontLooks.add(item);
                    }
                }


                return new LookSnapshot(newFrontLooks, loadDeletableLooks, newCollectionLooks);
            });
        }
    }

    private boolean isPremiumDivider(LooksImageAdapter.LookItem item) {
        // True for any divider while the tab is PREMIUM; fetchSnapshot drops these while it
        // rebuilds the front list.
        return item instanceof DividerItem && getLookType() == LookType.PREMIUM;
    }

    public boolean isEnabledAt(int pos) {
        return getLookData(pos).isEnabled();
    }

    public void setLookEnabled(int position, boolean enabled) {
        // Only DOWNLOAD looks can be toggled; other source types are ignored. Both the in-memory
        // flag and PanelDataCenter are updated.
        YMKPrimitiveData.Look metadata = getLookData(position);
        if (metadata.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
            metadata.setEnabled(enabled);
            PanelDataCenter.setLookEnabled(metadata, enabled);
        }
    }

    public void setCollectionEnabled(int position, boolean enabled) {
        // Acts only on collection rows whose flag actually changes; the update is added to the
        // activity's disposables, so context must be a BaseFragmentActivity or the cast throws
        // ClassCastException.
        YMKPrimitiveData.Look meta = getLookData(position);
        if (meta.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_COLLECTION && meta.isEnabled() != enabled) {
            meta.setEnabled(enabled);
            ((BaseFragmentActivity) context).addDisposable(IAPListingHelper.updateCollection(meta.getGuid()).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER));
        }
    }

    public void setQuickLaunchMode(boolean enabled) {
        // Rebinds every row so the quick-launch marks follow the new flag.
        quickLaunchMode = enabled;
        notifyDataSetChanged();
    }

    public boolean getQuickLaunchMode() {
        return quickLaunchMode;
    }

    public boolean isDefaultLook(int position) {
        return getLookData(position).getSourceType() == YMKPrimitiveData.SourceType.DEFAULT;
    }

    public boolean isCustomLook(int postion) {
        return getLookData(postion).getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    public boolean isUserRemovable(int position) {
        // In-place looks follow their deletable flag, collection rows are never removable, and any
        // other row is removable unless it is a default look.
        YMKPrimitiveData.Look meta = getLookData(position);
        if (meta.isInplaceLook()) {
            return meta.isDeletable();
        }
        if (meta.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_COLLECTION) {
            return false;
        }
        return !isDefaultLook(position);
    }

    public boolean hasDeletableLooks() {
        return deletableLooks.size() > 0;
    }

    public boolean isFavorite(int position) {
        return getLookData(position).isFavorite();
    }

    /** A look the user just made a favourite. */
    public void addFavorite(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfo info) {
        setFavorite(info.getLookId(), true);
    }

    public void removeFavorite(String guid) {
        setFavorite(guid, false);
    }

    private void setFavorite(String guid, boolean favorite) {
        // Matches GUIDs ignoring case and updates every top-level row with that GUID; collection
        // children are not searched and no notify call is made.
        for (LooksImageAdapter.LookItem item : getAllLooks()) {
            if (item != null && item.getLook().getGuid().equalsIgnoreCase(guid)) {
                item.getLook().setFavorite(favorite);
            }
        }
    }

    /** Hides the list while the tab has no look to show. */
    public void checkEmpty() {
        // Does nothing until a mode is set; the result is applied on the main thread, and
        // INVISIBLE keeps the list's layout space while hidden.
        if (mode != null) {
            mode.checkEmpty()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(empty -> recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE), MainScheduler.ERROR_CONSUMER);
        }
    }

    public void setSelectedPosition(final int position) {
        // Unlike activatePosition, this neither rebinds rows nor tells the activation listener, so
        // highlights change only on the next bind.
        if (this.selectedPosition != position) {
            this.selectedPosition = position;
        }
    }

    public void activatePosition(final int position) {
        // Rebinds all rows only when the selection changes, but reports the activated look to the
        // listener on every call, including a repeated position.
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
        if (activationListener != null) {
            activationListener.onItemActivated(getSelectedLook().getGuid());
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public YMKPrimitiveData.Look getSelectedLook() {
        return getLookData(selectedPosition);
    }

    public long getLookVersion(String guid) {
        // -1 when no info is known; the GUID is lower-cased to match the map's keys.
        LookInfo lookInfo = lookInfos.get(guid.toLowerCase());
        return lookInfo != null ? lookInfo.version : -1;
    }

    public Uri getLookUri(String guid) {
        LookInfo lookInfo = lookInfos.get(guid.toLowerCase());
        // Returns Uri.EMPTY rather than null when there is no info or its URL is blank.
        return lookInfo == null || TextUtils.isEmpty(lookInfo.url) ? Uri.EMPTY : Uri.parse(lookInfo.url);
    }

    public boolean hasLookInfo(String guid) {
        return this.lookInfos.containsKey(guid.toLowerCase());
    }

    @Deprecated
    @Override
    public long getItemId(int position) {
        // Every row reports the same id of -1.
        return -1;
    }

    public boolean isFirstPosition(int position) {
        // Position 0 holds the original look in every loader.
        return position == 0;
    }

    public int indexOfLook(String guid) {
        // Scans adapter positions including expanded children, so the result fits
        // findViewHolderForAdapterPosition; exact GUID match, -1 if none.
        for (int i = 0; i < this.getTotalCount(); i++) {
            if (getLookGuid(i).equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void reloadLooks() {
        // Picks one loader: LocalLoadTask while a brand campaign is active, SpecialLoadTask when a
        // color-picker special look exists, otherwise MainLoadTask. downloadedLooks goes in as
        // excluded so that the main loader's first batch skips them.
        LooksImageAdapter.LoadData data = new LooksImageAdapter.LoadData();
        data.mode = mode;
        data.excluded.addAll(downloadedLooks);
        if (BrandCampaignPreference.getInstance().isActive()) {
            new LocalLoadTask(this, imageCache).executeOnExecutor(loadExecutor, data);
        } else if (SkuDownloader.ColorPickerSkuDownloader.hasSpecialLook()) {
            new SpecialLoadTask(this, imageCache).executeOnExecutor(loadExecutor, data);
        } else {
            new MainLoadTask(this, imageCache).executeOnExecutor(loadExecutor, data);
        }
    }

    public LookType getLookType() {
        return mode != null ? mode.getLookType() : LookType.NONE;
    }

    private void markLoaded() {
        // Idempotent; only the first call changes loaded.
        if (loaded) {
            return;
        }
        loaded = true;
    }

    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    public void setActivationListener(ConsultationLookHowToUnit.ActivationListener listener) {
        activationListener = listener;
    }

    public void setQuickLaunchClickListener(ItemClickListener listener) {
        quickLaunchClickListener = listener;
    }

    private static Collection<LooksImageAdapter.LookItem> buildDownloadLooks(LoadData data) {
        // Builds a row for each shop item GUID that has event metadata; a row is flagged
        // downloaded when its GUID is among the DOWNLOAD looks that support EDIT or ALL.
        Collection<String> downloadedGuids = PanelDataCenter.getLookGuidsBySource(Collections.singletonList(YMKPrimitiveData.SourceType.DOWNLOAD),
                ImmutableList.of(PanelDataCenter.SupportMode.EDIT, PanelDataCenter.SupportMode.ALL));
        Collection<LooksImageAdapter.LookItem> looks = new ArrayList<>();
        for (String guid : getEditableGuids()) {
            MakeupItemMetadata metadata = ShopEventHelper.getEventMetadata(guid, MakeupItemMetadata.EMPTY);
            // The EMPTY sentinel passed as the default comes back by identity when no event
            // metadata exists.
            if (metadata == MakeupItemMetadata.EMPTY) {
                continue;
            }
            YMKPrimitiveData.Look look = TemplateUtils.toLook(metadata);
            if (downloadedGuids.contains(guid)) {
                look.setDownloaded(true);
            }
            looks.add(new LooksImageAdapter.LookItem(look));
        }
        return looks;
    }

    private static Collection<String> getEditableGuids() {
        // Rebuilt from the shop items on every call; fetchSnapshot calls it once per id inside its
        // loop.
        Collection<String> guids = new ArrayList<>();
        for (ShopItem item : ShopEventHelper.getShopItems()) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    private static Collection<LooksImageAdapter.CollectionItem> buildCollectionItems(List<IAPListingHelper.ListingItem> listingItems) {
        // Turns each listing that has sub items into a CollectionItem holding one PremiumLookItem
        // per sub item, plus a divider after every listing but the last; listings with no sub
        // items are dropped. Blocks on several queries, so callers run it off the main thread.
        Collection<LooksImageAdapter.CollectionItem> items = new ArrayList<>();
        for (IAPListingHelper.ListingItem listingItem : listingItems) {
            IAPWebStoreHelper.Payload payload = listingItem.getPayload();
            // Purchased users take looks from the installed look store or listing metadata; the
            // path below the continue serves unpurchased users from in-place or subscription
            // metadata.
            if (IAPInfo.getInstance().isPurchased()) {
                if (!CollectionUtils.isEmpty(payload.subItems)) {
                    YMKPrimitiveData.Look firstLook = PanelDataCenter.queryLook(payload.subItems.get(0).guid).blockingGet();
                    YMKPrimitiveData.Look collectionLook;
                    // When the first sub look is installed, the collection row reuses its images,
                    // attributes and name under the collection GUID, and its downloaded flag
                    // follows collection readiness.
                    if (PanelDataCenter.isLookInstalled(firstLook.getGuid())) {
                        boolean downloaded = MakeupCollectionDownloader.observeCollectionReady(payload.collectionGUID).blockingGet();
                        collectionLook = new YMKPrimitiveData.Look(payload.collectionGUID, firstLook.getThumbnail(), firstLook.getPreview(),
                                firstLook.getDetail(), firstLook.getAttributes(), new NameTemplate(firstLook.getNameSource()),
                                YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, !listingItem.isPurchased());
                        collectionLook.setDownloaded(downloaded);
                    } else {
                        MakeupItemMetadata metadata = IAPListingHelper.loadMetadata(payload.subItems.get(0).guid);
                        collectionLook = TemplateUtils.toCollectionLook(payload, metadata, !listingItem.isPurchased());
                    }
                    LooksImageAdapter.CollectionItem collectionItem = new LooksImageAdapter.CollectionItem(collectionLook, payload);
                    for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
                        YMKPrimitiveData.Look subLook = PanelDataCenter.queryLook(info.guid).blockingGet();
                        // Installed sub looks are marked downloaded; the others are built from
                        // listing metadata.
                        if (PanelDataCenter.isLookInstalled(subLook.getGuid())) {
                            subLook.setDownloaded(true);
                        } else {
                            subLook = TemplateUtils.toSkuLook(IAPListingHelper.loadMetadata(info.guid), false);
                        }
                        collectionItem.addSubItem(new LooksImageAdapter.PremiumLookItem(subLook, payload.collectionGUID));
                    }
                    // indexOf finds the first equal listing, so for listings [A,B,C] dividers go
                    // after A and B only.
                    if (listingItems.indexOf(listingItem) != listingItems.size() - 1) {
                        collectionItem.addSubItem(new LooksImageAdapter.DividerItem(YMKPrimitiveData.Look.EMPTY));
                    }
                    items.add(collectionItem);
                }
                continue;
            }
            if (!CollectionUtils.isEmpty(payload.subItems)) {
                String guid = payload.subItems.get(0).guid;
                // A blank first sub GUID ends the whole build, returning the items gathered so far
                // rather than skipping just this listing.
                if (TextUtils.isEmpty(guid)) {
                    Log.error("LooksImageAdapter", "It's not expected. collectionGUID:" + payload.collectionGUID);
                    return items;
                }
                MakeupItemMetadata metadata = IAPInplaceHelper.getMetadata(guid);
                // Falls back to subscription metadata when the in-place helper returns the EMPTY
                // sentinel.
                if (metadata == MakeupItemMetadata.EMPTY) {
                    metadata = IAPSubscriptionHelper.getMetadata(payload.subItems.get(0).guid);
                }
                YMKPrimitiveData.Look collectionLook = TemplateUtils.toCollectionLook(payload, metadata, !listingItem.isPurchased());
                // The collection row is always marked downloaded on this path; each sub look's
                // flag comes from checkPanelDownloadedRx instead.
                collectionLook.setDownloaded(true);
                LooksImageAdapter.CollectionItem collectionItem = new LooksImageAdapter.CollectionItem(collectionLook, payload);
                for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
                    MakeupItemMetadata subMetadata = IAPInplaceHelper.getMetadata(info.guid);
                    if (subMetadata == MakeupItemMetadata.EMPTY) {
                        subMetadata = IAPSubscriptionHelper.getMetadata(info.guid);
                    }
                    // Sub items with no metadata from either helper are left out of the
                    // collection.
                    if (subMetadata != MakeupItemMetadata.EMPTY) {
                        boolean downloaded = MakeupCollectionDownloader.checkPanelDownloadedRx(info.guid).blockingGet();
                        YMKPrimitiveData.Look subLook = TemplateUtils.toSkuLook(subMetadata, false);
                        subLook.setDownloaded(downloaded);
                        collectionItem.addSubItem(new LooksImageAdapter.PremiumLookItem(subLook, payload.collectionGUID));
                    }
                }
                if (listingItems.indexOf(listingItem) != listingItems.size() - 1) {
                    collectionItem.addSubItem(new LooksImageAdapter.DividerItem(YMKPrimitiveData.Look.EMPTY));
                }
                items.add(collectionItem);
            }
        }
        return items;
    }

    private static boolean isCollectionGuid(String guid) {
        // Linear scan of every listing item on each call; bindLook of a collapsed collection calls
        // this for unpurchased users.
        for (IAPListingHelper.ListingItem item : IAPListingHelper.getAllItems()) {
            if (Objects.equals(item.getPayload().collectionGUID, guid)) {
                return true;
            }
        }
        return false;
    }

    public void updateDownloadProgress(String guid, RecyclerView view, double progress) {
        // Converts a 0..1 fraction to a percent, truncating: 0.456 becomes 45. Nothing happens
        // when the GUID is not found or its row has no bound holder.
        LookViewHolder holder = findLookViewHolder(view, indexOfLook(guid));
        if (holder != null) {
            holder.setDownloadProgress((int) (progress * 100.0));
        }
    }

    public static LookViewHolder findLookViewHolder(RecyclerView view, int position) {
        // Returns null for negative positions, positions with no bound holder and holders of
        // another type.
        if (position < 0) {
            return null;
        }
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(position);
        if (holder instanceof LookViewHolder) {
            return (LookViewHolder) holder;
        }
        return null;
    }

    public void addLoadingGuid(String guid) {
        loadingGuids.add(guid);
    }

    public void removeLoadingGuid(String guid) {
        loadingGuids.remove(guid);
    }

    /** The look was downloaded or its files deleted: its row loads the look again when rebound. */
    public void refreshItem(String guid) {
        removeLoadingGuid(guid);
    }

    private void trackDownload(DownloadHandle handle, MakeupItemMetadata metadata) {
        // Observes progress on the main thread; completion refreshes the look's row and an error
        // deletes its download through the updater. The GUID goes into loadingGuids so bindLook
        // does not subscribe again, and refreshItem clears it.
        LookDownloadUtility.LooksAdapterRef updater = new LookDownloadUtility.LooksAdapterRef(recyclerView);
        ((BaseFragmentActivity) context).addDisposable(
                handle.observeProgress(progress -> updater.updateDownloadProgress(metadata, progress.getProgress()), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(result -> updater.refreshLookItem(metadata),
                                e -> updater.deleteLookDownload(metadata)));
        addLoadingGuid(metadata.getGuid());
    }

    /**
     * Each tab's data source: which look ids it lists, its default looks, its LookType, whether
     * the tab shows a red dot, how it decides it is empty and which collection listings it offers.
     */
    public enum Mode {
        /**
         * While a brand campaign is active, lists the campaign's look GUIDs; otherwise the
         * downloaded NATURAL and BC_DOWNLOAD looks.
         */
        NATURAL("natural") {

            @Override
            public Single<List<String>> loadLookIds() {
                // The campaign flag is read when the Single is subscribed, not when loadLookIds is
                // called.
                return Single.fromCallable((Callable<Boolean>) () -> isNaturalEnabled()).flatMap((io.reactivex.functions.Function<Boolean, SingleSource<? extends List<String>>>) this::resolveLookIds);

            }

            private SingleSource resolveLookIds(Boolean
                                             enabled) throws Exception {
                if (enabled) {
                    // An empty campaign list maps to Collections.emptyList().
                    return Single.just(!BrandCampaignPreference.getInstance().getLookGuids().isEmpty() ? BrandCampaignPreference.getInstance().getLookGuids() : Collections.emptyList());
                } else {
                    return PanelDataCenter.queryLookGuids(ImmutableList.of(getLookType().getKey(), PanelDataCenter.LookType.BC_DOWNLOAD.getKey()),
                            supportModes,
                            YMKPrimitiveData.SourceType.DOWNLOAD);
                }
            }

            private static Boolean isNaturalEnabled() throws Exception {
                return BrandCampaignPreference.getInstance().isActive();
            }

            @Override
            protected Single<List<String>> loadDefaultLookIds() {
                return PanelDataCenter.queryLookGuids(ImmutableList.of(getLookType().getKey()),
                        supportModes,
                        YMKPrimitiveData.SourceType.DEFAULT);
            }

            @Override
            protected LookType getLookType() {
                return LookType.NATURAL;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                return loadDefaultLookIds().zipWith(
                        loadLookIds(),
                        (list1, list2) -> list1.isEmpty() && list2.isEmpty()
                );
            }

            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadCollections() {
                // Purchased users get no collections in this tab; others get the subscription
                // helper's selected items, read as soon as loadCollections is called because
                // Single.just evaluates its argument eagerly.
                if (IAPInfo.getInstance().isPurchased()) {
                    return Single.fromCallable((Callable<Collection<IAPListingHelper.ListingItem>>) () -> Collections.emptyList());
                } else {
                    return Single.just(IAPSubscriptionHelper.selectedItems());
                }
            }

            @Override
            public boolean showRedDot() {
                // The dot shows until the seen flag is set, or while the badge helper reports a
                // new item under this tab's key.
                return !PreferenceHelper.getBoolean("HAS_SET_SEEN_MAKEUP_LOOK_RED_ICON", false) ||
                        MoreviewDialogHelper.hasNewItem(MoreMakeupActivity.BADGE_KEY, 1420059L);
            }
        },
        /**
         * Like NATURAL without the campaign branch: downloaded and default COSTUME looks.
         */
        COSTUME("costume") {
            @Override
            public Single<List<String>> loadLookIds() {
                return PanelDataCenter.queryLookGuids(ImmutableList.of(getLookType().getKey()),
                        supportModes,
                        YMKPrimitiveData.SourceType.DOWNLOAD);
            }

            @Override
            protected Single<List<String>> loadDefaultLookIds() {
                return PanelDataCenter.queryLookGuids(ImmutableList.of(getLookType().getKey()),
                        supportModes,
                        YMKPrimitiveData.SourceType.DEFAULT);
            }

            @Override
            protected LookType getLookType() {
                return LookType.COSTUME;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                return loadDefaultLookIds().zipWith(
                        loadLookIds(),
                        (list1, list2) -> list1.isEmpty() && list2.isEmpty()
                );
            }

            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadCollections() {
                if (IAPInfo.getInstance().isPurchased()) {
                    return Single.fromCallable((Callable<Collection<IAPListingHelper.ListingItem>>) () -> Collections.emptyList());
                } else {
                    return Single.just(IAPSubscriptionHelper.selectedItems());
                }
            }

            @Override
            public boolean showRedDot() {
                return !PreferenceHelper.getBoolean("HAS_SET_SEEN_MAKEUP_LOOK_RED_ICON", false) ||
                        MoreviewDialogHelper.hasNewItem(MoreMakeupActivity.BADGE_KEY, 1420060L);
            }
        },
        /**
         * Lists supported collection GUIDs only for purchased users, has no default looks and
         * never shows a red dot.
         */
        PREMIUM("premium") {
            @Override
            public Single<List<String>> loadLookIds() {
                if (IAPInfo.getInstance().isPurchased()) {
                    // Copies the result into an ArrayList, so a caller such as fillLooks can
                    // remove ids from it.
                    return IAPListingHelper.getSupportedCollections(
                            Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.EDIT)
                    ).flatMap((io.reactivex.functions.Function<Collection<String>, SingleSource<? extends List<String>>>)
                            collection -> Single.just(new ArrayList<>(collection)));
                }
                return Single.fromCallable((Callable<List<String>>) () -> Collections.emptyList());
            }

            @Override
            protected Single<List<String>> loadDefaultLookIds() {
                return Single.fromCallable((Callable<List<String>>) () -> Collections.emptyList());
            }

            @Override
            protected LookType getLookType() {
                return LookType.PREMIUM;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                // Judged by the look ids alone; collection listings are not counted.
                return loadLookIds().flatMap((io.reactivex.functions.Function<List<String>, SingleSource<? extends Boolean>>) list -> Single.just(list.isEmpty()));
            }

            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadCollections() {
                // Purchased users get the store listings; others get the subscription helper's
                // selected items.
                if (IAPInfo.getInstance().isPurchased()) {
                    return IAPListingHelper.loadListingItems();
                } else {
                    return Single.just(IAPSubscriptionHelper.selectedItems());
                }
            }

            @Override
            public boolean showRedDot() {
                return false;
            }
        },
        /**
         * User-made looks, with no default looks and no collections.
         */
        USER("my_look") {
            @Override
            public Single<List<String>> loadLookIds() {
                return PanelDataCenter.getUserLookGuids();
            }

            @Override
            protected Single<List<String>> loadDefaultLookIds() {
                return Single.fromCallable((Callable<List<String>>) () -> Collections.emptyList());
            }

            @Override
            protected LookType getLookType() {
                return LookType.USERMADE;
            }

            @Override
            public Single<Boolean> checkEmpty() {
                return loadLookIds().flatMap((io.reactivex.functions.Function<List<String>, SingleSource<? extends Boolean>>) list -> Single.just(list.isEmpty()));
            }

            @Override
            public Single<Collection<IAPListingHelper.ListingItem>> loadCollections() {
                return Single.fromCallable((Callable<Collection<IAPListingHelper.ListingItem>>) Collections::emptyList);
            }

            @Override
            public boolean showRedDot() {
                return !PreferenceHelper.hasSeenMyLooks();
            }
        };

        /**
         * Shared ALL and EDIT support-mode filter for the id queries.
         */
        private static List<String> supportModes = ImmutableList.of(
                PanelDataCenter.SupportMode.ALL.name(),
                PanelDataCenter.SupportMode.EDIT.name()
        );
        /**
         * Tab key given to each constant and exposed by getEventName.
         */
        private final String eventName;

        Mode(String event) {
            eventName = event;
        }

        public String getEventName() {
            return eventName;
        }

        public abstract Single<List<String>> loadLookIds();

        protected abstract Single<List<String>> loadDefaultLookIds();

        protected abstract LookType getLookType();

        public abstract boolean showRedDot();

        public abstract Single<Boolean> checkEmpty();

        public abstract Single<Collection<IAPListingHelper.ListingItem>> loadCollections();
    }

    /**
     * Holds the adapter and image loader through weak references, so a pending task does not keep
     * them reachable; the subclasses check the refs for null before applying results.
     */
    private abstract static class LooksLoadTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {
        final WeakReference<LooksImageAdapter> adapterRef;
        final WeakReference<ImageLoader2> imageLoaderRef;


        private LooksLoadTask(LooksImageAdapter adapter, ImageLoader2 imageLoader) {
            adapterRef = new WeakReference<>(adapter);
            imageLoaderRef = new WeakReference<>(imageLoader);
        }
    }

    /**
     * One load's state: MainLoadTask fills it off the main thread, applies it, then passes the
     * same instance to ThumbnailLoadTask, which reads frontIds and defaultIds and adds savedLooks
     * and extraDefaults.
     */
    private static class LoadData {
        Mode mode;
        LooksImageAdapter.LookItem originalLook;
        LooksImageAdapter.LookItem liveLook;
        /**
         * Shop event looks from buildDownloadLooks, shown as front rows in NATURAL.
         */
        List<LooksImageAdapter.LookItem> downloaded = new ArrayList<>();
        /**
         * The adapter's downloadedLooks at reload time; fillLooks skips these.
         */
        List<LooksImageAdapter.LookItem> excluded = new ArrayList<>();
        /**
         * First-stage rows from fillLooks, applied as deletableLooks.
         */
        List<LooksImageAdapter.LookItem> userLooks = new ArrayList<>();
        /**
         * Second-stage rows for frontIds, appended to deletableLooks.
         */
        List<LooksImageAdapter.LookItem> savedLooks = new ArrayList<>();
        /**
         * Ids that fillLooks did not take; ThumbnailLoadTask builds rows for them.
         */
        List<String> frontIds = new ArrayList<>();
        /**
         * First-stage default rows, at most enough to fill maxThumbnails together with userLooks.
         */
        List<LooksImageAdapter.LookItem> defaultLooks = new ArrayList<>();
        List<LooksImageAdapter.LookItem> extraDefaults = new ArrayList<>();
        /**
         * Default ids left for the second stage.
         */
        List<String> defaultIds = new ArrayList<>();
        /**
         * User-made look GUIDs that replace lookGuids on apply outside consultation mode.
         */
        List<String> enabledIds = new ArrayList<>();
        List<LooksImageAdapter.LookItem> collectionLooks = new ArrayList<>();
    }

    private final Callback<List<MakeupItemMetadata>, Object, Object> metadataCallback = new Callback<List<MakeupItemMetadata>, Object, Object>() {
        // For each downloaded metadata not yet in deletableLooks, records a row in downloadedLooks
        // and puts a row at the head of deletableLooks, then rebinds; cancel and error are
        // ignored.
        @Override
        public void onComplete(List<MakeupItemMetadata> metadatas) {
            if (metadatas == null) {
                return;
            }

            for (MakeupItemMetadata metadata : metadatas) {
                if (metadata.isDownloaded() && !isDeletableGuid(metadata.getGuid())) {
                    YMKPrimitiveData.Look skuMetadata = TemplateUtils.toLook(metadata);
                    if (metadata.isDownloaded()) {
                        downloadedLooks.add(new LooksImageAdapter.LookItem(skuMetadata));
                        // The index is taken within deletableLooks itself.
                        int look_index = indexOfDeletable(metadata.getGuid());
                        // A new row is inserted at the top; an existing row is moved to the top
                        // instead of being duplicated.
                        if (look_index == -1) {
                            deletableLooks.add(0, new LooksImageAdapter.LookItem(skuMetadata));
                        } else {
                            LooksImageAdapter.LookItem look = deletableLooks.get(look_index);
                            deletableLooks.remove(look_index);
                            deletableLooks.add(0, look);
                        }
                    }
                }
            }

            // The post makes notifyDataSetChanged run on the main thread whichever thread
            // completes the callback.
            new Handler(Looper.getMainLooper()).post(this::refreshLooksView);
        }

        private void refreshLooksView() {
            LooksImageAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onCancel(Object result) {

        }

        @Override
        public void onError(Object result) {

        }

    };

    /**
     * Brand-campaign loader: shows the original look followed by every campaign look, with no
     * defaults, collections or thumbnail stage, and calls both load callbacks at once.
     */
    private static final class LocalLoadTask
            extends MainLoadTask {

        private LocalLoadTask(LooksImageAdapter adapter, ImageLoader2 imageLoader) {
            super(adapter, imageLoader);
        }

        @Override
        protected LoadData buildLoadData(LoadData... params) {
            final LoadData data = params[0];

            data.originalLook = new LooksImageAdapter.LookItem(PanelDataCenter.getLook(
                    "default_original_looks"));

            // User-made look GUIDs, which replace lookGuids when applied.
            data.enabledIds.addAll(getDefaultLookIds());

            fillLooks(data);

            return data;
        }

        @Override
        protected void applyLoadData(LoadData data) {
            // Needs no image loader when applying, so only the adapter ref is checked.
            LooksImageAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.frontSpecialLooks.clear();
                adapter.frontSpecialLooks.add(data.originalLook);
                if (!QuickLaunchFlags.isConsultationMode()) {
                    adapter.lookGuids.clear();
                    adapter.lookGuids.addAll(data.enabledIds);
                }
                // Clears the previous rows first, like the main and special loaders.
                adapter.deletableLooks.clear();
                adapter.defaultLooks.clear();
                adapter.collectionLooks.clear();
                adapter.deletableLooks.addAll(data.userLooks);
                // updateDataSet gets top-level rows only; getItem still resolves each row through
                // getLookItem.
                adapter.updateDataSet(adapter.getAllLooks());

                if (adapter.loadListener != null) {
                    adapter.loadListener.onFirstStageLoaded();
                    adapter.loadListener.onLoadCompleted();
                }
            }
        }

        @Override
        void fillLooks(LooksImageAdapter.LoadData data) {
            data.userLooks.clear();
            final List<String> ids = data.mode.loadLookIds().blockingGet();
            for (int i = 0; i < ids.size(); i++) {
                YMKPrimitiveData.Look thumbnail = PanelDataCenter.getLook(ids.get(i));
                cacheThumbnail(thumbnail.getThumbnail());
                data.userLooks.add(0, new LooksImageAdapter.LookItem(thumbnail));
            }
        }

        @Override
        boolean containsLook(YMKPrimitiveData.Look metadata, List<LooksImageAdapter.LookItem> looks) {
            return false;
        }
    }

    /**
     * Two-stage loader: this task builds the first batch (up to maxThumbnails user looks topped up
     * with defaults) plus shop event looks, the live look and collection rows, applies them, then
     * queues ThumbnailLoadTask with the same LoadData for the rest.
     */
    private static class MainLoadTask
            extends LooksLoadTask<LooksImageAdapter.LoadData, Void, LooksImageAdapter.LoadData> {
        /**
         * Size of the first batch: fillLooks takes at most this many ids, and defaults top
         * userLooks up to this total.
         */
        final int maxThumbnails = 4;

        private MainLoadTask(LooksImageAdapter adapter, ImageLoader2 imageLoader) {
            super(adapter, imageLoader);
        }

        @Override
        protected LoadData doInBackground(LoadData... params) {
            return buildLoadData(params);
        }

        @Override
        protected void onPostExecute(LoadData data) {
            applyLoadData(data);
        }

        protected LoadData buildLoadData(LoadData... params) {
            // Runs on loadExecutor and blocks on mode and store queries.
            final LoadData data = params[0];

            data.originalLook = new LooksImageAdapter.LookItem(PanelDataCenter.getLook(
                    "default_original_looks"));

            data.liveLook = new LooksImageAdapter.LookItem(PanelDataCenter.getLook(
                    "thumb_live_1"));

            // Puts the live look's thumbnail into the drawable cache before any row is bound.
            cacheThumbnail(data.liveLook.data.getThumbnail());

            fillLooks(data);

            // Defaults load outside consultation mode, or in it when the consultation item enables
            // default looks; otherwise defaultIds stays empty.
            if (!QuickLaunchFlags.isConsultationMode() || ConsultationModeUnit.getConsultationItem().isDefaultLooksEnabled()) {
                List<String> looks = new ArrayList<>();

                // Top up with default looks until there are at least maxThumbnails entries.
                if (data.userLooks.size() < maxThumbnails) {
                    looks = data.mode.loadDefaultLookIds().blockingGet();

                    // Takes ids from the head: each pass reads index 0 and then removes it.
                    // Example: 1 user look and 5 default ids give min(3, 5) = 3 default rows,
                    // leaving 2 ids for the second stage.
                    for (int i = 0, size = looks.size(); i < Math.min(maxThumbnails - data.userLooks.size(), size); i++) {
                        YMKPrimitiveData.Look thumbnail = PanelDataCenter.getLook(
                                looks.get(0));

                        cacheThumbnail(thumbnail.getThumbnail());

                        data.defaultLooks.add(new LooksImageAdapter.LookItem(thumbnail));

                        looks.remove(0);
                    }
                }

                // When userLooks already holds maxThumbnails, this is still the empty list, so the
                // second stage, seeing no default rows, queries the defaults itself.
                data.defaultIds = looks;
            }

            // Outside consultation mode the live look is dropped from the default rows and ids; in
            // NATURAL, applyLoadData shows it as a front row instead.
            if (!QuickLaunchFlags.isConsultationMode()) {
                for (int i = 0; i < data.defaultLooks.size(); i++) {
                    if (data.defaultLooks.get(i).data.getGuid().equals("thumb_live_1")) {
                        data.defaultLooks.remove(i);
                        break;
                    }
                }

                for (int i = 0; i < data.defaultIds.size(); i++) {
                    if (data.defaultIds.get(i).equals("thumb_live_1")) {
                        data.defaultIds.remove(i);
                        break;
                    }
                }
            }

            // Shop event rows, enabled ids and collection rows are gathered only outside
            // consultation mode.
            if (!QuickLaunchFlags.isConsultationMode()) {
                data.downloaded.addAll(buildDownloadLooks(data));
            }

            if (!QuickLaunchFlags.isConsultationMode()) {
                data.enabledIds.addAll(getDefaultLookIds());
            }

            if (!QuickLaunchFlags.isConsultationMode()) {
                LooksImageAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    LookType type = adapter.getLookType();
                    List<IAPListingHelper.ListingItem> listingItems = new ArrayList<>();
                    // NATURAL and COSTUME use their promotion payloads, PREMIUM uses subscription
                    // or store listings, and USER gets no collections.
                    switch (type) {
                        case NATURAL:
                            listingItems.addAll(IAPInplaceHelper.getPromotionPayloads(ShopItem.PromotionPlace.PROMOTE_NATURAL));
                            data.collectionLooks.addAll(buildCollectionItems(listingItems));
                            break;
                        case COSTUME:
                            listingItems.addAll(IAPInplaceHelper.getPromotionPayloads(ShopItem.PromotionPlace.PROMOTE_COSTUME));
                            data.collectionLooks.addAll(buildCollectionItems(listingItems));
                            break;
                        case PREMIUM:
                            // Unpurchased users see the subscription helper's selected items;
                            // purchased users see store listings sorted by the saved collection
                            // order.
                            if (!IAPInfo.getInstance().isPurchased()) {
                                listingItems.addAll(IAPSubscriptionHelper.selectedItems());
                            } else {
                                List<String> ids = PreferenceHelper.getCollectionOrder();
                                List<IAPListingHelper.ListingItem> temp = (List<IAPListingHelper.ListingItem>) IAPListingHelper.loadListingItems().blockingGet();
                                Collections.sort(temp, (o1, o2) -> compareByOrder(ids, o1, o2));
                                listingItems.addAll(temp);
                            }
                            data.collectionLooks.addAll(buildCollectionItems(listingItems));
                            break;
                        default:
                            break;
                    }
                }
            }

            return data;
        }

        private static int compareByOrder(List<String> ids, IAPListingHelper.ListingItem o1, IAPListingHelper.ListingItem o2) {
            // Orders by index in ids; a GUID missing from ids gets -1 and sorts first, and ties
            // keep their input order because Collections.sort is stable.
            if (ids.indexOf(o1.getPayload().collectionGUID) < ids.indexOf(o2.getPayload().collectionGUID)) {
                return -1;
            } else if (ids.indexOf(o1.getPayload().collectionGUID) > ids.indexOf(o2.getPayload().collectionGUID)) {
                return 1;
            } else {
                return 0;
            }
        }

        protected void applyLoadData(LoadData data) {
            // Runs on the main thread and replaces the front, collection, deletable and default
            // lists and lookGuids, then calls onFirstStageLoaded and starts the second stage;
            // nothing is applied if either weak ref was cleared.
            LooksImageAdapter adapter = adapterRef.get();
            ImageLoader2 imageLoader = imageLoaderRef.get();
            if (adapter != null && imageLoader != null) {
                adapter.frontSpecialLooks.clear();
                adapter.frontSpecialLooks.add(data.originalLook);

                adapter.collectionLooks.clear();
                // NATURAL or COSTUME without a purchase show the promotion collections followed by
                // a divider; otherwise collections appear only in PREMIUM, with a divider only
                // when user looks follow.
                if (!QuickLaunchFlags.isConsultationMode() && !CollectionUtils.isEmpty(data.collectionLooks)) {
                    if ((adapter.getLookType() != LookType.NATURAL && adapter.getLookType() != LookType.COSTUME) || IAPInfo.getInstance().isPurchased()) {
                        if (adapter.getLookType() == LookType.PREMIUM) {
                            adapter.collectionLooks.addAll(data.collectionLooks);
                            adapter.frontSpecialLooks.addAll(data.collectionLooks);

                            if (!CollectionUtils.isEmpty(data.userLooks)) {
                                adapter.frontSpecialLooks.add(new DividerItem(YMKPrimitiveData.Look.EMPTY));
                            }
                        }
                    } else {
                        adapter.collectionLooks.addAll(data.collectionLooks);
                        adapter.frontSpecialLooks.addAll(data.collectionLooks);
                        adapter.frontSpecialLooks.add(new DividerItem(YMKPrimitiveData.Look.EMPTY));
                    }
                }

                // NATURAL only: the shop event looks and then the live look follow the
                // collections.
                if (!QuickLaunchFlags.isConsultationMode() && adapter.getLookType().getKey().equals(Mode.NATURAL.getLookType().getKey())) {
                    adapter.frontSpecialLooks.addAll(data.downloaded);
                    adapter.frontSpecialLooks.add(data.liveLook);
                }

                if (!QuickLaunchFlags.isConsultationMode()) {
                    adapter.lookGuids.clear();
                    adapter.lookGuids.addAll(data.enabledIds);
                }
                adapter.deletableLooks.clear();
                adapter.deletableLooks.addAll(data.userLooks);
                adapter.defaultLooks.clear();
                adapter.defaultLooks.addAll(data.defaultLooks);
                adapter.updateDataSet(adapter.getAllLooks());

                if (adapter.loadListener != null) {
                    adapter.loadListener.onFirstStageLoaded();
                }

                // Queues the second stage on the same single-thread executor, reusing data so it
                // continues from frontIds and defaultIds.
                new ThumbnailLoadTask(adapter, imageLoader).executeOnExecutor(loadExecutor, data);
            }
        }

        /**
         * Takes up to maxThumbnails ids from the tail of the mode's list, removing each as it
         * goes, and leaves the rest in frontIds. Example: ids [a,b,c,d,e,f] with nothing excluded
         * give userLooks [f,e,d,c] and frontIds [a,b].
         */
        void fillLooks(LoadData data) {
            final List<String> ids = data.mode.loadLookIds().blockingGet();
            int size = ids.size();
            for (int i = 0; i < Math.min(maxThumbnails, size); i++) {
                // Always reads the current last id; each removal below exposes the next one.
                String guid = ids.get(ids.size() - 1);
                YMKPrimitiveData.Look thumbnail = PanelDataCenter.getLook(guid);
                // In NATURAL a shop event GUID is removed without adding a row, yet the iteration
                // still counts toward the limit.
                if (LooksImageAdapter.getEditableGuids().contains(guid) && data.mode == Mode.NATURAL) {
                    ids.remove(guid);
                    continue;
                }
                // An excluded look is not added but is still removed from the tail, so later
                // iterations see the next id, and the loop still runs at most
                // min(maxThumbnails, size) times.
                if (!containsLook(thumbnail, data.excluded)) {

                    cacheThumbnail(thumbnail.getThumbnail());

                    data.userLooks.add(new LooksImageAdapter.LookItem(
                            thumbnail));
                }
                ids.remove(ids.size() - 1);

            }
            // The same list object the mode returned, now trimmed to the untaken ids.
            data.frontIds = ids;
        }

        boolean containsLook(YMKPrimitiveData.Look metadata, List<LooksImageAdapter.LookItem> looks) {
            // Exact GUID match against each item in looks.
            for (int i = 0; i < looks.size(); i++) {
                if (looks.get(i).data.getGuid().equals(metadata.getGuid())) {
                    return true;
                }
            }
            return false;
        }

        void cacheThumbnail(String guid) {
            // Copies a bitmap the loader already returns for this thumbnail string into its
            // drawable cache under the same key; does nothing for a blank string, a cleared loader
            // or a missing bitmap.
            ImageLoader2 imageLoader = imageLoaderRef.get();
            if (imageLoader == null) {
                return;
            }
            if (!TextUtils.isEmpty(guid)) {
                Bitmap bitmap = imageLoader.getBitmap(guid, false);
                if (bitmap != null) {
                    imageLoader.putDrawable(guid, new BitmapDrawable(Globals.getInstance().getResources(), bitmap));
                }
            }
        }

        List<String> getDefaultLookIds() {
            // Blocks for the user-made look GUIDs; each loader stores them as enabledIds.
            return PanelDataCenter.getUserLookGuids().blockingGet();
        }
    }

    /**
     * When the color-picker special look is installed, shows only the original look and that look,
     * sets specialLooksLoaded so fetchSnapshot stops querying, and calls both load callbacks;
     * otherwise it behaves as MainLoadTask.
     */
    private static final class SpecialLoadTask
            extends MainLoadTask {

        /**
         * Written in the background step and read in applyLoadData on the main thread; volatile
         * makes the write visible across the two threads.
         */
        volatile boolean isSpecial;

        private SpecialLoadTask(LooksImageAdapter adapter, ImageLoader2 imageLoader) {
            super(adapter, imageLoader);
        }

        @Override
        protected LoadData buildLoadData(LoadData... params) {
            String guid = SkuDownloader.ColorPickerSkuDownloader.getSpecialLookGuid();
            isSpecial = PanelDataCenter.isLookInstalled(guid);
            if (!isSpecial) {
                return super.buildLoadData(params);
            }
            LoadData data = params[0];
            data.originalLook = new LookItem(PanelDataCenter.getLook("default_original_looks"));
            data.userLooks.add(new LookItem(PanelDataCenter.getLook(guid)));
            data.enabledIds.addAll(getDefaultLookIds());
            return data;
        }

        @Override
        protected void applyLoadData(LoadData data) {
            if (!isSpecial) {
                super.applyLoadData(data);
                return;
            }
            LooksImageAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.specialLooksLoaded = isSpecial;
                adapter.frontSpecialLooks.clear();
                adapter.frontSpecialLooks.add(data.originalLook);
                if (!QuickLaunchFlags.isConsultationMode()) {
                    adapter.lookGuids.clear();
                    adapter.lookGuids.addAll(data.enabledIds);
                }
                adapter.deletableLooks.clear();
                adapter.deletableLooks.addAll(data.userLooks);
                adapter.updateDataSet(adapter.getAllLooks());
                if (adapter.loadListener != null) {
                    adapter.loadListener.onFirstStageLoaded();
                    adapter.loadListener.onLoadCompleted();
                }
            }
        }
    }

    /**
     * Second stage: builds rows for the ids the first stage left, appends them to the deletable
     * and default lists, then marks the adapter loaded.
     */
    private static final class ThumbnailLoadTask
            extends LooksLoadTask<LooksImageAdapter.LoadData, Void, LooksImageAdapter.LoadData> {

        private ThumbnailLoadTask(LooksImageAdapter adapter, ImageLoader2 imageLoader) {
            super(adapter, imageLoader);
        }

        @Override
        protected LoadData doInBackground(LoadData... params) {
            return buildLoadData(params);
        }

        @Override
        protected void onPostExecute(LoadData data) {
            applyLoadData(data);
        }

        protected LoadData buildLoadData(LoadData... params) {
            final LoadData data = params[0];
            // Inserting at index 0 reverses frontIds, continuing fillLooks' tail-first order:
            // after [f,e,d,c] come [b,a].
            for (String look_id : data.frontIds) {
                data.savedLooks.add(0, new LooksImageAdapter.LookItem(PanelDataCenter.getLook(look_id)));
            }

            if (!QuickLaunchFlags.isConsultationMode() || ConsultationModeUnit.getConsultationItem().isDefaultLooksEnabled()) {

                // Re-queries the defaults only when the first stage built no default rows.
                if (data.defaultLooks.isEmpty()) {
                    data.defaultIds = data.mode.loadDefaultLookIds().blockingGet();
                }

                for (String look_id : data.defaultIds) {
                    // Outside consultation mode the live look is skipped here as in the first
                    // stage.
                    if (look_id.equals("thumb_live_1") && !QuickLaunchFlags.isConsultationMode()) {
                        continue;
                    }
                    data.extraDefaults.add(new LooksImageAdapter.LookItem(PanelDataCenter.getLook(look_id)));
                }
            }
            return data;
        }

        protected void applyLoadData(LooksImageAdapter.LoadData data) {
            LooksImageAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Queued behind any work already on loadExecutor, so the look-info check does not
                // run on the main thread.
                loadExecutor.execute(adapter::refreshMissingInfos);

                // Appended after the first batch, keeping those rows in place.
                adapter.deletableLooks.addAll(data.savedLooks);
                adapter.defaultLooks.addAll(data.extraDefaults);
                adapter.updateDataSet(adapter.getAllLooks());
                adapter.markLoaded();

                if (adapter.loadListener != null) {
                    adapter.loadListener.onLoadCompleted();
                }
            }
        }

    }

    /**
     * onFirstStageLoaded follows the first batch and onLoadCompleted follows all rows;
     * LocalLoadTask and SpecialLoadTask's special path call both back to back.
     */
    public interface LoadListener {
        void onLoadCompleted();

        void onFirstStageLoaded();
    }

    @FunctionalInterface
    public interface ItemClickListener {
        /**
         * position is the adapter position captured when the row was bound.
         */
        void onItemClick(View view, int position);
    }

    @FunctionalInterface
    public interface ItemLongClickListener {
        /**
         * Returning true consumes the long press.
         */
        boolean onItemLongClick(View view, int position);
    }

    public interface TouchListener {
        /**
         * Default listener that leaves every touch unconsumed.
         */
        TouchListener NO_OP = LooksImageAdapter.TouchListener::ignoreTouch;

        static boolean ignoreTouch(View view, MotionEvent event, int position) {
            return false;
        }

        boolean onTouch(View view, MotionEvent event, int position);
    }

    /**
     * Validates and applies a new name for a look through the soft-input dialog.
     */
    public static class SaveLookCallback
            implements SoftInputUtils.InputCallback {

        final YMKPrimitiveData.Look look;

        /**
         * Custom look names are read once when the callback is built, so checkName does not see
         * names saved after that.
         */
        final List<String> customNames = PanelDataCenter.getLookNames(YMKPrimitiveData.SourceType.CUSTOM);

        protected SaveLookCallback(YMKPrimitiveData.Look look) {
            this.look = look;
        }

        public void saveLookName(String name) {
            // Renames the stored look, then swaps the in-memory name template for one that holds
            // the plain name.
            PanelDataCenter.renameLook(look.getGuid(), name);
            NameTemplate template = new NameTemplate();
            template.setName(name);
            look.setNameTemplate(template);
        }

        @Override
        public CheckResult checkName(String name) {
            // Checks for an empty name first, then for an exact, case-sensitive match with an
            // existing custom name.
            if (name.isEmpty()) {
                return CheckResult.NAME_EMPTY;
            } else if (customNames.contains(name)) {
                return CheckResult.NAME_CONFLICT;
            }
            return CheckResult.NAME_VALID;
        }

        @Override
        public void onInput(Object result) {
            // The dialog's result is cast to the entered name.
            saveLookName((String) result);
        }

        @Override
        public String getDefaultName() {
            return null;
        }

        @Override
        public String getSuccessMessage() {
            return Globals.getInstance().getString(R.string.save_my_look_saved_successfully);
        }

        @Override
        public String getConflictMessage() {
            return Globals.getInstance().getString(R.string.save_my_look_name_conflict);
        }

        @Override
        public void onCancel(CancelType type) {
        }
    }

    /**
     * Row model wrapping a look; equals compares GUIDs, while hashCode is computed from the look
     * object.
     */
    public static class LookItem
            extends AbstractFlexibleItem {
        private final YMKPrimitiveData.Look data;


        private LookItem(YMKPrimitiveData.Look data) {
            this.data = data;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            // Casts to LookViewHolder, the type that createLookViewHolder builds for every
            // LookItem.
            bindLook(adapter, (LookViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return createLookViewHolder(view, adapter);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LooksImageAdapter.LookItem) {
                LooksImageAdapter.LookItem item = (LooksImageAdapter.LookItem) obj;
                return TextUtils.equals(this.data.getGuid(), item.data.getGuid());
            } else {
                return false;
            }
        }

        @Override
        public int getLayoutRes() {
            // Consultation mode uses its own row layout.
            return QuickLaunchFlags.isConsultationMode() ? R.layout.view_item_look_consultation : R.layout.view_item_look;
        }

        public LookViewHolder createLookViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            // Throws IllegalArgumentException for any other adapter type, since the holder needs
            // the adapter's context.
            if (!(adapter instanceof LooksImageAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need " + LooksImageAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
            }
            LooksImageAdapter lookAdapter = (LooksImageAdapter) adapter;
            return new LookViewHolder(lookAdapter.context, view, adapter);
        }

        /**
         * Rebinds all per-row state on each call because holders are recycled: listeners,
         * activation, thumbnail and badges by look kind, listing, label, style, tag and info
         * buttons. The listeners capture this position.
         */
        public void bindLook(FlexibleAdapter<IFlexible> adapter, LookViewHolder holder, final int position, List<Object> payloads) {
            if (!(adapter instanceof LooksImageAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need " + LooksImageAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
            }
            LooksImageAdapter lookAdapter = (LooksImageAdapter) adapter;
            if (QuickLaunchFlags.isConsultationMode()) {
                holder.setOnQuickLaunchClickListener(v -> onQuickLaunchClick(lookAdapter, position, v));
            }

            // Outside consultation mode this filtered click handler is replaced below by
            // onViewClicked, and touches go to touchListener.
            holder.itemView.setOnClickListener(lookAdapter.clickFilter.wrap(v -> onItemClick(lookAdapter, position, v)));
            holder.itemView.setOnLongClickListener(v -> onItemLongClick(lookAdapter, position, v));
            // Only the row at selectedPosition is activated; every other row is reset to inactive.
            holder.itemView.setActivated(position == lookAdapter.selectedPosition);

            if (!QuickLaunchFlags.isConsultationMode()) {
                holder.itemView.setOnTouchListener((v, event) -> onItemTouch(lookAdapter, position, v, event));
                holder.itemView.setOnClickListener(LooksImageAdapter.LookItem::onViewClicked);
            }

            final YMKPrimitiveData.Look metadata = lookAdapter.getLookData(position);
            Log.info("LooksImageAdapter",
                    "LooksImageAdapter getView(...) information, "
                            + "position=" + position + ", "
                            + "frontSpecialLooks.size() = " + lookAdapter.frontSpecialLooks.size() + ", "
                            + "defaultLooks.size() = " + lookAdapter.defaultLooks.size() + ", "
                            + "deletableLooks.size() = " + lookAdapter.deletableLooks.size());

            final String guid = metadata.getGuid();

            // Reset before the look-specific branches, so nothing from the holder's previous look
            // remains.
            holder.setSelectionMarkVisible(false);
            holder.setQuickLaunchMarked(lookAdapter.isQuickLaunchLook(position));
            holder.resetState();

            String color = lookAdapter.getLookData(position).getThumbnail();
            // Position 0 always draws as the original look, whatever look getLookData returns for
            // it.
            if (lookAdapter.isFirstPosition(position)) {
                holder.showOriginal();
                holder.setDownloadProgressVisible(false);
            } else if (lookAdapter.getLookData(position).isSkuLook()) {
                try {
                    MakeupItemMetadata skuMetadata = new MakeupItemMetadata(lookAdapter.getLookData(position).getRawMetadata());
                    holder.setThumbnail(skuMetadata, PanelDataCenter.ImageType.THUMBNAIL);
                    holder.setBadges(!skuMetadata.isFree(), lookAdapter.getLookData(position).isDeletable());
                } catch (JSONException | ParseException e) {
                    Log.error("LooksImageAdapter", "", e);
                }
            } else if (lookAdapter.getLookData(position).isInplaceLook()) {
                try {
                    if (metadata.getRawMetadata() != null) {
                        MakeupItemMetadata skuMetadata = new MakeupItemMetadata(metadata.getRawMetadata());
                        holder.setBadges(!skuMetadata.isFree(), lookAdapter.getLookData(position).isDeletable());
                        holder.setThumbnail(skuMetadata, PanelDataCenter.ImageType.INPLACE);
                        if (ShopEventHelper.isEventLook(guid)) {
                            holder.setEventIcon(ShopEventHelper.getEventIcon(guid));
                        } else {
                            holder.setEventIcon(null);
                        }
                        holder.setShopIconVisible(isShopUnlocked(holder, guid));
                        DownloadHandle handle = DownloadManager.getHandle(DownloadKey.Guid.of(guid));
                        if (handle != null) {
                            holder.showDownloading();
                            // loadingGuids keeps repeated binds of this row from adding a second
                            // progress subscription.
                            if (!lookAdapter.loadingGuids.contains(guid)) {
                                lookAdapter.trackDownload(handle, skuMetadata);
                            }
                        }
                    } else {
                        Log.warn("LooksImageAdapter",
                                "getRawMetadata is null. Look name : " + metadata.getName() + " Look guid : " + guid + " index : " + position, new NotAnError());
                    }
                } catch (JSONException | ParseException e) {
                    Log.error("LooksImageAdapter", "", e);
                }
            } else {
                // Other looks load their thumbnail from the image cache, with no progress bar and
                // no shop icon.
                holder.loadThumbnail(lookAdapter.imageCache, color);
                holder.setDownloadProgressVisible(false);
                if (ShopEventHelper.isEventLook(guid)) {
                    holder.setEventIcon(ShopEventHelper.getEventIcon(guid));
                } else {
                    holder.setEventIcon(null);
                }
                holder.setShopIconVisible(false);
            }
            holder.setListed(lookAdapter.isLookInList(guid));

            holder.setLookLabel(PanelDataCenter.getTitleText(metadata));
            // For unpurchased users neither style call is made.
            if (IAPInfo.getInstance().isPurchased()) {
                if (lookAdapter.getLookType() == LookType.PREMIUM) {
                    holder.showPremiumStyle();
                } else {
                    holder.showNormalStyle();
                }
            }

            ((BaseFragmentActivity) lookAdapter.context).addDisposable(
                    Single.fromCallable((Callable<String>) () -> getLookGuidFromDb(guid))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .compose(RxHangUpSingle.create(PermissionChecker.forActivity((Activity) lookAdapter.context)))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    tag -> {
                                        holder.setTagText(tag);
                                    }, MainScheduler.ERROR_CONSUMER));
            // Consultation rows with a how-to use the how-to info button; all other rows use the
            // look-info selection rules.
            if (QuickLaunchFlags.isConsultationMode() && ConsultationLookHowToUnit.hasHowTo(guid)) {
                lookAdapter.bindHowToState(holder, position);
            } else {
                lookAdapter.bindSelection(holder, position);
            }
            // Applied last, after the look-specific branches.
            holder.setLookEnabled(lookAdapter.isEnabledAt(position));
        }

        private static boolean isShopUnlocked(LookViewHolder holder, String guid) {
            // True for an event look whose holder is not unlocked.
            return !holder.isUnlocked() && ShopEventHelper.isEventLook(guid);
        }

        private static void onQuickLaunchClick(LooksImageAdapter adapter, int position, View view) {
            // bindLook installs this handler only in consultation mode.
            adapter.quickLaunchClickListener.onItemClick(view, position);
        }

        private static void onItemClick(LooksImageAdapter adapter, int position, View view) {
            adapter.itemClickListener.onItemClick(view, position);
        }

        private static boolean onItemLongClick(LooksImageAdapter adapter, int position, View view) {
            return adapter.itemLongClickListener.onItemLongClick(view, position);
        }

        private static boolean onItemTouch(LooksImageAdapter adapter, int position, View view, MotionEvent event) {
            return adapter.touchListener.onTouch(view, event, position);
        }

        private static void onViewClicked(View view) {
        }

        /**
         * Returns the SKU tag of the event template stored for this GUID, or an empty string when
         * either lookup finds nothing.
         */
        private static String getLookGuidFromDb(String metdata) throws Exception {
            String tag = "";
            SQLiteDatabase db = YmkDatabaseHelper.getReadableDatabase2();
            EventTemplateInfo look = EventTemplateDao.query(db, metdata);
            if (look != null) {
                MakeupItemMetadata skuItem = MakeupItemDAO.getByGuid(db, look.getSkuGuid());
                if (skuItem != null) {
                    tag = skuItem.getTag();
                }
            }
            return tag;
        }


        public boolean isCollection() {
            // Overridden by CollectionItem; fetchSnapshot uses it to drop old collection rows.
            return false;
        }

        public boolean isPremiumLook() {
            // Overridden by PremiumLookItem; isConsumable follows it.
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(data);
        }

        public String getGuid() {
            return data.getGuid();
        }

        public YMKPrimitiveData.Look getLook() {
            return data;
        }

        public boolean isLocked() {
            return data.isLocked();
        }

        /** A premium look is bought one by one. */
        public boolean isConsumable() {
            return isPremiumLook();
        }
    }

    /**
     * Expandable collection row; its children count toward adapter positions only while it is
     * expanded, through getVisibleCount.
     */
    public static class CollectionItem
            extends LooksImageAdapter.LookItem
            implements IExpandable {
        private final List<LooksImageAdapter.LookItem> subItems = new ArrayList<>();
        private final IAPWebStoreHelper.Payload payload;
        /**
         * False until setExpanded, so a new collection starts collapsed.
         */
        private boolean expanded;

        private CollectionItem(YMKPrimitiveData.Look data, IAPWebStoreHelper.Payload payload) {
            super(data);
            this.payload = payload;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_collection;
        }

        @Override
        public boolean isCollection() {
            return true;
        }

        @Override
        public int getExpansionLevel() {
            // Collections sit at the top level.
            return 0;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public List<LooksImageAdapter.LookItem> getSubItems() {
            return subItems;
        }

        void addSubItem(LooksImageAdapter.LookItem look) {
            subItems.add(look);
        }

        int getVisibleCount() {
            // 0 while collapsed, so a collapsed collection takes a single position.
            return isExpanded() ? subItems.size() : 0;
        }

        @Override
        public void bindLook(FlexibleAdapter<IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads) {
            super.bindLook(adapter, holder, position, payloads);
            LooksImageAdapter lookAdapter = (LooksImageAdapter) adapter;
            final YMKPrimitiveData.Look metadata = lookAdapter.getLookData(position);
            Log.info("LooksImageAdapter",
                    "LooksImageAdapter getView(...) information, "
                            + "position=" + position + ", "
                            + "frontSpecialLooks.size() = " + lookAdapter.frontSpecialLooks.size() + ", "
                            + "defaultLooks.size() = " + lookAdapter.defaultLooks.size() + ", "
                            + "deletableLooks.size() = " + lookAdapter.deletableLooks.size());
            holder.itemView.findViewById(R.id.backCollection).setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
            holder.setCollectionCoverVisibility(isExpanded() ? View.GONE : View.VISIBLE);
            final String guid = metadata.getGuid();

            try {
                if (metadata.getRawMetadata() != null) {
                    MakeupItemMetadata skuMetadata = new MakeupItemMetadata(metadata.getRawMetadata());
                    holder.setThumbnail(skuMetadata, PanelDataCenter.ImageType.INPLACE);
                } else {
                    holder.loadThumbnail(lookAdapter.imageCache, metadata.getThumbnail());
                }
                holder.setBadges(true, true);
                holder.setShopIconVisible(IAPInfo.getInstance().isPurchased() ? false : !isExpanded() && isCollectionGuid(guid));
            } catch (Throwable e) {
                Log.error("LooksImageAdapter", "error", e);
            }
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }
    }

    /**
     * A look inside a collection, carrying the owning collection's GUID.
     */
    public static class PremiumLookItem extends LooksImageAdapter.LookItem {

        private final String collectionGuid;

        private PremiumLookItem(YMKPrimitiveData.Look data, String collectionGuid) {
            super(data);
            this.collectionGuid = collectionGuid;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_premium_look;
        }

        @Override
        public boolean isPremiumLook() {
            return true;
        }

        public String getCollectionGuid() {
            return collectionGuid;
        }

        @Override
        public void bindLook(FlexibleAdapter<IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads) {
            super.bindLook(adapter, holder, position, payloads);
            LooksImageAdapter lookAdapter = (LooksImageAdapter) adapter;
            // The shop button shows only on the selected row, and only for unpurchased users.
            holder.itemView.findViewById(R.id.shopButton).setVisibility(!IAPInfo.getInstance().isPurchased() && position == lookAdapter.selectedPosition ? View.VISIBLE : View.GONE);
            final YMKPrimitiveData.Look metadata = lookAdapter.getLookData(position);
            Log.info("LooksImageAdapter",
                    "LooksImageAdapter getView(...) information, "
                            + "position=" + position + ", "
                            + "frontSpecialLooks.size() = " + lookAdapter.frontSpecialLooks.size() + ", "
                            + "defaultLooks.size() = " + lookAdapter.defaultLooks.size() + ", "
                            + "deletableLooks.size() = " + lookAdapter.deletableLooks.size());
            try {
                if (metadata.getRawMetadata() != null) {
                    MakeupItemMetadata item = new MakeupItemMetadata(metadata.getRawMetadata());
                    holder.setThumbnail(item, PanelDataCenter.ImageType.INPLACE);
                } else {
                    holder.loadThumbnail(lookAdapter.imageCache, metadata.getThumbnail());
                }
                holder.setBadges(true, metadata.isDeletable());

                // While a download is active, payloads must hold the progress fraction as a Double
                // at index 0; for example 0.3 shows 30.
                if (MakeupCollectionDownloader.getActiveDownload(getGuid()) != null) {
                    holder.showDownloading();
                    holder.setDownloadProgress(((int) (((Double) payloads.get(0)).doubleValue() * 100)));
                }
            } catch (Throwable e) {
                Log.error("LooksImageAdapter", "error", e);
            }
        }
    }

    /**
     * Separator row wrapping Look.EMPTY; it reuses LookItem binding with the divider layout.
     */
    public static class DividerItem
            extends LookItem {
        private DividerItem(YMKPrimitiveData.Look data) {
            super(data);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_divider;
        }
    }

    /**
     * Carries three lists from fetchSnapshot to applySnapshot; the fields are final, and the
     * constructor stores the given lists without copying them.
     */
    public static class LookSnapshot {

        final List<LooksImageAdapter.LookItem> frontLooks;
        final List<LooksImageAdapter.LookItem> deletableLooks;
        final List<LooksImageAdapter.LookItem> collectionLooks;

        LookSnapshot(List<LooksImageAdapter.LookItem> frontLooks,
                     List<LooksImageAdapter.LookItem> deletableLooks,
                     List<LooksImageAdapter.LookItem> collectionLooks) {
            this.frontLooks = frontLooks;
            this.deletableLooks = deletableLooks;
            this.collectionLooks = collectionLooks;
        }
    }

}
