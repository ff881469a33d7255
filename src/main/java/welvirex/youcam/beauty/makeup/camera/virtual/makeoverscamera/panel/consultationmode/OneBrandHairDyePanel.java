/*
 * Drives live hair dye try-on in two modes: a single color picked from a palette and tuned with
 * color and shine seek bars, or a two-color sku set picked from a grid. Both modes share
 * skuSeriesController as the record of what is selected. createFilter reads whichever mode is
 * active, stores the live setting in PanelDataCenter, and applies the effect through
 * ApplyEffectCtrl, blocking until it is done. toObservable loads sku sets, then reveals the tab
 * strip and builds the grid. applyIfReady restores either a default single color or the current
 * look's sku set. setupLiveCamViews must run before setPanelEnabled, because it creates the tabs
 * and the palette adapter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MultiColorParams;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SkuSetProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.FeatureGate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset.HairDyeSkuSetAdapter;

public final class OneBrandHairDyePanel extends OneBrandBasePanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }

    /**
     * The initializer passes this while the panel is still being constructed, so the listener is
     * bound to this panel instance from the start.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new OneBrandHairDyeSkuListener(this);

    private View mainMenuView;

    private SeekBarUnit colorSeekBar;

    private SeekBarUnit shineSeekBar;

    private RecyclerView multiColorGridView;

    private HairDyeSkuSetAdapter multiColorAdapter;

    private ViewFlipper categoryFlipper;

    private MultiColorTabUnit categoryTabUnit;

    /**
     * Holds exactly two tabs. Selecting the single-color tab reaches onTabSelected, and selecting
     * the two-color tab reaches onTabDeselected, so a subclass handles each tab's selection
     * through its own hook.
     */
    private abstract static class MultiColorTabUnit extends FeatureTabUnit {
        private final View selectedTabView;
        private final SingleColorTab singleColorTab;
        private final TwoColorTab twoColorsTab;
        private final List<FeatureTabUnit.Tab> tabs;

        MultiColorTabUnit(@NonNull final View root) {
            super(root);

            // Only this view is hidden or shown by setTabVisibility. The panel keeps it GONE until
            // the sku set loading chain has found usable sets.
            selectedTabView = root.findViewById(R.id.selectedTab);

            singleColorTab = new SingleColorTab() {
                @Override
                public void onTabSelected(@NonNull View v, int p, boolean firstSelect) {
                    MultiColorTabUnit.this.onTabSelected(v, p, firstSelect);
                }
            };

            twoColorsTab = new TwoColorTab() {
                @Override
                public void onTabSelected(@NonNull View v, int p, boolean firstSelect) {
                    MultiColorTabUnit.this.onTabDeselected(v, p, firstSelect);
                }
            };

            // The list is fixed-size, and its order defines the tab order returned by getTabs.
            tabs = Arrays.asList(singleColorTab, twoColorsTab);
        }

        @NonNull
        @Override
        protected List<FeatureTabUnit.Tab> getTabs() {
            return tabs;
        }

        final void setTabVisibility(int visibility) {
            selectedTabView.setVisibility(visibility);
        }

        abstract void onTabSelected(@NonNull View v, int p, boolean firstSelect);

        abstract void onTabDeselected(@NonNull View v, int p, boolean firstSelect);

        private abstract static class SingleColorTab extends FeatureTabUnit.Tab {
            SingleColorTab() {
                super(R.id.room_tab_single_color);
            }

            @Nullable
            @Override
            protected String getFeatureTabName() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_single_color);
            }
        }

        private abstract static class TwoColorTab extends FeatureTabUnit.Tab {
            TwoColorTab() {
                super(R.id.room_tab_two_colors);
            }

            @Nullable
            @Override
            protected String getFeatureTabName() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView as well as being returned.
        return rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand_hair_dye, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hair dye live setting is switched on here and off again in onDestroy, but only while
        // FeatureGate is disabled, so the two calls stay paired.
        if (! FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getLiveSettings().setHairDyeEnabled(true);
        }
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (! FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getLiveSettings().setHairDyeEnabled(false);
        }
    }

    @Nullable
    @Override
    protected CLMakeupLiveFilter createFilter() {
        // When there is no live filter yet, nothing is built or applied and the caller gets null.
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        }

        String preColorId = "";
        String preSkuId = "";
        String preSkuSetId = "";
        List<YMKPrimitiveData.Color> colorList = new ArrayList<>();
        MultiColorParams.Builder colorParamBuilder = new MultiColorParams.Builder();
        SkuSetUnit.SkuSetHolder holder;

        // Two-color (sku set) mode
        if ("SKU_SET_SKU_ID".equals(skuSeriesController.getSku().getGuid())) {
            // The palette clear is posted to the UI thread, so adapter changes happen there
            // whichever thread createFilter runs on.
            AppContext.runOnUiThread(this::clearPaletteSelection);
            holder = skuSeriesController.getSkuSetUnit().getSelectedSkuSet();
            preSkuSetId = SkuSetUnit.getSkuSetGuid(holder);

            List styles = new ArrayList<>();
            float ombreRange = 0;
            float lineOffset = 0;

            // For EMPTY_HOLDER, styles and colorList stay empty and range and offset stay 0, so
            // the effect gets no color entries.
            if (holder != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {
                SkuSetSupportedPattern pattern = holder.getPrimaryPattern();
                colorList.addAll(SkuSetUnit.getPatternColors(pattern));
                styles = SkuSetUnit.SkuSetHolder.getPaletteGuids(pattern);

                if (pattern != null) {
                    preSkuId = pattern.getPatternGuid();
                    String range = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    String offset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    // Missing metadata keys fall back to 0. A stored range of "0.4" becomes 0.4f.
                    // A non-numeric string makes Float.valueOf throw NumberFormatException.
                    ombreRange = Float.valueOf(range == null ? "0" : range);
                    lineOffset = Float.valueOf(offset == null ? "0" : offset);
                }
            }
            colorParamBuilder.setColorEntries(MultiColorParams.toColorEntries(styles, colorList)).setOmbreLineOffset(lineOffset).setOmbreRange(ombreRange);
        }
        else {
            // Single-color mode needs a valid selection. Without one, no effect is built.
            if (! hasValidSelection()) {
                return null;
            }

            AppContext.runOnUiThread(this::clearSkuSetSelection);

            holder = null;

            if (paletteAdapter.getSelectedItem() != null) {
                preColorId = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
            }

            // When there is no color for the current selection, the hair dye effect is cleared and
            // the caller gets null.
            YMKPrimitiveData.Color colorItem = getDefaultColorItem(skuSeriesController, getBeautyMode(), paletteAdapter);
            if (colorItem == null) {
                PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
                return null;
            }

            // The current slider positions become the color's intensity and shine. Both start at
            // 50 in initSeekBars.
            colorItem.setIntensity(colorSeekBar.getProgress());
            colorItem.setShineIntensity(shineSeekBar.getProgress());
            colorList.add(colorItem);

            // There is one color entry, keyed by the palette guid. That guid is "" when the
            // palette has no selected item.
            List<String> styleList = Collections.singletonList(preColorId);
            colorParamBuilder.setColorEntries(MultiColorParams.toColorEntries(styleList, colorList));
        }

        // Fields unused by the active mode stay "". In sku set mode that is the palette guid; in
        // single-color mode it is the pattern and sku set guids.
        ApplyEffectCtrl.EffectBuilder updateInfo = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(preSkuId)
                .setPaletteGuid(preColorId)
                .setSkuSetGuid(preSkuSetId)
                .setColors(colorList)
                .setMultiColorParams(colorParamBuilder.build());

        // holder is non-null only in sku set mode, where it may be EMPTY_HOLDER, and there the
        // setting is stored together with the set guid.
        if (holder != null) {
            PanelDataCenter.setLiveSetting(
                    getBeautyMode(),
                    updateInfo.buildSetting(0),
                    SkuSetUnit.getSkuSetGuid(holder));
        }
        else {
            PanelDataCenter.setLiveSetting(
                    getBeautyMode(),
                    updateInfo.buildSetting(0));
        }

        ApplyEffectCtrl.EffectTask param = updateInfo.build();

        try {
            // get() blocks the calling thread until the effect is applied. An interruption or
            // failure is logged and yields null instead of the filter.
            cameraHost.getApplyEffectCtrl().apply(param).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandFoundationPanel", "", e);
            return null;
        }
        return filter;
    }


    /**
     * multiColorAdapter stays null until initMultiColorGrid runs, hence the null check.
     */
    private void clearSkuSetSelection() {
        skuSeriesController.clearSkuSet();
        HairDyeSkuSetAdapter adapter = multiColorAdapter;
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Expects paletteAdapter to exist already, which findMainMenu ensures.
     */
    private void clearPaletteSelection() {
        skuSeriesController.clearSku();
        paletteAdapter.clearSelection();
    }

    @Override
    protected void setupLiveCamViews() {
        super.setupLiveCamViews();

        mainMenuView = findViewById2(R.id.live_makeup_main_menu);

        initCategoryTabs();

        findMainMenu();
    }

    @Override
    protected io.reactivex.Single<Boolean> toObservable(final boolean needTryout) {
        // Emits needTryout on the main thread after the loading chain completes. If the sku list
        // fails isSkuListValid, the chain completes without building the grid and still emits
        // needTryout.
        return createSkuLoadingChain(skuSeriesController.getSkuSetUnit())
                .toSingleDefault(needTryout)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    protected void applyIfReady(final boolean needTryout) {
        // Three cases. With no controller content and no look, nothing happens. With no look id, a
        // default single color is selected. Otherwise the two-color tab opens and the look's sku
        // set is picked by its index in the grid.
        String liveLookId = LiveLookManager.getInstance().getLookGuid(getBeautyMode());
        boolean isDyeMode = skuSeriesController.isInitialized() && ! skuSeriesController.isEmpty();
        if (! isDyeMode && TextUtils.isEmpty(liveLookId)) {
            return;
        }

        if (TextUtils.isEmpty(liveLookId)) {
            setPanelEnabled(needTryout);
            skuSeriesController.selectDefault();
        }
        else {
            categoryTabUnit.selectTab(categoryTabUnit.twoColorsTab);
            SkuSetUnit.SkuSetHolder preSkuSetHolder = skuSeriesController.getSkuSetUnit().getSkuSetHolder(liveLookId);
            onMultiColorIndexChanged(multiColorAdapter.indexOfSku(preSkuSetHolder));
        }
    }

    /**
     * The EMPTY grid item resets the panel and hides the sku set info. Any other item selects its
     * sku set, shows that set's info, and rebuilds the filter immediately.
     */
    private void onMultiColorIndexChanged(int previousIndex) {
        multiColorAdapter.setSelectedPosition(previousIndex);
        HairDyeSkuSetAdapter.HairDyeSkuItem data = multiColorAdapter.getSelectedItem();
        skuSeriesController.refreshSkuSet();

        if (data == HairDyeSkuSetAdapter.HairDyeSkuItem.EMPTY) {
            resetAndApply();
            setUpFromIntent();
        }
        else {
            selectSkuSet(data.getSku());
            showSkuInfo(skuSeriesController.getSkuSetUnit());
            createFilter();
        }
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        // Each call rebuilds the seek bars and the palette. A selected position of -1 means
        // nothing is chosen, so nothing is applied. enabled only controls whether the filter is
        // loaded afterwards.
        initSeekBars();
        setupPalette();
        syncSelections();

        if (paletteAdapter.getSelectedPosition() != -1) {
            applySeriesItem(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
            if (enabled) {
                loadFilterAsync();
            }
        }
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    /**
     * The hair dye panel shows no pattern list, so the pattern adapter and recycler view getters
     * return null.
     */
    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView rv) {
        return null;
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    /**
     * Creates a fresh palette adapter on every call. Because setupPalette calls this, each
     * setPanelEnabled replaces the adapter, and bindMultiColorGrid then reattaches its listeners.
     */
    private void findMainMenu() {
        paletteRecyclerView = getRecyclerView();
        paletteAdapter = createPaletteAdapter();
    }

    private void setupPalette() {
        findMainMenu();
        // Actions and items are attached before the adapter is set on the RecyclerView.
        new SkuUnit(skuSeriesController.getPanel()).attachActions(paletteAdapter);
        paletteAdapter.setItems(skuSeriesController.getPalettes());
        paletteRecyclerView.setAdapter(paletteAdapter);
        bindMultiColorGrid();
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    private void bindMultiColorGrid() {
        // Listeners are keyed by view-type ordinal: COLOR items select their index, and NONE items
        // reset the panel.
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), this::onColorItemClicked);
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), this::onNoneItemClicked);
    }

    private boolean onColorItemClicked(ItemEventAdapter.BaseViewHolder pair) {
        // The sku set selection is cleared first, so only one mode stays active.
        clearSkuSetSelection();
        setMenuIndex(pair.getItemPosition());
        return true;
    }

    private boolean onNoneItemClicked(ItemEventAdapter.BaseViewHolder pair) {
        clearSkuSetSelection();
        resetAndApply();
        return true;
    }

    @Override
    protected void setPatternIndex(int patternIndex) {

    }

    @Override
    protected void setMenuIndex(int menuIndex) {
        // Order matters here. The position is selected and scrolled to, the palette and its
        // metadata are applied, and the sku is activated and stored. Only then are the seek bar
        // values loaded for it. The filter is built once that load completes, so it uses the
        // loaded intensities.
        paletteAdapter.setSelectedPosition(menuIndex);
        RecyclerViewScrollUtils.scrollToPosition(paletteRecyclerView, menuIndex);

        SkuUnit2.Palette childItem = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
        applySeriesItem(childItem);
        applyMetadata(childItem.getSkuInfo());

        skuSeriesController.onSkuActivated(childItem.getSkuInfo());
        skuSeriesController.setPalette(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());

        HairDyePanel.loadSeekBarValues(skuSeriesController, colorSeekBar, shineSeekBar)
                .subscribe(RxObservers.onComplete(this::loadFilterAsync));
    }

    @Override
    protected boolean isPatternMode() {
        return true;
    }

    @Override
    protected void resetAndApply() {
        super.resetAndApply();

        // Despite its name, this sets visibility. 4 is Android's View.INVISIBLE, so the seek bars
        // are hidden.
        setSeekBarsValue(4);

        // Both the palette and, once it exists, the sku set grid go back to position 0, and the
        // sku set is cleared.
        paletteAdapter.setSelectedPosition(0);
        skuSeriesController.clearSkuSet();
        HairDyeSkuSetAdapter adapter = multiColorAdapter;
        if (adapter != null) {
            adapter.setSelectedPosition(0);
        }
    }

    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getHairDyeData();
    }

    @Override
    public void onSeriesVisibilityChanged(@NonNull SkuUnit2 unit, int visibility) {
        // When the series view is not visible, the menu, main menu and product info are shown;
        // when it is visible, they are hidden.
        setMenuVisible(visibility != View.VISIBLE);
        skuSeriesController.updateSeriesState();

        if (visibility != View.VISIBLE) {
            mainMenuView.setVisibility(View.VISIBLE);
            productInfoUnit.showItemInfo();
        }
        else {
            mainMenuView.setVisibility(View.INVISIBLE);
            productInfoUnit.hideItemInfo();
        }
    }

    private void initSeekBars() {
        // New units replace any earlier ones on each call. Only user-driven changes rebuild the
        // filter. The analytics event is sent only when isTracking is false.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean fromUser, boolean isTracking) {
                if (fromUser) {
                    createFilter();
                    if (!isTracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgressValue(50);
        colorSeekBar.setTitleText(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean fromUser, boolean isTracking) {
                if (fromUser) {
                    createFilter();

                    if (!isTracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        // Both bars start at 50 and are then registered with the controller, which
        // loadSeekBarValues later updates.
        shineSeekBar.setProgressValue(50);
        shineSeekBar.setTitleText(R.string.beautifier_hair_dye_shine);

        skuSeriesController.addSeekBars(colorSeekBar, shineSeekBar);
    }

    private void setSeekBarsValue(int value) {
        // The seek bars are null before initSeekBars has run, and this returns early in that case.
        if (colorSeekBar == null || shineSeekBar == null) {
            return;
        }
        colorSeekBar.setVisibility(value);
        shineSeekBar.setVisibility(value);
    }

    @Override
    SkuUnit2.SkuUnitBuilder createSeriesController() {
        // Adds sku set support to the base controller, so the two-color mode has a SkuSetUnit to
        // work with.
        return super.createSeriesController().setSupportedMode(SupportedMode.SKU_SET).setSkuSetUnit(createSkuConfig());
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    private SkuSetUnit createSkuConfig() {
        return new SkuSetUnit.SkuSetUnitBuilder(getActivity(), BeautyMode.HAIR_DYE).build();
    }

    @NonNull
    private io.reactivex.Completable createSkuLoadingChain(@NonNull SkuSetUnit skuSet) {
        // Steps: wait for the sku sets, read the sku list, and keep it only if its first sku has
        // sku set holders. Then switch to the main thread to reveal the tabs and build the grid.
        // The first sku's guid is used as the look id when loading grid items.
        return skuSet.getSkuSetObservable()
                .toSingle(this::loadSkuList)
                .filter(list -> isSkuListValid(skuSet, list))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::applyFirstSku)
                .flatMapCompletable(lookId -> loadSkuForPattern(skuSet, lookId));
    }

    private List<SkuMetadata> loadSkuList() throws Exception {
        return skuSeriesController.getSkus();
    }

    /**
     * Only the first sku is checked. An empty list, or no holders for that sku, means no two-color
     * mode.
     */
    private static boolean isSkuListValid(@NonNull SkuSetUnit skuSet, @NonNull List<SkuMetadata> longSkus) throws Exception {
        if (CollectionUtils.isEmpty(longSkus)) {
            return false;
        }

        List<?> shortSkus = skuSet.getSkuSetHolders(longSkus.get(0).getGuid());

        return ! CollectionUtils.isEmpty(shortSkus);
    }

    /**
     * This touches views, so it must run on the main thread, which the preceding observeOn
     * provides.
     */
    private String applyFirstSku(@NonNull List<SkuMetadata> shortSkus) throws Exception {
        categoryTabUnit.setTabVisibility(View.VISIBLE);
        initMultiColorGrid();
        return shortSkus.get(0).getGuid();
    }

    @NonNull
    private CompletableSource loadSkuForPattern(@NonNull SkuSetUnit skuSet, @NonNull String lookId) throws Exception {
        return fetchSkus(skuSet, lookId);
    }

    @NonNull
    private io.reactivex.Completable fetchSkus(@NonNull final SkuSetUnit skuSet, @NonNull String lookId) {
        // Holders are looked up first, and the adapter loads them on an io thread. defer makes the
        // selected set be read only after that loading finishes, and then it is prepared.
        return io.reactivex.Single.fromCallable((Callable<List>) () -> buildSkuCompletableList(skuSet, lookId))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapCompletable(this::buildSkuCompletable)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) this::loadSelectionCompletable));
    }

    @NonNull
    private static List buildSkuCompletableList(@NonNull SkuSetUnit skuSet, @NonNull String lookId) throws Exception {
        return skuSet.getSkuSetHolders(lookId);
    }

    @NonNull
    private CompletableSource buildSkuCompletable(@NonNull List completableList) throws Exception {
        return multiColorAdapter.loadHairDyeItems(completableList);
    }

    @NonNull
    private CompletableSource loadSelectionCompletable() throws Exception {
        return skuSeriesController.getSkuSetUnit().getSelectedSkuSet().prepare();
    }

    private void initMultiColorGrid() {
        multiColorGridView = (RecyclerView) findViewById2(R.id.multiColorGridView);
        multiColorAdapter = new HairDyeSkuSetAdapter(getActivity(),
                new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.PlainFactory(R.layout.item_color_hairdye_sku_set_none_live_y4b),
                new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.DrawableFactory(R.layout.item_color_hairdye_sku_set_color_live_y4b));
        multiColorGridView.setAdapter(multiColorAdapter);
        bindMultiColorGrid2();
    }

    private void bindMultiColorGrid2() {
        multiColorAdapter.setOnTriggerListener(this::onMultiColorItemClicked);
    }

    /**
     * Grid taps go to the same index handler that applyIfReady uses.
     */
    private boolean onMultiColorItemClicked(ItemEventAdapter.BaseViewHolder pair) {
        onMultiColorIndexChanged(pair.getItemPosition());
        return true;
    }

    /**
     * EMPTY_HOLDER, or a series with no metadata, clears the sku set. Otherwise the first metadata
     * is activated, the holder is stored, and the pattern is set from the set guid and the primary
     * pattern guid, which is "" when there is none.
     */
    private void selectSkuSet(@NonNull SkuSetUnit.SkuSetHolder skuSet) {
        if (skuSet == SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {
            skuSeriesController.clearSkuSet();
            return;
        }

        List<SkuMetadata> metadataList = skuSeriesController.getSkuSetUnit().getMetadataList(skuSet.getSkuSet().getSeriesId());
        if (CollectionUtils.isEmpty(metadataList)) {
            skuSeriesController.clearSkuSet();
            return;
        }

        SkuMetadata metadata = metadataList.get(0);
        skuSeriesController.onSkuActivated(metadata);
        skuSeriesController.getSkuSetUnit().setSelectedSkuSet(skuSet);
        String patternId = skuSet.getPrimaryPattern() == null ? "" : skuSet.getPrimaryPattern().getPatternGuid();
        skuSeriesController.getSkuSetUnit().setPattern(new SkuUnit2.Pattern2(SkuSetUnit.getSkuSetGuid(skuSet), patternId, getBeautyMode()));
    }

    SkuSetProductItemInfoUnit productItemInfoUnit;
    /**
     * The info unit is reused unless it is missing or bound to a different sku set holder.
     */
    protected void showSkuInfo(@NonNull SkuSetUnit skuSet) {
        if (productItemInfoUnit == null || productItemInfoUnit.isDifferentHolder(skuSet)) {
            productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), skuSet, false);
        }
        productItemInfoUnit.show();
    }

    /**
     * setUpPanel shows the sku set info and setUpFromIntent hides it. Both do nothing before
     * showSkuInfo has created the unit.
     */
    protected void setUpPanel(){
        if (productItemInfoUnit != null) {
            productItemInfoUnit.show();
        }
    }

    protected void setUpFromIntent() {
        if (productItemInfoUnit != null) {
            productItemInfoUnit.hide();
        }
    }

    protected ColorListAdapter<?, ?> paletteAdapter;

    private RecyclerView paletteRecyclerView;

    /**
     * The single-color tab flips to child p, hides the sku set info and shows the product info.
     * The two-color tab flips, shows the sku set info and hides the product info. The strip starts
     * GONE with the single-color tab selected.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findViewById2(R.id.categoryFlipper);
        categoryTabUnit = new MultiColorTabUnit(getView()) {
            @Override
            void onTabSelected(@NonNull View v, int p, boolean firstSelect) {
                categoryFlipper.setDisplayedChild(p);
                setUpFromIntent();
                productInfoUnit.showItemInfo();
            }

            @Override
            void onTabDeselected(@NonNull View v, int p, boolean firstSelect) {
                categoryFlipper.setDisplayedChild(p);
                setUpPanel();
                productInfoUnit.hideItemInfo();
            }
        };

        categoryTabUnit.bindTabClicks();
        categoryTabUnit.setTabVisibility(View.GONE);

        categoryTabUnit.selectTab(categoryTabUnit.singleColorTab);
    }

}
