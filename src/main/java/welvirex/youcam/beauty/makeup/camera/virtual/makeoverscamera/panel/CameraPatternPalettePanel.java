/*
 * Drives a camera makeup panel built from two linked lists: a palette (color) list and a pattern
 * sub-menu, both tied to the shared skuUnit selection, plus an optional purchase bar with price
 * and add-to-cart for the chosen SKU. updateMenu fills the palette list on the calling thread,
 * loads patterns on the database query scheduler, binds them on the main thread, and then
 * refreshPanel either previews or applies the effect depending on whether both lists have a
 * selection. Choosing a palette writes it into skuUnit, reloads patterns and then applies the live
 * effect; choosing a pattern applies at once; the none item clears everything. In ball or shopping
 * mode each applied selection looks up the product for the pattern or palette SKU, chosen by
 * beauty mode, through productCache or a remote query, and binds price, sold-out state and an
 * add-to-cart action.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMK1To1TryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraModeCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

import widget.dialogs.AlertDialog;

/**
 * Abstract base: subclasses must supply createPaletteAdapter and may override
 * computeSelectedIndex, getPatterns, prepareForPatterns and shouldReloadPatterns to change how the
 * lists start and reload.
 */
public abstract class CameraPatternPalettePanel extends CameraBasePanel {
    private static final String TAG = "CameraPatternPalettePanel";
    /**
     * Created by createRecyclerView in setupRecyclerView and replaced on every rebuild; public so
     * other classes can reach the palette list.
     */
    public RecyclerView paletteRecyclerView;
    protected CameraPaletteAdapter paletteAdapter;
    protected CameraPatternAdapter patternAdapter;
    /**
     * The pattern sub-menu list; its visibility also decides the panel height in
     * getPanelHeightFactor.
     */
    private RecyclerView subMenuRecyclerView;

    private View purchaseBottomBar;
    private View soldOutView;
    private TextView originalPriceView;
    private TextView sellingPriceView;
    private View addToCartButton;
    private TextView addToCartText;
    /**
     * Product lookups keyed by SKU GUID. updatePurchaseBottomBar fills it only when a remote reply
     * still matches the selected item, and the ball-mode trigger reads it to add to cart. A
     * concurrent map, so the query callback and UI code can touch it without extra locking;
     * entries are never removed here, so they last as long as the panel instance.
     */
    private final Map<String, QueryProductBySkuResponse> productCache = new ConcurrentHashMap<>();
    /**
     * Looked up in initViews; setupPanelTransparency and setupVideoConsultationColors dereference
     * it, so they depend on initViews having run first.
     */
    private View skuCloseButtonContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.debug(TAG, "onActivityCreated");
        // Colors are set only once the activity exists; later mode changes need another call to
        // setupPanelTransparency.
        setupPanelTransparency();

    }

    /**
     * Chooses backgrounds for the four panel containers and both close buttons from the mode
     * flags. Video mode replaces the list tint with the video tint. In the hair category, while no
     * color picker SKU download is running, the three list containers use the transparent color
     * and the series strip stays opaque unless in video mode.
     */
    void setupPanelTransparency() {
        Log.debug(TAG, "setupPanelTransparent. isHairCategory " + isHairCategory);
        // A fragment that fails the permission check returns early and keeps its layout's default
        // backgrounds.
        if (!PermissionChecker.forFragment(this).pass()) { return; }
        // Example: a plain camera panel (not live, consultation, shopping or hair) gets the
        // half-transparent color; any one of those four flags switches to the fully transparent
        // color.
        int panelTransparent      = !isLive && !isVideoConsultation && !isShopping && !isHairCategory ?
                ResourceUtils.getColor(R.color.camera_panel_background_half_transparent) :
                ResourceUtils.getColor(R.color.camera_panel_background_full_transparent);
        int videoPanelTransparent = ResourceUtils.getColor(R.color.camera_panel_background_transparent_video);

        int panelColor;
        // The opaque panel color is used only when the host is not in transparent mode and none of
        // live, consultation or shopping is set; the hair branch below does not read panelColor at
        // all.
        if (!cameraHost.isTransparentMode() && !isLive && !isVideoConsultation && !isShopping) {
            panelColor = ResourceUtils.getColor(R.color.camera_panel_background);
        } else {
            panelColor = panelTransparent;
        }
        // While a color picker SKU download is in progress, hair falls through to the regular
        // branch and gets panelColor like the other categories.
        if (isHairCategory && !SkuDownloader.ColorPickerSkuDownloader.isDownloading()) {
            findView(R.id.liveColorContainerView)         .setBackgroundColor(panelTransparent);
            findView(R.id.liveColorContainerViewTopSpace) .setBackgroundColor(panelTransparent);
            findView(R.id.camera_pattern_menu_container)  .setBackgroundColor(panelTransparent);
            findView(R.id.skuSeriesContainer)             .setBackgroundColor(cameraHost.isVideoMode() ? videoPanelTransparent : ResourceUtils.getColor(R.color.camera_panel_background));
        }
        else {
            findView(R.id.liveColorContainerView)         .setBackgroundColor(cameraHost.isVideoMode() ? videoPanelTransparent : panelColor);
            findView(R.id.liveColorContainerViewTopSpace) .setBackgroundColor(cameraHost.isVideoMode() ? videoPanelTransparent : panelColor);
            findView(R.id.camera_pattern_menu_container)  .setBackgroundColor(cameraHost.isVideoMode() ? videoPanelTransparent : panelColor);
            findView(R.id.skuSeriesContainer)             .setBackgroundColor(cameraHost.isVideoMode() ? videoPanelTransparent : panelColor);
        }

        // Close buttons are tinted whenever the host is in transparent mode or the category is
        // hair; the tint is the video color in video mode and the half-transparent close color
        // otherwise.
        int closeBtnTransparent = cameraHost.isVideoMode() ?
                ResourceUtils.getColor(R.color.camera_panel_background_transparent_video) :
                ResourceUtils.getColor(R.color.camera_panel_close_button_haf_transparent);
        int closeBtnNormal = ResourceUtils.getColor(R.color.camera_panel_close_button);
        liveCloseButtonContainer.setBackgroundColor((cameraHost.isTransparentMode() || isHairCategory) ?
                closeBtnTransparent :
                closeBtnNormal
        );
        skuCloseButtonContainer.setBackgroundColor((cameraHost.isTransparentMode() || isHairCategory) ?
                closeBtnTransparent :
                closeBtnNormal
        );

        // Both close buttons swap to the video feature icon in video mode;
        // setupVideoConsultationColors may replace it again right after.
        if (cameraHost.isVideoMode()) {
            ImageView ctb = liveCloseButtonContainer.findViewById(R.id.live_cam_close_button_icon_image);
            ctb.setImageResource(R.drawable.image_selector_video_feature_icon);
            ImageView ctsb = skuCloseButtonContainer.findViewById(R.id.sku_close_button_icon_image);
            ctsb.setImageResource(R.drawable.image_selector_video_feature_icon);
        }
        // Runs last so the consultation colors and icons override whatever was set above.
        setupVideoConsultationColors();
    }

    @Override
    public String getPanelTag() {
        return getBeautyMode().getDeepLinkType();
    }

    /**
     * Consultation-only override of both close buttons' background and icon; with
     * isVideoConsultation false it changes nothing.
     */
    private void setupVideoConsultationColors() {
        if (!isVideoConsultation) {
            return;
        }
        int colorTransparent = ResourceUtils.getColor(R.color.camera_panel_close_button_haf_transparent_video_consultation);
        liveCloseButtonContainer             .setBackgroundColor(colorTransparent);
        ImageView ctb = liveCloseButtonContainer      .findViewById(R.id.live_cam_close_button_icon_image);
        ctb.setImageResource(R.drawable.image_selector_video_consultation_close_button);
        skuCloseButtonContainer              .setBackgroundColor(colorTransparent);
        ImageView ctsb = skuCloseButtonContainer      .findViewById(R.id.sku_close_button_icon_image);
        ctsb.setImageResource(R.drawable.image_selector_video_consultation_close_button);
    }

    /**
     * The height grows only while the pattern sub-menu is visible, which setPatternVisible toggles
     * from the pattern count; a null list, before setupRecyclerView runs, counts as collapsed.
     */
    @Override protected float getPanelHeightFactor() {
        RecyclerView panelSubMenu = subMenuRecyclerView;
        return panelSubMenu != null && panelSubMenu.getVisibility() == View.VISIBLE? getExpandedHeight() : getCollapsedHeight();
    }

    /**
     * Sum of three dimension resources plus 1; it differs from getCollapsedHeight only in its
     * third term, which adds room for the pattern row.
     */
    static float getExpandedHeight() {
        return ResourceUtils.sumDimensions(new int[]{
                R.dimen.t32dp,
                R.dimen.t77dp,
                R.dimen.t45dp })
                + 1.0f;
    }

    static float getCollapsedHeight() {
        return ResourceUtils.sumDimensions(new int[]{
                R.dimen.t32dp,
                R.dimen.t77dp,
                R.dimen.t13dp })
                + 1.0f;
    }

    /**
     * The layout depends only on the host's video mode; both layouts must hold the ids that
     * initViews, initPriceViews and setupRecyclerView look up.
     */
    @Override protected int getLayoutResId() {
        return cameraHost.isVideoMode() ? R.layout.panel_unit_live_2gridview_video :
                R.layout.panel_unit_live_2gridview_camera;
    }

    @Override protected void initViews() {
        super.initViews();
        skuCloseButtonContainer = findView(R.id.skuCloseBtnContainer);
        // The cast means getCamera() has to return a CameraCtrl here, or the click throws.
        liveCloseButtonContainer.setOnClickListener(v -> ((CameraCtrl) getCamera()).closePanel()); // the feature list
        // Price views are bound once here; a later change of isShopping does not rebind them.
        initPriceViews();
    }

    /**
     * Shopping mode and other modes read different view ids. In shopping mode purchaseBottomBar,
     * soldOutView and addToCartText stay null, which is why bindProduct and setAddToCartState
     * null-check every view. The strike-through flag is added by code only in the shopping branch.
     */
    void initPriceViews() {
        if (isShopping) {
            sellingPriceView = (TextView) findView(R.id.product_selling_price);
            originalPriceView = (TextView) findView(R.id.product_original_price);
            if (originalPriceView != null) {
                //strike through
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            addToCartButton = findView(R.id.add_to_cart_button);
        } else {
            purchaseBottomBar = findView(R.id.camera_purchase_bottom_bar);
            soldOutView = findView(R.id.shopping_sold_out);
            addToCartButton = findView(R.id.shopping_add_to_cart);
            addToCartText = (TextView) findView(R.id.shopping_add_to_cart_text);
            sellingPriceView = (TextView) findView(R.id.shopping_price);
            originalPriceView = (TextView) findView(R.id.shopping_price_strikethrough);
        }
    }

    /**
     * Order matters: setupRecyclerView creates the adapters both later steps use. The palette list
     * is filled on the calling thread; the returned Completable covers only the pattern load.
     */
    Completable initRecyclerViews() {
        setupRecyclerView();
        initPaletteRecyclerView();
        return initPatternRecyclerView();
    }

    void initPaletteRecyclerView() {
        TraceLogger.TraceSection section = TraceLogger.begin(TAG, "initPaletteRecyclerView");
        // Products and item actions are attached to the adapter before its items are replaced
        // below.
        loadPaletteProducts();
        paletteAdapter.clearItems();
        TraceLogger.TraceSection layar = TraceLogger.begin(TAG, "getPalettes");
        final List<SkuUnit2.Palette> palettes = skuUnit.getPalettes();
        layar.close();

        TraceLogger.TraceSection setPalettes = TraceLogger.begin(TAG, "setPalettes");
        paletteAdapter.setItems(palettes);
        setPalettes.close();
        // A negative index, the SKU unit's palette not being in the list, leaves whatever
        // selection setItems produced.
        int selectedIndex = computeSelectedIndex();
        if (selectedIndex >= 0) {
            paletteAdapter.setSelectedPosition(selectedIndex);
        }

        // The adapter is attached only after its items and selection are set, then triggers are
        // registered and the subclass hook runs.
        paletteRecyclerView.setAdapter(paletteAdapter);
        setupPaletteTriggers();
        onPaletteAdapterReady();
        section.close();
    }

    /**
     * Two independent parts. In a beauty-advisor consultation the adapter gets the consultation's
     * product map. Then, only when shopping is enabled, a SkuUnit wrapper attaches add-to-cart
     * actions to the palette items, with isAddToCartEnabled as its pass condition.
     */
    final void loadPaletteProducts() {
        if (makeupCtrl.isBeautyAdvisor() && makeupCtrl.isInConsultation()) {
            Map<String, QueryProductBySkuResponse> temp = VideoConsultationUtility.getInstance().getProducts();
            paletteAdapter.setConsultationProducts(temp, applyEffectCtrl);
        }
        if (!VideoConsultationUtility.getInstance().isShoppingEnabled()) { return; }

        SkuUnit model = new SkuUnit(skuUnit.getPanel(), applyEffectCtrl.getSkuSource());
        model.setPassCondition(this::isAddToCartEnabled);

        // Ball mode wires a custom trigger that adds the current SKU's product straight to the
        // cart; other modes use the actions chosen by sub type.
        if (isBallMode) {
            // handle add to cart
            model.attachTriggerListener(
                paletteAdapter,
                new SkuUnit.ItemTrigger(getActivity(), paletteAdapter, getSubType()) {
                    @Override
                    protected void handleItemFeature(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature feature) {
                        new YMKLiveCamEvent(
                                YMKLiveCamEvent.Operation.ADD_TO_CART_ON_BALL, cameraHost.getEventMode(), cameraHost.getEventFeature())
                                .setProduct(getBeautyMode().getEventFeature(), skuItem.getSkuGuid(), skuItem.getSkuItem().getGuid())
                                .send();
                    }
                    @Override protected void handleItem(SkuUnit2.SkuItem<?> skuItem) {
                        Long cartId = cameraHost.getShoppingCartWidget().getCartId();
                        // The SKU comes from skuUnit, not from the item that fired: the pattern's
                        // SKU for pattern-type beauty modes, the palette's SKU otherwise.
                        String tag = SkuTemplateUtils.isPatternSku(getBeautyMode())?
                                skuUnit.getPattern().getSkuGuid() : skuUnit.getPalette().getSkuGuid();

                        // Only products already cached by updatePurchaseBottomBar can be added
                        // here. A cache miss or an empty product id shows the not-available toast,
                        // posted to the UI thread.
                        QueryProductBySkuResponse response = productCache.get(tag);
                        String productId = response != null ? response.productId : null;
                        if (TextUtils.isEmpty(productId)) {
                            AppContext.runOnUiThread(() -> showItemNotAvailable());
                        }
                        else {
                            addToCart(productId, cartId);
                        }
                    }
                    private void showItemNotAvailable() {
                        ToastUtils.show(R.string.item_not_available);
                    }
                }
            );
            return;
        }
        model.attachActionsByType(paletteAdapter, getSubType());
    }

    private boolean isAddToCartEnabled() {
        return !cameraHost.isAddToCartHidden();
    }

    /**
     * The pattern list is read on the database query scheduler and handed to the adapter's
     * loadPatterns. onPatternsReady then finishes on the main thread and closes the trace section
     * opened here. Completable.defer holds onPatternsReady back until the load completes; an error
     * from any step goes to the subscriber and skips it.
     */
    Completable initPatternRecyclerView() {
        TraceLogger.TraceSection initPatternRecyclerView = TraceLogger.begin(TAG, "initPatternRecyclerView");
        // Subclass hook, run before the list is emptied for the reload.
        prepareForPatterns();
        patternAdapter.clearItems();

        return Single.fromCallable(this::loadPatterns)
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .flatMap(this::setPatternHolders)
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(Completable.defer(() -> onPatternsReady(initPatternRecyclerView)));
    }

    private List<SkuUnit2.Pattern2> loadPatterns() throws Exception {
        TraceLogger.TraceSection getPatterns = TraceLogger.begin(TAG, "getPatterns");
        List<SkuUnit2.Pattern2> patterns = getPatterns();
        getPatterns.close();
        return patterns;
    }

    /**
     * Returns the adapter's own Single; the trace section times only the call that creates it, not
     * the loading itself.
     */
    private SingleSource<List<PatternItemSource.PatternItem>> setPatternHolders(List<SkuUnit2.Pattern2> patterns) throws Exception {
        TraceLogger.TraceSection setHolders = TraceLogger.begin(TAG, "setHolders(List<SkuUnit.PatternHolder>)");
        Single<List<PatternItemSource.PatternItem>> holders = patternAdapter.loadPatterns(patterns);
        setHolders.close();
        return holders;
    }

    /**
     * Visibility is set from the loaded item count before the adapter is attached and triggers are
     * registered.
     */
    private Completable onPatternsReady(TraceLogger.TraceSection initPatternRecyclerView) throws Exception {
        updatePatternVisibility();
        subMenuRecyclerView.setAdapter(patternAdapter);
        setupPatternTriggers();
        onPatternAdapterReady();
        initPatternRecyclerView.close();
        return Completable.complete();
    }

    void updatePatternVisibility() {
        setPatternVisible(patternAdapter.getItemCount() != 0);
    }

    /**
     * With no palette selected and an effect in skuUnit, patterns come from the palette adapter's
     * texture list for skuUnit; otherwise from skuUnit itself.
     */
    protected List<SkuUnit2.Pattern2> getPatterns() {
        return !paletteAdapter.hasSelection() && !skuUnit.isNoEffect() ?
                paletteAdapter.getTextureList(skuUnit) :
                skuUnit.getPatterns();
    }

    /**
     * Creates fresh adapters on every call, so selections held by earlier adapters are dropped.
     * Both adapters share touchListener for the consultation touch handling.
     */
    void setupRecyclerView() {
        TraceLogger.TraceSection setupRecyclerView = TraceLogger.begin(TAG, "setupRecyclerView");
        logFabric("setupRecyclerView");
        paletteRecyclerView = createRecyclerView();
        paletteAdapter = createPaletteAdapter(cameraHost.isVideoMode());
        paletteAdapter.setItemTouchListener(touchListener);
        subMenuRecyclerView = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecyclerView, cameraHost.isVideoMode());
        patternAdapter.setItemTouchListener(touchListener);
        setupRecyclerView.close();
    }

    protected void setupPatternTriggers() {
        ItemEventAdapter.OnTriggerListener onPatternTrigger = new ItemEventAdapter.OnTriggerListener() {

            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                // Tapping the already selected pattern, or any tap while makeupCtrl is locked, is
                // consumed (returns true) without changes.
                if (holder.getItemPosition() == patternAdapter.getSelectedPosition()) { return true; }
                if (makeupCtrl.isLocked()) { return true; }

                LiveBaseFragment.logTryoutShown();
                onPatternSelected(holder.getItemPosition());
                return true;
            }
        };
        // Registered only for the PATTERN view type; other view types in the pattern list get no
        // trigger from here.
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), onPatternTrigger);
    }

    /**
     * A pattern choice applies at once, with no reload. If no palette is selected,
     * ensurePaletteSelection picks one so the pattern has colors; the selected palette is then
     * pushed to skuUnit after the pattern, and the current selection applied.
     */
    public void onPatternSelected(int index) {
        patternAdapter.setSelectedPosition(index);
        RecyclerViewScrollUtils.smoothScrollToPosition(subMenuRecyclerView, index);

        SkuUnit2.Pattern2 p = patternAdapter.getSelectedItem().getPattern();
        skuUnit.setPattern(p);

        ensurePaletteSelection();
        if (paletteAdapter.hasSelection()) {
            SkuUnit2.Palette palette2 = paletteAdapter.getSelectedItem().getPalette();
            onColorsChanged(palette2.getColors());
            loadColorPicker();
            skuUnit.setPalette(palette2);
        }

        updateExclusiveActionButton();
        updatePreview();
        applyCurrentSelection();
        // update purchase section after apply
        if (isBallMode || isShopping) {
            updatePurchaseBottomBar();
        }
    }

    /**
     * Both a palette and a pattern must be selected; refreshPanel uses this to choose between the
     * preview path and applyCurrentEffect.
     */
    boolean areItemsReady() {
        return paletteAdapter.hasSelection() &&
                patternAdapter.hasSelection();
    }

    /**
     * Example: with nothing selected, the adapter moves to firstNonDefaultPosition, skipping its
     * default item.
     */
    void ensurePaletteSelection() {
        if (paletteAdapter.hasSelection()) { return; }
        paletteAdapter.setSelectedPosition(paletteAdapter.firstNonDefaultPosition());
    }

    /**
     * Registers one trigger for COLOR items and one for the NONE item; both swallow taps on the
     * selected item and taps while makeupCtrl is locked.
     */
    void setupPaletteTriggers() {
        ItemEventAdapter.OnTriggerListener onPaletteTrigger = new ItemEventAdapter.OnTriggerListener() {

            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                if (holder.getItemPosition() == paletteAdapter.getSelectedPosition()) { return true; }
                if (makeupCtrl.isLocked()) { return true; }

                LiveBaseFragment.logTryoutShown();
                onPaletteSelected(holder.getItemPosition());
                return true;
            }
        };
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), onPaletteTrigger);

        ItemEventAdapter.OnTriggerListener onNoneTrigger = new ItemEventAdapter.OnTriggerListener() {

            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                if (holder.getItemPosition() == paletteAdapter.getSelectedPosition()) { return true; }
                if (makeupCtrl.isLocked()) { return true; }

                LiveBaseFragment.logTryoutShown();
                // The none item clears the pattern list and skuUnit via selectPaletteItem before
                // anything is applied.
                selectPaletteItem(holder.getItemPosition());

                applyCurrentEffect();

                // Empty pattern, color and palette tags are applied after applyCurrentEffect.
                applyLiveEffect("", "", "");
                return true;
            }
        };
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), onNoneTrigger);
    }

    /**
     * When skuUnit has no effect and the subclass does not ask for a reload, the current pattern
     * list is kept and only the selection is restored on the calling thread; otherwise the list is
     * rebuilt first and selectInitialPattern runs on the main thread once it completes.
     */
    Completable reloadPatterns() {
        if (skuUnit.isNoEffect() && !shouldReloadPatterns()) {
            selectInitialPattern();
            return Completable.complete();
        }
        return initPatternRecyclerView()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::selectInitialPattern);
    }

    /**
     * An existing selection is kept; otherwise getDefaultPatternIndex is used. Scrolling happens
     * only if some pattern ends up selected.
     */
    private void selectInitialPattern() {
        if (!patternAdapter.hasSelection()) {
            patternAdapter.setSelectedPosition(getDefaultPatternIndex());
        }
        if (patternAdapter.hasSelection()) {
            RecyclerViewScrollUtils.scrollToPositionWhenReady(subMenuRecyclerView, patternAdapter.getSelectedPosition(), true);
        }
    }

    /**
     * The palette is written into skuUnit and marked user-changed before the patterns are rebuilt,
     * since the pattern list is read from skuUnit and the palette adapter. Preview, apply and the
     * purchase bar wait until the reload completes.
     */
    public void onPaletteSelected(int index) {
        selectPalette(index);

        markUserSelected();
        updateExclusiveActionButton();

        reloadPatterns().subscribe(
                RxObservers.onComplete(() -> {
                    updatePreview();
                    applyCurrentSelection();
                    if (isBallMode || isShopping) {
                        updatePurchaseBottomBar();
                    }
                })
        );
    }

    /**
     * Applies what the SKU unit holds when it was chosen (such as the SKU item the camera was opened on), not the
     * SKU's default: its palette is selected in the list with the first pattern, and applied. With no palette (the
     * "none" item) there is nothing to apply.
     */
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyCurrentEffect() {
        final String palette = skuUnit.getPalette().getGuid();
        // Example: a non-empty GUID with isChanged() false gives -1 and returns a future holding
        // null, as does a GUID the adapter cannot find.
        final int position = palette.isEmpty() || !skuUnit.isChanged() ? -1 : paletteAdapter.indexOfGuid(palette);
        if (position < 0) {
            return Futures.immediateFuture(null);
        }
        selectPalette(position);
        selectInitialPattern();
        // No pattern could be selected, so nothing is applied and the future holds null.
        if (!patternAdapter.hasSelection()) {
            return Futures.immediateFuture(null);
        }
        updatePreview();
        return applyEffect();
    }

    /**
     * Returns false without applying when makeupCtrl cannot apply. A missing pattern or palette
     * selection becomes an empty tag. The third argument is the palette's own GUID, while the
     * first two are SKU GUIDs.
     */
    protected boolean applyCurrentSelection() {
        if (!makeupCtrl.canApplyEffect()) {
            return false;
        }
        String patternTag = patternAdapter.hasSelection() ? patternAdapter.getSelectedItem().getPattern().getSkuGuid() : "";
        String colorTag = paletteAdapter.hasSelection() ? paletteAdapter.getSelectedItem().getPalette().getSkuGuid() : "";

        return applyLiveEffect(patternTag, colorTag, paletteAdapter.getSelectedItem().getPalette().getGuid());
    }

    /**
     * Keeps the adapter, the list's scroll position, skuUnit and the color listeners in step;
     * patterns are left untouched.
     */
    void selectPalette(int postion) {
        paletteAdapter.setSelectedPosition(postion);
        RecyclerViewScrollUtils.smoothScrollToPosition(paletteRecyclerView, postion);
        SkuUnit2.Palette palette2 = paletteAdapter.getSelectedItem().getPalette();
        skuUnit.setPalette(palette2);
        onColorsChanged(palette2.getColors());
    }

    /**
     * isChanged gates applyCurrentEffect: until it is set, that method applies nothing.
     */
    void markUserSelected() {
        skuUnit.setChanged(true);
    }

    /**
     * Puts the panel in the none state at the given position (0 in resetEffect): patterns emptied,
     * skuUnit selection cleared, color picker hidden. In ball mode the add-to-cart button is set
     * to prompt for a product.
     */
    void selectPaletteItem(int index) {
        paletteAdapter.setSelectedPosition(index);
        patternAdapter.clearItems();
        updateExclusiveActionButton();
        refreshSelectionUi();
        skuUnit.clearSelection();
        if (isBallMode) {
            setAddToCartState(true);
        }
        onNoneSelected();
        hideColorPicker();
        if (VideoConsultationUtility.isEnabled()) {
            // With video consultation enabled, patterns are reloaded in the background and handed
            // to the pattern adapter; this path does not update the pattern list's visibility.
            Single.fromCallable(this::getPatterns)
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .flatMap(this::updatePatterns)
                    .subscribe(RxObservers.empty());
        }
    }

    private SingleSource<List<PatternItemSource.PatternItem>> updatePatterns(List<SkuUnit2.Pattern2> patterns) throws Exception {
        return patternAdapter.loadPatterns(patterns);
    }

    /**
     * True only after setupRecyclerView has run and found the sub-menu list.
     */
    private boolean areViewsReady() {
        return paletteAdapter != null &&
                patternAdapter != null &&
                paletteRecyclerView != null &&
                subMenuRecyclerView != null;
    }

    @Override
    public void resetEffect() {
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }

        // Before the views exist or without a skuUnit this returns quietly.
        if (!areViewsReady() || skuUnit == null) {
            return;
        }

        // Order: select position 0 and scroll to it, then reset the UI, then restore skuUnit's
        // defaults.
        selectPaletteItem(0);
        RecyclerViewScrollUtils.scrollToPosition(paletteRecyclerView, 0);

        resetUiForNoEffect();
        skuUnit.resetToDefault();
    }

    /**
     * With a saved live setting for this beauty mode, a template built from it is applied and
     * errors are only logged. Without one, the palette falls back to the adapter's default item
     * and the list is refreshed, reloading consultation products when a beauty advisor is in
     * consultation.
     */
    @Override
    public final void onEffectSettingChanged() {
        if (skuUnit != null && !TextUtils.isEmpty(CameraModeCtrl.getLiveSetting(getBeautyMode()))) {
            applyTemplate(false, TemplateItem.fromLiveSetting(LiveLookManager.getInstance(), getBeautyMode(), getSubType()))
                    .subscribe(Functions.EMPTY_ACTION, e -> logEffectSettingError(e));
        } else {
            if (paletteAdapter != null) {
                // Selects the position of the adapter's default palette item; nothing is applied
                // here.
                paletteAdapter.setSelectedPosition(paletteAdapter.indexOfPalette(paletteAdapter.defaultItem.getPalette()));

                if (makeupCtrl.isBeautyAdvisor() && makeupCtrl.isInConsultation()) {
                    Map<String, QueryProductBySkuResponse> temp = VideoConsultationUtility.getInstance().getProducts();
                    paletteAdapter.setConsultationProducts(temp, applyEffectCtrl);
                } else {
                    paletteAdapter.notifyItemsChanged();
                }
            }
            refreshSelectionUi();
        }
    }

    private static void logEffectSettingError(Throwable e) throws Exception {
        Log.error(TAG, "onEffectSettingChanged", e);
    }

    /**
     * Only left and right flings move the palette. Flings are ignored while the list is empty or
     * LiveMakeupCtrl is busy.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (direction != FlingGestureListener.Direction.LEFT &&
                direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        final ColorListAdapter target = getPaletteAdapter();
        if (target == null || target.getItemCount() == 0) { return; }
        if (LiveMakeupCtrl.isBusy()) { return; }

        // With no selection the search starts as if item 0 were selected; minIndex 1 keeps
        // position 0 out of the cycle.
        Collection<Integer> initialSet = target.hasSelection() ? target.getSelectedPositions() : Collections.singleton(0);
        int nextIndex = findNextIndex(direction, 1, target.getItemCount(), initialSet);
        // -1 means no position is left to move to, so the selection stays.
        if (nextIndex == -1) { return; }

        RecyclerViewScrollUtils.scrollToPosition(createRecyclerView(), nextIndex);
        onPaletteSelected(nextIndex);
    }

    /**
     * A left fling, or a group whose max and min differ by more than 1, starts from the group's
     * max; otherwise from its min. Left moves +1 and right moves -1, wrapping between minIndex and
     * count - 1. Example: count 5, minIndex 1, group {1}, RIGHT: 1 - 1 = 0 < 1, wraps to 4. Group
     * {4}, LEFT: 5 >= 5, wraps to 1. With minIndex >= count the upper wrap gives -1.
     */
    public static int findNextIndex(FlingGestureListener.Direction direction, int minIndex, int count, Collection<Integer> groupIndices) {
        try {
            int max = Collections.max(groupIndices);
            int min = Collections.min(groupIndices);
            int selectIndex = max - min > 1 || direction == FlingGestureListener.Direction.LEFT ?
                    max : min;
            int noCircleNext = selectIndex + (direction == FlingGestureListener.Direction.LEFT ? 1 : -1);
            if (noCircleNext < minIndex) {
                noCircleNext = count - 1;
            }
            if (noCircleNext >= count) {
                noCircleNext = minIndex < count ? minIndex : -1;
            }
            return noCircleNext;
        } catch (Throwable ignore) { }
        return minIndex;
    }

    @Override protected CameraPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override protected final RecyclerView getPatternRecyclerView() {
        return subMenuRecyclerView;
    }

    /**
     * The top spacer's visibility is always the opposite of the pattern list's;
     * getPanelHeightFactor reads the list's visibility for the panel height.
     */
    void setPatternVisible(boolean visible) {
        getPatternRecyclerView().setVisibility(visible ? View.VISIBLE : View.GONE);
        findView(R.id.liveColorContainerViewTopSpace).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override protected void updateMenu(boolean needToApply) {
        Log.debug(TAG, "updateMenu needToApply: " + needToApply, new NotAnError());

        TraceLogger.TraceSection updateMenu = TraceLogger.begin(TAG, "updateMenu");

        TraceLogger.TraceSection initRecyclerView = TraceLogger.begin(TAG, "initRecyclerView");
        // Both lists are rebuilt; once the pattern load completes, the panel is refreshed on the
        // main thread and the trace sections are closed.
        initRecyclerViews().observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxObservers.onComplete(() -> {
                    initRecyclerView.close();
                    refreshPanel(needToApply);
                    Log.debug(TAG, "end of updateMenu");
                    updateMenu.close();
                }));
    }

    /**
     * With both lists selected: needToApply only updates the preview; otherwise a dirty
     * lastSettings updates the preview once, and the product name and color number are shown. With
     * either missing, the no-effect UI is shown and, if needToApply, applyCurrentEffect runs, its
     * future handed to applyEffectCtrl.syncApply when makeupCtrl.shouldSyncApply(). The purchase
     * bar and layout height are refreshed last.
     */
    protected void refreshPanel(boolean needToApply) {
        TraceLogger.TraceSection updateExclusiveActionBtn = TraceLogger.begin(TAG, "updateExclusiveActionBtn");
        updateExclusiveActionButton();
        updateExclusiveActionBtn.close();

        TraceLogger.TraceSection areItemsReady = TraceLogger.begin(TAG, "areItemsReady");
        boolean areItemsReady1 = areItemsReady();
        areItemsReady.close();

        if (areItemsReady1) {
            if (needToApply) {
                TraceLogger.TraceSection updatePreview = TraceLogger.begin(TAG, "updatePreview");
                updatePreview();
                updatePreview.close();
            }
            else {
                if (lastSettings.isDirty()) {
                    updatePreview();
                    // Resetting to emptySettings means the dirty preview is replayed only once.
                    lastSettings = emptySettings;
                }
                TraceLogger.TraceSection showProductNameAndColorNumber = TraceLogger.begin(TAG, "showProductNameAndColorNumber");
                showProductName(skuUnit);
                showColorNumber();
                showProductNameAndColorNumber.close();
            }
        }
        else {
            TraceLogger.TraceSection resetUiForNoEffect = TraceLogger.begin(TAG, "resetUiForNoEffect");
            resetUiForNoEffect();
            resetUiForNoEffect.close();
            if (needToApply) {
                TraceLogger.TraceSection needToApply1 = TraceLogger.begin(TAG, "needToApply");
                if (makeupCtrl.shouldSyncApply()) {
                    ListenableFuture<ApplyEffectCtrl.EffectTask> applyTask = applyCurrentEffect();
                    applyEffectCtrl.syncApply(applyTask);
                }
                else {
                    applyCurrentEffect();
                }
                needToApply1.close();
            }
        }
        // update purchase section after apply
        if (isBallMode || isShopping) {
            TraceLogger.TraceSection updatePurchaseBottomBar = TraceLogger.begin(TAG, "updatePurchaseBottomBar");
            updatePurchaseBottomBar();
            updatePurchaseBottomBar.close();
        }
        TraceLogger.TraceSection triggerLayoutHeightChanged = TraceLogger.begin(TAG, "triggerLayoutHeightChanged");
        // Runs last so the height is worked out after the purchase bar and lists have been
        // updated.
        triggerLayoutHeightChanged();
        triggerLayoutHeightChanged.close();
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView context, boolean isLive) {
        // Builds on the subMenuRecyclerView field rather than the passed list; setupRecyclerView
        // passes that same field, and its boolean named isLive receives cameraHost.isVideoMode().
        return new CameraPatternAdapter.LivePatternAdapter(this, subMenuRecyclerView, isLive);
    }

//------------------------- SkuPanel --------------------------------------------------------------

    SkuPanel.SkuPanelListener skuPanelListener = new TryoutListener();

    /**
     * Returns the same TryoutListener instance for the panel's lifetime.
     */
    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }

    /**
     * Debug log of the action, with a NotAnError whose message carries the beauty mode.
     */
    void logFabric(String action) {
        Log.debug(TAG, action, new NotAnError("logFabricFor121223, beautyMode: " + getBeautyMode()));
    }

    @Override
    public void onDestroyView() {
        logFabric("onDestroyView");
        super.onDestroyView();
    }

    /**
     * Both index lookups delegate to the adapters, so they need setupRecyclerView to have run.
     */
    public int getPaletteIndex(String tag) {
        return paletteAdapter.indexOf(tag);
    }

    public int getPatternIndex(String tag) {
        return patternAdapter.indexOf(tag);
    }

    /**
     * With no effect, hides the bar. Otherwise it first disables add-to-cart and clears the
     * prices, then picks the pattern or palette SKU by beauty mode, and binds a cached product or
     * queries the store. A reply is cached and bound only if the same item is still selected when
     * it arrives, so a late reply for an earlier selection is dropped; a selected default item
     * gets the pick-a-product prompt instead.
     */
    protected void updatePurchaseBottomBar() {
        if (skuUnit.isNoEffect()) {
            // hide when no effect selected
            if (purchaseBottomBar != null) {
                purchaseBottomBar.setVisibility(View.GONE);
            }
        }
        else {
            // set state to cannot add to cart
            setAddToCartState(false);

            // track tag name
            final String targetSku;
            if (SkuTemplateUtils.isPatternSku(getBeautyMode())) {
                targetSku = skuUnit.getPattern().getSkuGuid();
            }
            else {
                targetSku = skuUnit.getPalette().getSkuGuid();
            }

            if (!TextUtils.isEmpty(targetSku)) {
                // cache
                if (productCache.containsKey(targetSku)) {
                    bindProduct(productCache.get(targetSku));
                }
                else { // query remote
                    // The query is for a single SKU, so only the first result is used.
                    final List<String> tagList = Collections.singletonList(targetSku);

                    AsyncHelper.addCallback(
                            NetworkStore.INSTANCE.queryProductBySku(tagList),
                            new FutureCallback<List<QueryProductBySkuResponse>>() {
                                @Override
                                public void onSuccess(List<QueryProductBySkuResponse> result) {
                                    if (CollectionUtils.isEmpty(result)) {
                                        // An empty reply goes to onFailure, which leaves
                                        // add-to-cart disabled.
                                        onFailure(new Throwable("QueryProductBySku returns null"));
                                        return;
                                    }
                                    QueryProductBySkuResponse response = result.get(0);

                                    if (SkuTemplateUtils.isPatternSku(getBeautyMode())) {
                                        if (patternAdapter != null && patternAdapter.getSelectedItem() != null) {
                                            if (patternAdapter.isDefaultItem(patternAdapter.getSelectedItem())) {
                                                setAddToCartState(true);
                                            }
                                            else {
                                                // make sure SKU name and price are matching
                                                if (patternAdapter.getSelectedItem().getPattern().getSkuGuid().equals(targetSku)) {
                                                    bindProduct(response);
                                                    productCache.put(targetSku, response);
                                                }
                                            }
                                        }
                                        else {
                                            // A missing adapter or selection counts as a failure;
                                            // the message records which one.
                                            onFailure(new IllegalStateException(
                                                    "Pattern adapter: " + patternAdapter +
                                                            (patternAdapter != null ?
                                                                    " , active pattern: " + patternAdapter.getSelectedItem() :
                                                                    "")));
                                        }
                                    }
                                    else {
                                        if (paletteAdapter != null && paletteAdapter.getSelectedItem() != null) {
                                            if (paletteAdapter.isDefaultItem(paletteAdapter.getSelectedItem())) {
                                                setAddToCartState(true);
                                            }
                                            else {
                                                // make sure SKU name and price are matching
                                                if (paletteAdapter.getSelectedItem().getPalette().getSkuGuid().equals(targetSku)) {
                                                    bindProduct(response);
                                                    productCache.put(targetSku, response);
                                                }
                                            }
                                        }
                                        else {
                                            onFailure(new IllegalStateException(
                                                    "Palette adapter: " + paletteAdapter +
                                                            (paletteAdapter != null ?
                                                                    " , active palette: " + paletteAdapter.getSelectedItem() :
                                                                    "")));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    Log.debug(TAG, "", throwable);
                                    setAddToCartState(false);
                                }
                            }
                    );
                }
            }
            else {
                ToastUtils.show(R.string.item_not_available);
            }
        }
    }

    /**
     * Does nothing once the activity is gone. Sold out shows the sold-out view and hides and
     * disables the add-to-cart button with no click action; otherwise the button adds the product
     * to the host's cart and sends a hair-cam or live-cam add-to-cart event depending on the
     * launching intent.
     */
    private void bindProduct(QueryProductBySkuResponse response) {
        if (ActivityUtils.isAlive(getActivity())) {
            animatePrices(response);

            if (soldOutView != null) {
                soldOutView.setVisibility(response.isSoldOut ?
                        View.VISIBLE :
                        View.GONE);
            }
            if (addToCartButton != null) {
                addToCartButton.setVisibility(response.isSoldOut ?
                        View.GONE :
                        View.VISIBLE);
                addToCartButton.setEnabled(!response.isSoldOut);
                addToCartButton.setOnClickListener(response.isSoldOut ?
                        null :
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // add product to shopping cart
                                if (cameraHost != null && cameraHost.getShoppingCartWidget() != null) {
                                    Long cartId = cameraHost.getShoppingCartWidget().getCartId();
                                    addToCart(response.productId, cartId);
                                }
                                if (getActivity() != null) {
                                    if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                                        new YMKHairCamEvent(YMKHairCamEvent.Operation.ADD_TO_CART)
                                                .setProduct(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid)
                                                .send();
                                    }
                                    else {
                                        new YMKLiveCamEvent(
                                                YMKLiveCamEvent.Operation.ADD_TO_CART, cameraHost.getEventMode(), cameraHost.getEventFeature())
                                                .setProduct(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid)
                                                .send();
                                    }
                                }
                            }
                        });
                if (addToCartText != null) {
                    // A marquee needs single-line, selected text; a repeat limit of -1 scrolls
                    // without end.
                    addToCartText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    addToCartText.setSingleLine(true);
                    addToCartText.setMarqueeRepeatLimit(-1);
                    addToCartText.setSelected(true);
                }
            }
            if (purchaseBottomBar != null) {
                purchaseBottomBar.setEnabled(true);
                purchaseBottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both price views share one 300 ms fade from 0.1 to full alpha. The original price is shown
     * only when both raw prices parse as floats and the original is higher: "20" against "15"
     * shows it, while equal prices or an unparsable value leave it hidden, as setAddToCartState
     * left it.
     */
    private void animatePrices(QueryProductBySkuResponse response) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());

        if (sellingPriceView != null) {
            sellingPriceView.setText(response.formattedSellingPrice);
            sellingPriceView.setVisibility(View.VISIBLE);
            startSellingAnimation(alphaAnimation);
        }
        if (originalPriceView != null) {
            originalPriceView.setText(response.formattedOriginalPrice);
            try {
                if (response.originalPrice != null && response.sellingPrice != null &&
                        Float.valueOf(response.originalPrice) > Float.valueOf(response.sellingPrice)) {
                    originalPriceView.setVisibility(View.VISIBLE);
                    startOriginalAnimation(alphaAnimation);
                }
            } catch (NumberFormatException ignored) { }
        }
    }

    private void startSellingAnimation(AlphaAnimation alphaAnimation) {
        sellingPriceView.startAnimation(alphaAnimation);
    }

    private void startOriginalAnimation(AlphaAnimation alphaAnimation) {
        originalPriceView.startAnimation(alphaAnimation);
    }

    /**
     * Each call clears and hides both prices and the sold-out view and leaves the button visible.
     * true: the button is enabled but only shows a dialog asking the user to pick a product;
     * false: the button is disabled with no click action.
     */
    void setAddToCartState(boolean canAddToCart) {
        if (sellingPriceView != null) {
            sellingPriceView.setText("");
            sellingPriceView.setVisibility(View.GONE);
        }
        if (originalPriceView != null) {
            originalPriceView.setText("");
            originalPriceView.setVisibility(View.GONE);
        }
        if (addToCartButton != null) {
            if (canAddToCart) {
                // ask the user to pick a product first
                addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ActivityUtils.isAlive(getActivity())) {
                            new AlertDialog.Builder(getActivity())
                                    .withoutTitle()
                                    .setMessage(R.string.ycs_please_select_a_product)
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
                addToCartButton.setEnabled(true);
            }
            else {
                addToCartButton.setOnClickListener(null);
                addToCartButton.setEnabled(false);
            }
            addToCartButton.setVisibility(View.VISIBLE);
        }
        if (soldOutView != null) {
            soldOutView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the product to the given cart remotely. On a non-null reply, and only if the activity
     * still passes the permission check, the cart widget gets the returned cart id and quantity
     * and a toast is shown; failures are only logged.
     */
    private void addToCart(String productId, Long cartId) {
        AsyncHelper.addCallback(
                NetworkStore.INSTANCE.addProduct(productId, cartId),
                new FutureCallback<AddProductResponse>() {
                    @Override
                    public void onSuccess(AddProductResponse result) {
                        if (result != null &&
                                PermissionChecker.forActivity(getActivity()).pass()) {
                            cameraHost.getShoppingCartWidget().updateCart(result.cartId, result.totalQuantity);
                            ToastUtils.showCustom(getActivity(), R.layout.add_to_cart);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.debug(TAG, "", throwable);
                    }
                }
        );
    }

    /**
     * Consultation add-to-cart for the panel button: the product comes from
     * VideoConsultationUtility's products, not productCache. It logs and stops when the cart
     * widget or product id is missing, shows a sold-out toast, or sends the tryout event and adds
     * the product after marking it pending.
     */
    private class AddToCartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // add product to shopping cart
            ShoppingCartWidget shoppingCartWidget = cameraHost.getShoppingCartWidget();

            // select tag name
            String targetSku;
            // Needs a selected pattern or palette item, chosen by beauty mode as in
            // updatePurchaseBottomBar.
            if (SkuTemplateUtils.isPatternSku(getBeautyMode())) {
                targetSku = (patternAdapter.getSelectedItem()).getPattern().getSkuGuid();
            }
            else {
                targetSku = (paletteAdapter.getSelectedItem()).getPalette().getSkuGuid();
            }

            // find response in cached items
            QueryProductBySkuResponse response = VideoConsultationUtility.getInstance().getProduct(targetSku);

            // The SKU lookup above runs first; the widget check only decides whether anything is
            // added.
            if (shoppingCartWidget == null) {
                Log.error(TAG, "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
                return;
            }
            if (response == null || TextUtils.isEmpty(response.productId)) {
                Log.error(TAG, "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + response);
                return;
            }
            if (response.isSoldOut) {
                ToastUtils.showCustom(getActivity(), R.layout.sold_out);
            }
            else {
                CameraPatternPalettePanel.this.sendTryoutEvent(YMK1To1TryoutEvent.Operation.ADD_CART);
                if (response.productId != null) {
                    shoppingCartWidget.setPendingProduct(response.productId);
                    shoppingCartWidget.addProduct(response.productId);
                }
            }
        }
    }


    @Override
    protected void initPanelButton() {
        // shopping panel button
        this.panelButton.bindClickListener(new AddToCartClickListener());
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getPanelButtonType() {
        return isVideoConsultation ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART :
                VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /** The palette list's adapter; isVideoMode: the camera records video. */
    protected abstract CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode);

    /** The palette position the list starts on: the SKU unit's palette; -1 for none. */
    protected int computeSelectedIndex() {
        return paletteAdapter.indexOfPalette(skuUnit.getPalette());
    }

    /**
     * Hook run in initPatternRecyclerView before the pattern list is emptied and reloaded; does
     * nothing here.
     */
    void prepareForPatterns() {
        // for override
    }

    /**
     * Hook: returning true makes reloadPatterns rebuild the list even when skuUnit has no effect.
     */
    boolean shouldReloadPatterns() {
        return false;
    }

    @Override
    public void refreshState() {
        // for override
    }

    /**
     * Shared by both adapters. For a consultation user who is not the beauty advisor, each touch
     * on an item is fed to the gesture detector and consumed by returning true; a confirmed single
     * tap shows the ask-your-advisor hint. All other users' touches pass through.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the detector receiving the gesture, which it
                // needs to confirm a single tap.
                return true;
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (applyEffectCtrl.getHintView() != null) {
                    applyEffectCtrl.getHintView().showHint(R.string.ask_your_beauty_advisor_for_help);
                }
                return true;
            }
        });
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (makeupCtrl.isInConsultation() && !makeupCtrl.isBeautyAdvisor()) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
            return false;
        }
    };
}
