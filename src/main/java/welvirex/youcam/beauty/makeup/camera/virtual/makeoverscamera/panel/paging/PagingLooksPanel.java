package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.MainScheduler;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopEventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPListingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraPatternPalettePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import widget.paging.PagingUtils;

/**
 * The live camera's looks pages: the original look, the makeup collections, shop, downloaded and
 * default looks as one row that loads its cells page by page. A tap applies the look on the live
 * camera, effect by effect; a collection opens its looks. PremiumLookEffectPanel shows the
 * premium pages. The panel keeps the page lists its adapter fills while it loads.
 */
public class PagingLooksPanel extends LiveBaseFragment implements PagingUtils.Loader<String, LookEffectItem.BaseLookItem> {
    static final String DIVIDER = "collection_divider";

    /** Promoted collections shown before purchase. */
    final List<IAPListingHelper.ListingItem> iapListingItems = new ArrayList<>();
    /** The collections of the premium pages. */
    final List<IAPListingHelper.ListingItem> collectionItems = new ArrayList<>();
    final List<String> premiumLooks = new ArrayList<>();
    final List<String> favoriteLooks = new ArrayList<>();
    /** The default looks as last loaded; a change reloads the pages. */
    final List<String> cachedLookGuids = new ArrayList<>();
    final List<String> shopItemGuids = new ArrayList<>();
    final List<String> downloadLookGuids = new ArrayList<>();
    final List<String> defaultLookGuids = new ArrayList<>();

    protected LookEffectAdapter<LookEffectItem.BaseLookItem> lookEffectAdapter;
    /** The look to select and apply once the pages are ready. */
    protected LookSelection currentLook;
    /** Selects and applies {@link #currentLook}. */
    protected final Runnable pendingAction = this::applyCurrentLook;
    private View rootView;
    private View redDot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_paging_looks, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lookEffectAdapter = isPremium() ? new IapMakeupPanelPaging(this, (LiveCameraView) camera)
                : new LookEffectAdapter<>(this, (LiveCameraView) camera);
        lookEffectAdapter.mItemClickListener = (view, position) -> onLookClicked(position);
        RecyclerView recyclerView = rootView.findViewById(R.id.pagingLooksRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(lookEffectAdapter);
        redDot = rootView.findViewById(R.id.lookRedDot);
        View.OnClickListener premiumClick = createPremiumClickListener();
        View premiumButton = rootView.findViewById(R.id.premiumStoreButton);
        premiumButton.setVisibility(premiumClick != null ? View.VISIBLE : View.GONE);
        premiumButton.setOnClickListener(premiumClick);
        reloadLooks();
    }

    @Override
    public void onPanelReady() {
        reloadLooks();
    }

    @Override
    public void onPanelHidden() {
        onPanelClose();
    }

    /** The panel closes; true when it handled the close itself. */
    public boolean onPanelClose() {
        return false;
    }

    /** Reloads the pages, then selects and applies the look the panel was asked for. */
    private void reloadLooks() {
        addDisposable(lookEffectAdapter.refreshLookItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pendingAction::run, MainScheduler.ERROR_CONSUMER));
    }

    /** The premium pages show premium looks and collections. */
    protected boolean isPremium() {
        return false;
    }

    /** The premium store entry's action; null: no entry. */
    protected View.OnClickListener createPremiumClickListener() {
        return null;
    }

    boolean hasCollectionItems() {
        return !iapListingItems.isEmpty() || !collectionItems.isEmpty();
    }

    /** The premium pages' lists, cleared before they are filled again. */
    void clear() {
        collectionItems.clear();
        premiumLooks.clear();
        favoriteLooks.clear();
    }

    /** The pages download their looks in place; none comes preloaded. */
    boolean isLoaded() {
        return false;
    }

    /** The dot that marks new looks on the premium store entry. */
    void setRedDotVisible(boolean visible) {
        if (redDot != null) {
            redDot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The collection of the pages that holds the look; null when none does. */
    protected String findCollectionGuid(String lookGuid) {
        for (IAPListingHelper.ListingItem item : collectionItems) {
            for (IAPWebStoreHelper.SubItemInfo subItem : item.getPayload().subItems) {
                if (subItem.guid.equals(lookGuid)) {
                    return item.getPayload().collectionGUID;
                }
            }
        }
        return null;
    }

    /** A sideways fling moves to the next (left) or previous (right) look and applies it. */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        int count = lookEffectAdapter.getItemCount();
        if (count == 0) {
            return;
        }
        int selected = Math.max(lookEffectAdapter.getSelectedIndex(), 0);
        onLookClicked(CameraPatternPalettePanel.findNextIndex(direction, 0, count, Collections.singleton(selected)));
    }

    private boolean onLookClicked(int position) {
        LookEffectItem.BaseLookItem item = lookEffectAdapter.getItem(position);
        if (item == null || item.lookType == LookType.DIVIDER) {
            return false;
        }
        if (item instanceof LookEffectItem.CollectionItem) {
            lookEffectAdapter.setExpanded(!lookEffectAdapter.isExpanded());
            return true;
        }
        lookEffectAdapter.activateItem(position);
        applyLook(item.getId());
        return true;
    }

    private void applyCurrentLook() {
        if (currentLook == null) {
            return;
        }
        int position = lookEffectAdapter.findItemPosition(currentLook.lookGuid);
        if (position != -1) {
            lookEffectAdapter.activateItem(position);
        }
        applyLook(currentLook.lookGuid);
        currentLook = null;
    }

    /** Applies the look on the live camera. */
    void applyLook(String lookGuid) {
        addDisposable(PanelEffectHelper.applyLook(cameraHost, lookGuid).subscribe(Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER));
    }

    /** The cells of the pages' keys, read from the database off the main thread. */
    @Override
    public Single<Map<String, LookEffectItem.BaseLookItem>> load(List<String> keys) {
        return Single.fromCallable(() -> {
            Map<String, LookEffectItem.BaseLookItem> items = new LinkedHashMap<>();
            for (String key : keys) {
                items.put(key, createItem(key));
            }
            return items;
        }).subscribeOn(YmkDatabaseHelper.queryScheduler);
    }

    private LookEffectItem.BaseLookItem createItem(String key) {
        if ("default_original_looks".equals(key)) {
            return new LookEffectItem.OriginalLookItem();
        }
        if (DIVIDER.equals(key)) {
            return new LookEffectItem.DividerItem();
        }
        for (IAPListingHelper.ListingItem item : iapListingItems) {
            if (item.getPayload().collectionGUID.equals(key)) {
                return new LookEffectItem.PayloadLookItem(item.getPayload(), false, IAPInfo.getInstance().isPurchased());
            }
        }
        for (IAPListingHelper.ListingItem item : collectionItems) {
            if (item.getPayload().collectionGUID.equals(key)) {
                return new LookEffectItem.CollectionItem(item.getPayload());
            }
        }
        if (premiumLooks.contains(key)) {
            return new LookEffectItem.PremiumLookItem(key, null);
        }
        if (shopItemGuids.contains(key)) {
            return new LookEffectItem.ShopLookItem(ShopEventHelper.getEventMetadata(key, MakeupItemMetadata.EMPTY));
        }
        return new LookEffectItem.DownloadedLookItem(key);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public String getPanelTag() {
        return "looks";
    }
}
