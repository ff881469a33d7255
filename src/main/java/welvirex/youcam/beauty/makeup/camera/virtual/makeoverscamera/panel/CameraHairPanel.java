/*
 * Drives the live-camera hair-dye panel: it lists one-colour or two-colour palettes, or a grid of
 * SKU sets, and turns the chosen entry into a hair-dye effect request sent through the camera
 * host's ApplyEffectCtrl. Palette lists load asynchronously: thumbnails are prefetched, the
 * adapter is filled, seek bar values are loaded, and then a follow-up step selects a palette,
 * which ends in applyEffect. Taps, horizontal flings, the category button and the colour-switch
 * button all lead back to onPaletteSelected or selectSkuSet, and both end in applyEffect. When the
 * SKU guid is "SKU_SET_SKU_ID", the panel hides the palette list and loads SKU-set holders into a
 * separate grid instead. State shared across these paths includes currentCategory, which must stay
 * aligned with the categoryCycle iterator, the skuUnit's palette and SKU-set selection, and the
 * two intensity seek bars.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ActivityChecker;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MultiColorParams;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SkuSetProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.TwoProductsShoppingCartBottomBar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.FeatureGate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset.HairDyeSkuSetAdapter;

/**
 * Hair-dye panel built on the pattern palette panel. It adds a one/two-colour category toggle,
 * colour and shine seek bars, a colour-switch button for two-colour palettes, and an SKU-set grid
 * with product info and a shopping cart bar.
 */
public class CameraHairPanel extends CameraPatternPalettePanel {
    private static final String TAG = "CameraHairPanel";
    /**
     * Found in loadPatterns and null until then, which is why setSwitchVisibility checks it. It is
     * shown only for two-colour palettes of a multi-colour SKU.
     */
    private View switchColorButton;
    /**
     * Created in refreshAfterPaletteSelect with a value of 50. In the one-colour path, applyEffect
     * copies its progress into the colour's intensity.
     */
    protected SeekBarUnit colorIntensityBar;
    /**
     * Created alongside colorIntensityBar, also starting at 50. applyEffect copies its progress
     * into the one-colour shine intensity.
     */
    protected SeekBarUnit shineIntensityBar;
    /**
     * Set to true each time setSelectedSkuSet runs, including when it is given the empty holder.
     */
    protected boolean skuSetApplied;
    /**
     * Replaced with a new adapter on every panel reload in initSkuSetGridView, and null before the
     * first reload. This is why resetSelection checks it for null.
     */
    protected HairDyeSkuSetAdapter multiColorAdapter;
    /**
     * The SKU-set grid, found in initSkuSetGridView. It stays hidden until onPaletteLoaded fades
     * it in.
     */
    private RecyclerView colorGridView;
    /**
     * Built lazily by updateProductInfo, and built again only when the SKU-set unit it shows is a
     * different holder.
     */
    SkuSetProductItemInfoUnit productItemInfoUnit;
    /**
     * Created only when exclusive mode is active, on the first call to showShoppingCartBar. The
     * same instance is reused after that.
     */
    private TwoProductsShoppingCartBottomBar exclusiveModeUnit;

    /**
     * Pairs the label shown on the category button with a colour count. isTwoColorsCategory turns
     * the current value into the 1 or 2 passed to skuUnit.getPalettes.
     */
    private enum Category {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2),
        ;

        private final int stringId;
        private final int colorCount;

        Category(int stringId, int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    /**
     * An endless iterator that alternates ONE_COLOR, TWO_COLORS, ONE_COLOR, and so on. The next
     * line consumes ONE_COLOR, so the first category click yields TWO_COLORS. Any code that sets
     * currentCategory directly must realign the iterator through advanceCategory.
     */
    final Iterator<Category> categoryCycle = Iterables.cycle(Category.ONE_COLOR, Category.TWO_COLORS).iterator();
    Category currentCategory = categoryCycle.next();

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Builds and applies the effect from one of three sources: the selected SKU set, a two-colour
     * palette with per-colour intensities and ombre settings, or a single colour carrying the seek
     * bar intensities. If no palette is selected, or no default colour exists, it clears the
     * effect and returns an already-failed future instead of throwing. The resulting setting is
     * also stored in PanelDataCenter as the live setting for HAIR_DYE.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        final List<Color> makeupColors = new ArrayList<>();
        String selectedItemId = "";
        String selectedPatternId = "";
        String skuSetId = "";
        MultiColorParams.Builder extraConfigDataBuilder = new MultiColorParams.Builder();
        // In SKU-set mode the colours come from the primary pattern of the selected holder, not
        // from the palette adapter, so selectedItemId stays empty.
        if ("SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid())) {
            SkuSetUnit.SkuSetHolder holder = skuUnit.getSkuSetUnit().getSelectedSkuSet();
            skuSetId = holder.getSkuSet().getSkuSetId();

            float range = 0;
            float lineOffset = 0;

            List<String> paletteIds = new ArrayList<>();
            // With the empty holder, no colours or palette ids are added, and the ombre range and
            // line offset stay at 0.
            if (holder != SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {

                SkuSetSupportedPattern pattern = holder.getPrimaryPattern();
                makeupColors.addAll(SkuSetUnit.getPatternColors(pattern));
                paletteIds = SkuSetUnit.SkuSetHolder.getPaletteGuids(pattern);


                if (pattern != null) {
                    selectedPatternId = pattern.getPatternGuid();

                    String rangeStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing metadata entry counts as "0". For example, a range entry of "0.4"
                    // gives 0.4f, and a missing entry gives 0f.
                    if (rangeStr == null) { rangeStr = "0"; }
                    range = Float.valueOf(rangeStr);

                    String lineOffsetStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    if (lineOffsetStr == null) { lineOffsetStr = "0"; }
                    lineOffset = Float.valueOf(lineOffsetStr);
                }
            }

            extraConfigDataBuilder.setColorEntries(MultiColorParams.toColorEntries(paletteIds, makeupColors))
                    .setOmbreLineOffset(lineOffset).setOmbreRange(range);
        }
        else {
            // A missing adapter or a selection of -1 means there is nothing to apply. The effect
            // is cleared so the preview does not keep the previous colour.
            if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
                Log.error(TAG, "[applyEffect] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }
            ColorItem colorItem = paletteAdapter.getSelectedItem();
            selectedItemId = colorItem.getGuid();
            SkuUnit2.Palette palette = colorItem.getPalette();
            // Two-colour palettes carry their own pattern. The pattern is read with blockingGet,
            // so the calling thread waits for PanelDataCenter.
            if (palette.getData().getColorCount() == 2) {
                makeupColors.addAll(palette.getColors());
                YMKPrimitiveData.Pattern primitiveData = PanelDataCenter.getPatternOfPalette(selectedItemId).blockingGet();
                selectedPatternId = primitiveData.getGuid();

                List<Integer> drawables = PanelDataCenter.getIntensities(primitiveData.getGuid(), palette.getGuid());
                PanelDataState.PaletteInfo paletteInfo = PanelDataCenter.getPaletteInfo(primitiveData.getGuid(), palette.getGuid());
                final List<Integer> itemTypes = new ArrayList<Integer>();
                // The palette's item types are a comma-separated list. For example, "1, 3" becomes
                // [1, 3]. trim removes the spaces, and parseInt throws on any entry that is not
                // numeric.
                String[] itemTypesStr = paletteInfo.getItemTypes().split(",");
                for (String str : itemTypesStr) {
                    itemTypes.add(Integer.parseInt(str.trim()));
                }

                // setup range and lineOffset
                float rangeScale = primitiveData.getOmbreRange();
                float lineOffset = primitiveData.getOmbreLineOffset();

                // A value of -1 from the pattern means the value is not set, so the builder's own
                // range or offset is left as it is.
                if (-1 != rangeScale) {
                    extraConfigDataBuilder.setOmbreRange(rangeScale);
                }
                if (-1 != lineOffset) {
                    extraConfigDataBuilder.setOmbreLineOffset(lineOffset);
                }

                List<String> paletteIds = Collections.singletonList(selectedItemId);
                extraConfigDataBuilder.setColorEntries(MultiColorParams.toColorEntriesWithIntensities(paletteIds, drawables, itemTypes));
                // The switched state is per palette and is flipped by onSwitchColorClick, which
                // then runs the selection again to re-apply it.
                extraConfigDataBuilder.setColorSwitched(LiveLookManager.getInstance().isColorSwitched(selectedItemId));
            }
            else {
                // One-colour path. The colour object is changed in place so that it carries the
                // current seek bar values, 0 to 100 as used here, before it is sent.
                Color makeupColor = getDefaultColorItem(skuUnit, getBeautyMode(), paletteAdapter);
                if (makeupColor == null) {
                    PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                makeupColor.setIntensity(colorIntensityBar.getProgress());
                makeupColor.setShineIntensity(shineIntensityBar.getProgress());
                makeupColors.add(makeupColor);
                List<String> paletteIds = Collections.singletonList(selectedItemId);
                extraConfigDataBuilder.setColorEntries(MultiColorParams.toColorEntries(paletteIds, makeupColors));
            }
        }

        // The collapsed flag goes with the effect, next to the palette, pattern and SKU-set guids.
        // Some of these guids are empty strings, depending on the branch taken.
        ApplyEffectCtrl.EffectBuilder configDataBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(selectedItemId)
                .setPatternGuid(selectedPatternId)
                .setSkuSetGuid(skuSetId)
                .setColors(makeupColors)
                .setMultiColorParams(extraConfigDataBuilder.build())
                .setPanelCollapsed(panelState.isCollapsed());

        // The live setting is saved before the task is applied, so it matches the request even
        // while the apply is still pending.
        PanelDataCenter.setLiveSetting(getBeautyMode(), configDataBuilder.buildSetting(0));

        ApplyEffectCtrl.EffectTask ctrl = configDataBuilder.build();

        // The returned future is that of the apply call. Callers in this file ignore it, so
        // failures show up only there.
        return cameraHost.getApplyEffectCtrl().apply(ctrl);
    }

    @Override
    boolean areItemsReady() {
        // The panel counts as ready only once the palette adapter reports ready. That adapter is
        // filled in onThumbnailsLoaded.
        return paletteAdapter.isReady();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean needRemoval) {
        return new CameraPaletteAdapter.LiveHairPaletteAdapter(getActivity(), needRemoval);
    }

    @Override
    DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getHairDyeData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return defaultPanelListener;
    }

    /**
     * An instance initializer assigns the listener when the object is constructed. Its
     * onPanelReady is empty, and all other behaviour comes from TryoutListener.
     */
    SkuPanel.SkuPanelListener defaultPanelListener ;{
        defaultPanelListener = new TryoutListener() {
            @Override
            public void onPanelReady() {

            }
        };

    }

    /**
     * With no effect there is no two-colour palette to switch, so the switch button is hidden
     * after the base reset.
     */
    @Override
    protected void resetUiForNoEffect() {
        super.resetUiForNoEffect();
        setSwitchVisibility(View.GONE);
    }

    @Override
    void initPaletteRecyclerView() {
        // selectChosenPalette is posted to the root view instead of being called directly, so it
        // runs as a separate main-thread message after the load chain finishes.
        loadPalettes(() -> getRootView().post(this::selectChosenPalette));
    }

    /**
     * Once the palettes are listed, the one the SKU unit holds when it was chosen (such as the SKU item the camera was
     * opened on) is picked and put on, as a tap picks it.
     */
    private void selectChosenPalette() {
        final String palette = skuUnit.getPalette().getGuid();
        // This yields -1 when the SKU unit has no palette guid or has not changed. For example, an
        // unchanged unit with guid "p1" gives -1 and no selection. A changed unit gives the
        // adapter index of "p1", or whatever indexOfGuid returns when "p1" is not listed.
        final int position = palette.isEmpty() || !skuUnit.isChanged() ? -1 : paletteAdapter.indexOfGuid(palette);
        if (position >= 0) {
            onPaletteSelected(position);
        }
    }

    /**
     * Reloads the palette list for the current category, then runs the runnable. The list is
     * detached first, so old items never show with a half-built adapter.
     */
    private void loadPalettes(final Runnable runnable) {
        showPaletteLoading();
        paletteAdapter.clearItems();
        // Only palettes with the category's colour count are listed: 2 in the two-colour category,
        // and 1 otherwise.
        final List<SkuUnit2.Palette> paletteItems = skuUnit.getPalettes(isTwoColorsCategory() ? 2 : 1);
        HairDyePaletteAdapter.createPrefetchCompletable(paletteItems)
                .onErrorResumeNext((io.reactivex.functions.Function<Throwable, io.reactivex.CompletableSource>) e -> {
                    Log.error(TAG, "Something wrong when initHairDyeColorThumbnails", e);
                    return io.reactivex.CompletableObserver::onComplete;
                }).andThen(io.reactivex.Completable.fromRunnable((Runnable)new Runnable() {
            @Override
            public void run() {
                onThumbnailsLoaded(paletteItems);
            }
        }))
        .observeOn(io.reactivex.schedulers.Schedulers.io())
        .andThen(HairDyePanel.loadSeekBarValues(skuUnit, colorIntensityBar, shineIntensityBar))
        .andThen(io.reactivex.Completable.fromRunnable(runnable))
        .subscribe(RxObservers.onComplete(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                Log.debug(TAG, "CameraHairPanel - initPaletteRecyclerView complete.");
            }
        }));
    }

    /**
     * Fills and reattaches the adapter, shows the category button only for multi-colour SKUs,
     * makes sure a palette is selected in that case, wires the click handlers and restores the SKU
     * unit's palette in the list.
     */
    private void onThumbnailsLoaded(List<SkuUnit2.Palette> paletteItems) {
        Log.debug(TAG, "CameraHairPanel - initHairDyeColorThumbnails complete.");
        paletteAdapter.setItems(paletteItems);
        setCategoryVisible(skuUnit.isMultiColorSupported());
        // Data ready now, make palette list view sync
        getPaletteView().setAdapter(paletteAdapter);
        if (skuUnit.isMultiColorSupported()) {
            // Only multi-colour SKUs get a selection here. Other SKUs keep whatever
            // restoreSelection finds.
            setupVideoConsultationColors();
        }
        // Listeners are set after the adapter is reattached, so taps cannot reach a list that is
        // still empty.
        setupPaletteTriggers();
        restoreSelection();
    }

    @Override
    void setupPaletteTriggers() {
        // COLOR and TWO_COLORS rows share one handler. The NONE row has its own handler, which
        // removes the effect.
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal(), paletteClickListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal(), paletteClickListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.NONE.ordinal(),
                holder -> onNoneSelected(holder));
    }

    /**
     * Always returns true, so the tap is consumed. Tapping the row that is already selected, or
     * tapping while the panel is busy, does nothing. Otherwise the row is selected, the switch is
     * hidden, the effect and product info are cleared, and no new effect is applied.
     */
    private boolean onNoneSelected(ColorListAdapter.BaseViewHolder holder) {
        if (holder.getAdapterPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (panelState.isBusy()) {
            return true;
        }
        selectPaletteItem(holder.getAdapterPosition());
        setSwitchVisibility(View.GONE);
        PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
        clearProductInfo();
        return true;
    }

    private final ColorListAdapter.OnTriggerListener paletteClickListener = holder -> onOneOrTwoColorsTrigger(holder);

    private boolean onOneOrTwoColorsTrigger(ColorListAdapter.BaseViewHolder holder) {
        int newPosition = holder.getAdapterPosition();
        // Guards against a holder position past the current item count. The count can shrink while
        // loadPalettes rebuilds the list.
        if (paletteAdapter == null || newPosition >= paletteAdapter.getItemCount()) {
            Log.error(TAG, "[oneOrTwoColorsEventListener onTrigger] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is: " + newPosition + ", bigger or equal than palette adapter size: " + paletteAdapter.getItemCount()));
            return true;
        }
        // Re-tapping the selected palette, or tapping while the panel is busy, is consumed without
        // running the apply path again.
        if (newPosition == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (panelState.isBusy()) {
            return true;
        }
        if (paletteAdapter.isValidPosition(newPosition)) {
                onPaletteSelected(newPosition);
        }
        return true;
    }

    boolean isTwoColorsCategory() {
        // This is true only when the SKU supports multiple colours and the user is in TWO_COLORS.
        // For SKUs without multi-colour support the category value is ignored.
        return skuUnit != null && skuUnit.isMultiColorSupported() && currentCategory == Category.TWO_COLORS;
    }

    void setupVideoConsultationColors() {
        // Compute initial position
        final int defPosition = paletteAdapter.indexOfPalette(skuUnit.getPalette());
        if (!paletteAdapter.isValidPosition(defPosition)) {
            // First palette when no live look is set
            final int initialPosition = TextUtils.isEmpty(LiveLookManager.getInstance().getLookGuid(getBeautyMode())) && FeatureGate.isEnabled() ? 0 : paletteAdapter.firstNonDefaultPosition();
            // Select initial palette item
            paletteAdapter.setSelectedPosition(initialPosition);
            skuUnit.setPalette(paletteAdapter.getSelectedItem().getPalette());
        }
    }

    private void selectInitialPattern() {
        final SkuUnit2.Palette palette = skuUnit.getPalette();
        // The switch is visible only for a two-colour palette of a multi-colour SKU. Everything
        // else hides it with GONE.
        int visibility = skuUnit.isMultiColorSupported() && palette.getData().getColorCount() == 2 ? View.VISIBLE : View.GONE;
        setSwitchVisibility(visibility);
    }

    /**
     * Selects the palette and updates the seek bars and the switch. It then waits for the saved
     * seek bar values to load before applying the effect and showing the product name, so the
     * effect uses the loaded values instead of the previous ones. Errors from that load go to the
     * main scheduler's error consumer.
     */
    @Override
    public void onPaletteSelected(final int newPosition) {
        selectPalette(newPosition);
        refreshSeekBars();
        selectInitialPattern();

        HairDyePanel.loadSeekBarValues(skuUnit, colorIntensityBar, shineIntensityBar)
                .subscribe(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        CameraHairPanel.this.applyEffect();
                        CameraHairPanel.this.showProductName(skuUnit);
                    }
                }, MainScheduler.ERROR_CONSUMER);
    }

    @Override
    void selectPalette(int newPosition) {
        // The SKU unit's own selection is cleared before the base class records the new position.
        skuUnit.clearSelection();
        super.selectPalette(newPosition);
    }

    @Override
    public void resetSelection() {
        // The SKU-set grid goes back to position 0 together with the base reset. The SKU unit is
        // checked for null because it may not be built yet.
        super.resetSelection();
        if (skuUnit != null) {
            skuUnit.clearSelection();
        }
        if (multiColorAdapter != null) {
            multiColorAdapter.setSelectedPosition(0);
        }
    }

    /**
     * Only left and right flings move the selection, one step at a time. In SKU-set mode the fling
     * moves through the SKU-set grid, otherwise through the palette list. Nothing happens when the
     * list is empty or the live makeup control is busy.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        boolean isSkuSetEvent = skuUnit != null
                && skuUnit.getSku() != null
                && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid());
        ItemEventAdapter<?> adapter;
        RecyclerView recyclerView;
        if(isSkuSetEvent){
            adapter = multiColorAdapter;
            recyclerView = colorGridView;
        }
        else{
            adapter = getPaletteAdapter();
            recyclerView = getPaletteView();
        }

        if (adapter == null
                || adapter.getItemCount() == 0
                || LiveMakeupCtrl.isBusy()) {
            return;
        }

        // With no current selection, the fling starts from position 0. For example, with 5 items
        // and nothing selected, findNextIndex gets the set {0}, a count of 5 and a step of 1. A
        // result of -1 means there is nowhere to move.
        int newPosition = findNextIndex(direction, 1, adapter.getItemCount(), (adapter.hasSelection() ? adapter.getSelectedPositions() : Collections.singleton(Integer.valueOf(0))));

        if (newPosition != -1) {
            // The list scrolls first, then the selection runs the same apply path as a tap.
            RecyclerViewScrollUtils.scrollToPosition(recyclerView, newPosition);
            if (isSkuSetEvent){
                selectSkuSet(newPosition);
            } else {
                onPaletteSelected(newPosition);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the feature gate is off, hair dye is switched on in the live settings for as long
        // as this panel exists. onDestroy switches it off under the same condition.
        if (!FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getLiveSettings().setHairDyeEnabled(true);
        }

        // The seek bars are created here. applyEffect and onPaletteSelected read them, so they
        // must exist before any palette is applied.
        initCategoryButton();
        refreshAfterPaletteSelect();
        loadPatterns();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getLiveSettings().setHairDyeEnabled(false);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_camera_hair;
    }

    /**
     * After the base setup, the seek bars are registered with the SKU unit, the category is set to
     * match the selected palette's colour count, and the switch visibility is refreshed.
     */
    @Override
    public void onPanelReady() {
        super.onPanelReady();
        skuUnit.addSeekBars(colorIntensityBar, shineIntensityBar);
        syncCategoryFromSelection();
        selectInitialPattern();
    }


    @Override
    public void onPanelReset() {
        resetEffect();
    }

    private void initCategoryButton() {
        // Category clicks are throttled and only go through while the activity's permission check
        // passes.
        findView(R.id.makeupCamHairDyeCategory)
                .setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(getActivity()),
                        clickThrottle.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCategoryClick(v);
                            }
                        })));
    }

    /**
     * Moves to the next category, for example ONE_COLOR to TWO_COLORS. It updates the label,
     * reloads the palettes for that colour count, and then runs the apply path again for the
     * current palette position in the new list.
     */
    private void onCategoryClick(View v) {
        setCategory( categoryCycle.next() );
        setCategoryText(currentCategory.stringId);
        loadPalettes(new Runnable() {
            @Override
            public void run() {
                refreshCategoryColors();
            }
        });
    }

    private void refreshCategoryColors() {
        onPaletteSelected(getCurrentPalettePosition());
    }

    private void refreshAfterPaletteSelect() {
        // Only progress changes flagged as coming from the user re-apply the effect. An analytics
        // event is also sent when the change was not programmatic.
        colorIntensityBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int seekBarValue, boolean isFromUser, boolean isProgrammatically) {
                if (isFromUser) {
                    CameraHairPanel.this.applyEffect();
                    if (!isProgrammatically) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.COLOR_INTENSITY, CameraHairPanel.this.cameraHost.getEventMode(),
                                CameraHairPanel.this.cameraHost.getEventFeature()).send();
                    }
                }
            }
        };
        // Both bars start at 50. resetIntensities also sets them back to 50 when the SKU asks for
        // it on a series change.
        colorIntensityBar.setProgressValue(50);
        colorIntensityBar.setTitleText(R.string.beautifier_color);

        shineIntensityBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int seekBarValue, boolean isFromUser, boolean isProgrammatically) {
                if (isFromUser) {
                    CameraHairPanel.this.applyEffect();
                    if (!isProgrammatically) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SHINE_INTENSITY, CameraHairPanel.this.cameraHost.getEventMode(),
                                CameraHairPanel.this.cameraHost.getEventFeature()).send();
                    }
                }
            }
        };
        shineIntensityBar.setProgressValue(50);
        shineIntensityBar.setTitleText(R.string.beautifier_hair_dye_shine);
    }

    private void loadPatterns() {
        switchColorButton = findView(R.id.switchColorButton);
        // The switch button needs both the activity and this fragment to pass the permission
        // checks.
        switchColorButton.setOnClickListener(
                PermissionChecker.guard(PermissionChecker.allOf(
                        PermissionChecker.forActivity(getActivity()),
                        PermissionChecker.forFragment(this)),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSwitchColorClick(v);
                            }
                        }
                ));
    }

    private void onSwitchColorClick(View v) {
        // With no selected palette there is nothing to switch, so the error is logged and the
        // click is dropped.
        if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
            Log.error(TAG, "[switchColorButton onClick] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
            return;
        }

        String paletteId = paletteAdapter.getSelectedItem().getPalette().getGuid();
        if (!TextUtils.isEmpty(paletteId)) {
                // Flips the stored flag, for example from false to true. The selection then runs
                // again, so applyEffect reads the new flag into the two-colour request.
                boolean isOriginal = !LiveLookManager.getInstance().isColorSwitched(paletteId);
                LiveLookManager.getInstance().setColorSwitched(paletteId, isOriginal);
                onPaletteSelected(paletteAdapter.getSelectedPosition());
        }
    }

    private void setSwitchVisibility(int visibility) {
        if (switchColorButton != null) {
            switchColorButton.setVisibility(visibility);
        }
    }

    /**
     * Builds the SKU unit for this panel. A series change updates the product info, resets the
     * intensities to 50 when the SKU asks for it, and shows the SKU panel with TWO_COLORS forced
     * for multi-colour SKUs. Series are offered only outside the two-colour category.
     */
    @Override
    SkuUnit2.SkuUnitBuilder createSkuUnitBuilder(TemplateItem templateItem) {
        SkuUnit2.SkuUnitBuilder builder = new SkuUnit2.SkuUnitBuilder(this)
                .setPanelConfig(cameraHost.getSkuPanelConfig())
                .setSeriesChangeListener(
                    new SkuUnit2.SeriesChangeListener() {
                        @Override
                        public void onSeriesChange(SkuUnit2 sku, SkuMetadata meta, boolean fromTryout) {
                                CameraHairPanel.this.onSeriesChanged(sku);
                                resetIntensities(sku);
                                showSkuPanel(!CameraHairPanel.this.panelState.isCollapsed(), true, CameraHairPanel.this::onPanelReady);
                            }

                            private void resetIntensities(SkuUnit2 sku) {
                                if (sku.shouldResetIntensity()) {
                                    CameraHairPanel.this.colorIntensityBar.setProgressValue(50);
                                    CameraHairPanel.this.shineIntensityBar.setProgressValue(50);
                                }
                            }
                        }
                )
                .setSkuSetUnit(createSkuSetUnit())
                .setSeriesVisibleCondition(() -> canShowSeries());

        if (getSubType() != null) {
            builder.setSubTypes(new ItemSubType[]{getSubType()});
        }

        // The time-limited flag is applied only when video consultation is enabled.
        final boolean isTimeLimited = SkuManager2.isTimeLimitedSku(templateItem.getSkuId());
        if (VideoConsultationUtility.isEnabled()) {
            if (isTimeLimited) {
                builder.setTimeLimited();
            }

            builder.setVideoConsultation();
        }

        SkuTemplateUtils.applyTemplate(getActivity(), templateItem);

        // The supported mode follows ExclusiveModeUnit at the moment the builder is created.
        final SupportedMode supportedMode = ExclusiveModeUnit.isActive() ? SupportedMode.EXCLUSIVE : SupportedMode.DEFAULT;
        return builder.setSupportedMode(supportedMode);
    }

    private boolean canShowSeries() {
        return !isTwoColorsCategory();
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    /**
     * Unlike a series change, this keeps a live look's category instead of forcing TWO_COLORS, and
     * the switch visibility is refreshed afterwards.
     */
    @Override
    protected void refreshSkuPanel(final boolean isVisible) {
        showSkuPanel(isVisible, false, new Runnable() {
            @Override
            public void run() {
                selectInitialPattern();
            }
        });
    }

    private void showSkuPanel(final boolean isVisible, boolean forceTwoColors, final Runnable callback) {
        // For multi-colour SKUs, TWO_COLORS is chosen when it is forced, when no look is applied,
        // or when the look guid is empty. Otherwise the category follows the selected palette. For
        // example, an applied look with a one-colour palette keeps ONE_COLOR.
        if (skuUnit.isMultiColorSupported()) {
            // Focus at TWO_COLORS if no live look is used
            if (forceTwoColors || !LiveLookManager.getInstance().isLookApplied(getBeautyMode()) || TextUtils.isEmpty(LiveLookManager.getInstance().getLookGuid(getBeautyMode()))) {
                selectCategory(Category.TWO_COLORS);
            } else {
                syncCategoryFromSelection();
            }
        }

        // The panels are reloaded asynchronously, and the SKU-set grid or palette list is shown in
        // the callback. onSkuChanged, a hook that this class leaves empty, gets the set id or SKU
        // guid right away, without waiting for that callback.
        if (skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid())) {
            reloadPanels(new Runnable() {
                @Override
                public void run() {
                    showSkuSetPanel(isVisible, callback);
                }
            });
            onSkuChanged(skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId());
        } else {
            reloadPanels(new Runnable() {
                @Override
                public void run() {
                    showPalettePanel(isVisible, callback);
                }
            });
            onSkuChanged(skuUnit.getSku().getGuid());
        }
    }

    /**
     * Both lists are hidden here. onPaletteLoaded fades the grid in once the SKU sets are loaded
     * and prepared, and the callback runs without waiting for that load.
     */
    private void showSkuSetPanel(boolean isVisible, Runnable callback) {
        skuUnit.showSkuSetItems();
        colorGridView.setVisibility(View.GONE);
        paletteRecyclerView.setVisibility(View.GONE);
        setSwitchVisibility(View.GONE);
        loadSkuSets(isVisible);
        callback.run();
    }

    /**
     * Palette mode shows the palette list and hides the SKU-set grid.
     */
    private void showPalettePanel(boolean isVisible, Runnable callback) {
        setPaletteVisible(isVisible);
        skuUnit.showPaletteItems();
        colorGridView.setVisibility(View.GONE);
        paletteRecyclerView.setVisibility(View.VISIBLE);
        callback.run();
    }

    /**
     * Loads the SKU-set holders, binds them into the grid adapter and selects the initial holder.
     * It then prepares the selected set on an io thread and finishes on the main thread. The busy
     * session closes on success, error or dispose. onPaletteLoaded runs only on success.
     */
    private void loadSkuSets(final boolean isVisible) {
        final BusySession busySession = getBusySession();
        io.reactivex.Single.fromCallable((Callable<List<SkuSetUnit.SkuSetHolder>>) new Callable<List<SkuSetUnit.SkuSetHolder>>() {
            @Override
            public List<SkuSetUnit.SkuSetHolder> call() throws Exception {
                return loadSkuSetHolders();
            }
        }).flatMapCompletable(holders -> bindHolders(holders))
        .andThen(io.reactivex.Completable.fromCallable((Callable<Boolean>) new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return selectInitialHolder();
            }
        })).observeOn(io.reactivex.schedulers.Schedulers.io())
        .andThen(io.reactivex.Completable.defer((Callable<io.reactivex.CompletableSource>) new Callable<io.reactivex.CompletableSource>() {
            @Override
            public io.reactivex.CompletableSource call() throws Exception {
                return applySelectedHolder();
            }
        }))
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .doFinally(new io.reactivex.functions.Action() {
            @Override
            public void run() {
                busySession.close();
            }
        })
        .subscribe(RxObservers.onComplete(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                onPaletteLoaded(isVisible);
            }
        }));
    }

    private List<SkuSetUnit.SkuSetHolder> loadSkuSetHolders() throws Exception {
        // The SKU's item guids decide which SKU sets are loaded.
        return skuUnit.getSkuSetUnit().loadHolders(skuUnit.getSku().getItemGuids());
    }

    private io.reactivex.CompletableSource bindHolders(List<SkuSetUnit.SkuSetHolder> skuSetHolderList) throws Exception {
        return multiColorAdapter.loadHairDyeItems(skuSetHolderList);
    }

    /**
     * Returns TRUE only because Completable.fromCallable needs a Callable. The real work is the
     * selection.
     */
    private Boolean selectInitialHolder() throws Exception {
        selectActivePosition();
        return Boolean.TRUE;
    }

    private io.reactivex.CompletableSource applySelectedHolder() throws Exception {
        return skuUnit.getSkuSetUnit().getSelectedSkuSet().prepare();
    }

    /**
     * Fades the grid in from transparent to opaque. It then syncs the pattern, product info and
     * cart bar, and either applies the effect or clears the preview, depending on whether the
     * panel is visible. Finally it selects and scrolls to the current set.
     */
    private void onPaletteLoaded(boolean isVisible) throws Exception {
        colorGridView.setAlpha(0F);
        colorGridView.setVisibility(View.VISIBLE);
        colorGridView.animate().alpha(1F);

        refreshPatternSelection();
        updateProductInfo(skuUnit.getSkuSetUnit());
        showShoppingCartBar();

        if (isVisible) {
            applyEffect();
        } else {
            resetPreview();
        }
        focusSelectedSkuSet(true);
    }

    private int selectedPaletteIndex() {
        SkuSetUnit.SkuSetHolder current = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        final int selectedArrPosition = multiColorAdapter.indexOfSku(current);
        // Position 0 is never returned. A holder that is not found (-1) or that sits at 0 maps to
        // 1. For example, an index of -1 gives 1, 0 gives 1, and 3 gives 3.
        return (selectedArrPosition != -1 && selectedArrPosition != 0 ? selectedArrPosition : 1);
    }

    private void selectActivePosition() {
        int selectedPosition = selectedPaletteIndex();
        // An empty grid selects the empty holder, which clears the SKU unit's selection.
        setSelectedSkuSet(multiColorAdapter.getItemCount() > 0 ? multiColorAdapter.getItem(selectedPosition).getSku() : SkuSetUnit.SkuSetHolder.EMPTY_HOLDER);
    }

    private void focusSelectedSkuSet(boolean isFocus) {
        SkuSetUnit.SkuSetHolder current = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        int index = multiColorAdapter.indexOfSku(current);

        // A selected set that is not in the grid falls back to position 0. An empty grid leaves
        // the selection untouched.
        if (index == -1) {
            if (multiColorAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }


        if (colorGridView != null) {
            multiColorAdapter.setSelectedPosition(index);
            if (isFocus) {
                scrollToPosition(index);
            }
        }
    }

    private void scrollToPosition(final int moveToPosition) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) colorGridView.getLayoutManager();
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        int last = linearLayoutManager.findLastVisibleItemPosition();
        // Scroll only when the position is outside the visible range.
        if (moveToPosition < first || moveToPosition > last) {
            // The scroll is posted so that it runs after the current layout pass.
            colorGridView.post(new Runnable() {
                @Override
                public void run() {
                    colorGridView.scrollToPosition(moveToPosition);
                }
            });
        }
    }

    /**
     * The returned Completable finishes as soon as reloadPanels returns. The palette reload it
     * starts finishes through its own subscription.
     */
    @Override
    io.reactivex.Completable prepareSkuSet() {
        return io.reactivex.Completable.fromCallable((Callable<Object>) new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return preparePanels();
            }
        });
    }

    private Object preparePanels() throws Exception {
        reloadPanels(Runnables.doNothing());
        return Boolean.TRUE;
    }

    private void reloadPanels(final Runnable callback) {
        // Reloading hides the SKU-set grid, reloads the palettes, then starts the series load,
        // rebuilds the grid adapter and runs the callback.
        resetSkuPanel();
        loadPalettes(new Runnable() {
            @Override
            public void run() {
                onPalettesReloaded(callback);
            }
        });
    }

    private void onPalettesReloaded(final Runnable callback) {
        // The series load is started with an observer that ignores its outcome.
        loadSkuSeries().subscribe(
                RxObservers.empty()
        );
        // A new adapter is created on every reload, so any earlier grid selection is lost until
        // selectActivePosition or focusSelectedSkuSet sets it again.
        initSkuSetGridView();
        callback.run();
    }

    private SkuSetUnit createSkuSetUnit() {
        Log.debug(TAG, "initSkuSetUnit");
        // The busy session is taken when the unit is created and released when its SKU-set
        // observable terminates on the main thread.
        final BusySession busySession = getBusySession();
        SkuSetUnit unit = new SkuSetUnit.SkuSetUnitBuilder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener((sku, meta, fromTryout) -> onSkuSetSeriesChange(sku, meta, fromTryout))
                .build();
        unit.getSkuSetObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        busySession.close();
                    }
                })
                .subscribe(
                        RxObservers.empty()
                );

        return unit;
    }

    /**
     * Any series change inside the SKU-set unit reloads the visible SKU panel. The arguments are
     * not used.
     */
    private void onSkuSetSeriesChange(SkuSetUnit unit, SkuMetadata meta, boolean fromTryout) {
        refreshSkuPanel(true);
    }

    private void initSkuSetGridView() {
        colorGridView = (RecyclerView) findView(R.id.multiColorGridView);
        // In exclusive mode the "none" cell uses the camera hair-dye layout. Colour cells always
        // use the generic SKU-set layout.
        multiColorAdapter = new HairDyeSkuSetAdapter(getActivity(), new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.PlainFactory(
                ExclusiveModeUnit.isActive() ?
                        R.layout.item_color_none_hair_dye_camera :
                        R.layout.item_color_hairdye_sku_set_none_live_generic),
                new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.DrawableFactory(R.layout.item_color_hairdye_sku_set_color_live_generic));
        colorGridView.setAdapter(multiColorAdapter);
        initSkuSetClickListener();
    }

    private void initSkuSetClickListener() {
        multiColorAdapter.setOnTriggerListener(baseViewHolder -> onPaletteItemClick(baseViewHolder));
    }

    /**
     * Always consumes the tap and selects the tapped set.
     */
    private boolean onPaletteItemClick(ColorListAdapter.BaseViewHolder baseViewHolder) {
        selectSkuSet(baseViewHolder.getAdapterPosition());
        return true;
    }

    /**
     * Marks the position and stores its holder. It shows the product info, and the cart bar when
     * exclusive mode is on, then applies the effect for that set.
     */
    private void selectSkuSet(int arrayLoadPosition) {
        multiColorAdapter.setSelectedPosition(arrayLoadPosition);
        setSelectedSkuSet(multiColorAdapter.getSelectedItem().getSku());
        productItemInfoUnit.show();
        if (ExclusiveModeUnit.isActive()) {
            exclusiveModeUnit.show();
        }
        applyEffect();
    }

    private void setSelectedSkuSet(final SkuSetUnit.SkuSetHolder current) {
        // Pattern selection is reset first. The empty holder then clears the SKU unit, and any
        // other holder becomes the selected set, with a pattern built from the set metadata guid
        // and the primary pattern guid ("" when there is none).
        skuUnit.resetPatternSelection();
        if (current == SkuSetUnit.SkuSetHolder.EMPTY_HOLDER) {
            skuUnit.clearSelection();
        } else {
            skuUnit.getSkuSetUnit().setSelectedSkuSet(current);
            String paletteId = current.getPrimaryPattern() == null ? "" : current.getPrimaryPattern().getPatternGuid();
            skuUnit.getSkuSetUnit().setPattern(new SkuUnit2.Pattern2(SkuSetUnit.metadataOf(current).getGuid(), paletteId, getBeautyMode())
            );
        }
        skuSetApplied = true;

        // The hook gets the id of whichever set is selected after the change.
        onSkuChanged(skuUnit.getSkuSetUnit().getSelectedSkuSet().getSkuSet().getSkuSetId());
    }

    /**
     * Rebuilds the SKU-set unit's pattern from the selected holder, using the same rule as
     * setSelectedSkuSet, without changing the selection.
     */
    private void refreshPatternSelection() {
        SkuSetUnit.SkuSetHolder current = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        String paletteId = current.getPrimaryPattern() == null ? "" : current.getPrimaryPattern().getPatternGuid();
        skuUnit.getSkuSetUnit().setPattern(new SkuUnit2.Pattern2(SkuSetUnit.metadataOf(current).getGuid(), paletteId, getBeautyMode())
        );
    }

    protected void updateProductInfo(SkuSetUnit unit) {
        // With no view there is nowhere to show the info, so nothing is created.
        if (getView() == null) {
            return;
        }
        if (productItemInfoUnit == null || productItemInfoUnit.isDifferentHolder(unit)) {
            productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), unit, true);
        }
        productItemInfoUnit.show();
    }

    private void showShoppingCartBar() {
        View rootView = getView();
        FragmentActivity activity = getActivity();
        // The cart bar is built only while the fragment has a view, the activity is alive and
        // exclusive mode is active.
        if (rootView == null || !ActivityChecker.isAlive(activity)) {
            return;
        }

        if (!ExclusiveModeUnit.isActive()) {
            return;
        }

        if (exclusiveModeUnit == null) {
            exclusiveModeUnit = new TwoProductsShoppingCartBottomBar.Builder(activity, rootView, skuUnit.getSkuSetUnit(), getBeautyMode())
                    .setDataSource(() -> observeSelectedHolder())
                    .build();
        }
        exclusiveModeUnit.show();
    }

    /**
     * Supplies the cart bar with the bitmaps of the currently selected set, looked up by its
     * position in the grid adapter.
     */
    private io.reactivex.Observable observeSelectedHolder() {
        SkuSetUnit.SkuSetHolder current = skuUnit.getSkuSetUnit().getSelectedSkuSet();
        int position = multiColorAdapter.indexOfSku(current);
        return multiColorAdapter.loadBitmaps(position);
    }

    /**
     * Product info is always cleared first. In SKU-set mode the existing info and cart bar are
     * shown again instead of running the base handling.
     */
    @Override
    protected void onSeriesChanged(SkuUnit2 sku) {
        clearProductInfo();
        if (skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid())) {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.show();
            }
            if (exclusiveModeUnit != null && ExclusiveModeUnit.isActive()) {
                exclusiveModeUnit.show();
            }
        } else {
            super.onSeriesChanged(sku);
        }
    }

    /**
     * Besides the base info, hides the SKU-set product info and the cart bar if they exist.
     */
    @Override
    protected void clearProductInfo() {
        super.clearProductInfo();
        if (productItemInfoUnit != null) {
            productItemInfoUnit.hide();
        }
        if (exclusiveModeUnit != null) {
            exclusiveModeUnit.hide();
        }
    }

    /** The palette list shows nothing until its thumbnails are loaded. */
    private void showPaletteLoading() {
        getPaletteView().setAdapter(null);
    }

    /** Selects the SKU unit's palette in the reloaded list, when the list holds it. */
    private void restoreSelection() {
        final int position = paletteAdapter.indexOfPalette(skuUnit.getPalette());
        if (paletteAdapter.isValidPosition(position)) {
            paletteAdapter.setSelectedPosition(position);
            RecyclerViewScrollUtils.scrollToPosition(getPaletteView(), position);
        }
    }

    /** The intensity bars show for a one-colour palette; a two-colour one has the switch instead. */
    private void refreshSeekBars() {
        // INVISIBLE keeps the bars' layout space. For example, a colour count of 2 hides the bars
        // but leaves the space they take, and a count of 1 shows them.
        final int visibility = skuUnit.getPalette().getColorCount() == 2 ? View.INVISIBLE : View.VISIBLE;
        colorIntensityBar.setVisibility(visibility);
        shineIntensityBar.setVisibility(visibility);
    }

    /** The panel is hidden: its effect is taken off the preview. */
    private void resetPreview() {
        PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
    }

    /** Hides the SKU-set grid while the panels reload; showSkuSetPanel shows it again. */
    private void resetSkuPanel() {
        if (colorGridView != null) {
            colorGridView.setVisibility(View.GONE);
        }
    }

    /** Loads the SKU sets of the SKU-set series. */
    private io.reactivex.Completable loadSkuSeries() {
        return skuUnit.getSkuSetUnit().getSkuSetObservable();
    }

    /**
     * An empty hook. Callers pass either an SKU-set id or an SKU guid.
     */
    protected void onSkuChanged(final String sampleFacePath) {
        // Do nothing
    }

    private void setCategoryVisible(boolean enable) {
        // The category toggle is shown only for multi-colour SKUs.
        findView(R.id.makeupCamHairDyeCategory).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void setCategory(Category category) {
        currentCategory = category;
    }

    /**
     * The label is looked up through the application-wide Globals instance.
     */
    private void setCategoryText(int stringId) {
        ((TextView) findView(R.id.makeupCamHairDyeCategoryText)).setText(Globals.getInstance().getString(stringId));
    }

    /**
     * Advances the cycle until it returns currentCategory, so the next call to next() gives the
     * other category. With two values this takes at most two steps. For example, when
     * currentCategory is TWO_COLORS, the next click moves to ONE_COLOR.
     */
    private void advanceCategory() {
        while (currentCategory != categoryCycle.next()){}
    }

    /**
     * Uses the palette's colour count, or keeps the current category when the palette is EMPTY.
     */
    private void syncCategoryFromSelection() {
        final SkuUnit2.Palette palette = skuUnit.getPalette();
        Category category = resolveCategory(palette, currentCategory);
        selectCategory(category);
    }

    /**
     * Sets the category, aligns the cycle and updates the label. The palettes are not reloaded, so
     * the list is only refreshed by a later loadPalettes.
     */
    private void selectCategory(Category category) {
        setCategory(category);
        advanceCategory();
        setCategoryText(category.stringId);
    }

    /**
     * EMPTY returns the default. A colour count of 0 or 1 gives ONE_COLOR, and any higher count,
     * such as 2, gives TWO_COLORS.
     */
    private static Category resolveCategory(SkuUnit2.Palette palette, Category defValue) {
        if (SkuUnit2.Palette.EMPTY == palette) {
            return defValue;
        }
        return (palette.getData().getColorCount() <= 1) ? Category.ONE_COLOR : Category.TWO_COLORS;
    }

}
