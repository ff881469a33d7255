/*
 * Drives the eyebrow try-on panel in consultation mode. A palette or pattern pick goes through
 * skuSeriesController, then buildPatternCompletable loads stored intensities and mask placement
 * into patternParams and eyebrowParams. loadAndApply pushes those values into the seek bars, and
 * createFilter turns seek bar progress plus eyebrowParams into an eyebrow effect, waiting until it
 * is applied. Slider moves write into the same two maps and re-run createFilter on a single
 * background thread. The seek bars are built only in setPanelEnabled (via showBarrier), so that
 * call has to come before any selection handler reaches loadAndApply or createFilter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.common.rx.MainScheduler;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ColorUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SliderValueConverter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveEyebrowPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows.EyebrowsPanel;

/**
 * Consultation panel for BeautyMode.EYE_BROW. It pairs a color palette list and a pattern list
 * with four tabs: color menu, arch, thickness and placement.
 */
public final class EyeBrowOneBrandPanel extends ConsultationPanel {

    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    private SeekBarUnit archSlider;
    private SeekBarUnit thicknessSlider;
    private SeekBarUnit.TwoTitleSeekBarUnit leftRightSlider;
    private SeekBarUnit.TwoTitleSeekBarUnit topBottomSlider;
    private View thicknessSliderView;
    private View placementView;
    private View tabView;
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thickTabText;
    private TextView placementTabText;
    private View advanceView;
    private FeatureTabUnit.Tab colorTab;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thickTab;
    private FeatureTabUnit.Tab placementTab;
    private boolean featureEnabled;
    private View mainMenuView;
    private View archView;
    /**
     * Holds per-mode color and shape intensities. This file reads and writes only the THREE_D
     * entry, with first as color intensity and second as shape.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues>
            patternParams = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Current placement values, seeded from the ORIGINAL eyebrow mode. createFilter reads these
     * fields, the arch, thickness, left/right and top/bottom sliders write them, and
     * setEyebrowParams overwrites all of them at once.
     */
    private final LiveEyebrowPanel.EyebrowParams eyebrowParams = new LiveEyebrowPanel.EyebrowParams(YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity());
    /**
     * Returned by getSkuPanelType. When the panel is ready it sends a page-view event for the
     * Eyebrows feature.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first so that rootView exists and findViewById2 can resolve the views below.
        super.onCreateView(inflater, container, savedInstanceState);
        // Read before bindViews, because bindViews calls setTabVisibility and that method checks
        // this flag.
        this.featureEnabled = ConsultationModeUnit.getConsultationItem().isFeatureTabEnabled();
        this.tabView = findViewById2(R.id.liveMakeupTab);
        this.mainMenuView = findViewById2(R.id.live_makeup_main_menu);
        this.archView = findViewById2(R.id.archSliderView);
        this.thicknessSliderView = findViewById2(R.id.thicknessSliderView);
        this.placementView = findViewById2(R.id.placementView);
        this.advanceView = findViewById2(R.id.advanceView);
        // Wires the tabs and their styling. The seek bars are not created here; showBarrier
        // creates them later from setPanelEnabled.
        bindViews();
        return this.rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void initPatternCallbacks() {
        // ORIGINAL and PATTERN items react the same way: log the try-out and select the tapped
        // position through setPatternIndex.
        this.patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                EyeBrowOneBrandPanel.this.setPatternIndex(holder.getItemPosition());
                return true;
            }
        });
        this.patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                EyeBrowOneBrandPanel.this.setPatternIndex(holder.getItemPosition());
                return true;
            }
        });
    }

    @Override
    void setUpFromIntent() {
        // A COLOR palette item goes through setMenuIndex and then asks for the tab strip with 0
        // (View.VISIBLE). The tabs only appear if featureEnabled is also set.
        this.paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                EyeBrowOneBrandPanel.this.setMenuIndex(holder.getItemPosition());
                EyeBrowOneBrandPanel.this.setTabVisibility(0);
                return true;
            }
        });
        // The NONE item selects itself, resets the effect through resetAndApply, and hides the tab
        // strip with 8 (View.GONE).
        this.paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                EyeBrowOneBrandPanel.this.paletteAdapter.setSelectedPosition(holder.getItemPosition());
                EyeBrowOneBrandPanel.this.resetAndApply();
                EyeBrowOneBrandPanel.this.setTabVisibility(8);
                return true;
            }
        });
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {

        // Fetched first, so a missing live filter ends the method before anything is stored or
        // applied. On success this same instance is returned once the effect has been applied.
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        }

        // A selected position of -1 means no pattern is chosen. The eyebrow effect is then
        // cleared, and null tells the caller nothing was built.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.error("OneBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }

        // Both adapters are read without a null check, so a palette and a pattern must already be
        // selected. setPatternIndex makes sure of this by falling back to palette 0.
        String paletteGuid = ((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        String patternGuid = patternAdapter.getSelectedItem().getGuid();

        // A null color means there is nothing to tint with, so the effect is cleared just as in
        // the no-pattern case.
        YMKPrimitiveData.Color effect = getDefaultColorItem(skuSeriesController, getBeautyMode(), paletteAdapter);

        if (effect == null) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }

        // Color strength comes from the color seek bar's live progress, not from patternParams.
        effect.setIntensity(colorSeekBar.getProgress());

        // Shape comes from the shape seek bar. Position, size, thickness and intensity come from
        // eyebrowParams. eyebrowParams.mode is not passed into this setting.
        EyebrowSetting builder = new EyebrowSetting.Builder()
                .setPositionX(eyebrowParams.positionX)
                .setPositionY(eyebrowParams.positionY)
                .setWidth(eyebrowParams.width)
                .setHeight(eyebrowParams.height)
                .setShape(shapeSeekBar.getProgress())
                .setThickness(eyebrowParams.thickness)
                .setIntensity(eyebrowParams.intensity)
                .build();

        final ApplyEffectCtrl.EffectBuilder effectBuilder =
                cameraHost.getApplyEffectCtrl().newEffectBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(patternGuid)
                        .setPaletteGuid(paletteGuid)
                        .setColors(Collections.singletonList(effect))
                        .setEyebrowSetting(builder);

        // The setting is stored in PanelDataCenter before the effect task is built and applied, so
        // the stored live setting is already updated if the apply fails or is interrupted.
        PanelDataCenter.setLiveSetting(getBeautyMode(), effectBuilder.buildSetting(0));

        final ApplyEffectCtrl.EffectTask task = effectBuilder.build();

        try {
            // Blocking on get() keeps the returned filter in step with the applied effect; every
            // slider callback runs this method off the main thread, one apply after another.
            cameraHost.getApplyEffectCtrl().apply(task).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandEyebrowPanel", "", e);
            return null;
        }

        // Reached only after apply(task).get() finished without an exception.
        return filter;
    }

    /**
     * Schedulers.single() uses one shared worker thread, so bursts of slider events queue up and
     * apply in order instead of overlapping. The result of createFilter is discarded, and the
     * subscription is handed to addDisposable.
     */
    private void createFilterInBackground() {
        addDisposable(Completable.fromAction(this::createFilter)
                .subscribeOn(Schedulers.single())
                .subscribe());
    }

    @Override
    protected boolean isEnabled2() {
        // Enabled only when the palette adapter exists and its selection is not the adapter's
        // default position, for example the NONE item.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView subMenuRecycler) {
        return new OneBrandPatternAdapter.LiveEyebrowPatternAdapter(this, subMenuRecycler);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getEyeBrowData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        this.showBarrier();
        // showBarrier has just rebuilt the seek bars. Saved values are now restored into
        // patternParams and eyebrowParams, so loadAndApply can copy them into the new bars.
        LiveEyebrowPanel.restoreParams(this.patternParams, this.eyebrowParams);
        // With false, buildPatternCompletable completes at once, so applyPatternLoad runs right
        // after subscription.
        this.addDisposable(this.buildPatternCompletable(false).subscribe(() -> applyPatternLoad(enabled)));
    }

    /**
     * Passing false lets loadAndApply use the stored THREE_D color and shape values when there are
     * any. Only after that does the base class enable the panel.
     */
    private void applyPatternLoad(boolean enabled) throws Exception {
        this.loadAndApply(false);
        super.setPanelEnabled(enabled);
    }

    @Override
    protected void setPatternIndex(final int index)
    {
        // If no palette is selected yet, palette 0 is picked, because createFilter casts the
        // selected palette item and needs one.
        this.patternAdapter.setSelectedPosition(index);
        if(this.paletteAdapter.getSelectedPosition() == -1) {
            this.paletteAdapter.setSelectedPosition(0);
        }
        RecyclerViewScrollUtils.smoothScrollToPosition(this.subMenuRecycler, index);
        SkuUnit2.Pattern2 pattern =
                this.patternAdapter.getSelectedItem().getPattern();
        this.skuSeriesController.setPattern(pattern);
        // true makes buildPatternCompletable load the mask and intensity data for the new pattern
        // before the sliders and filter are refreshed.
        this.addDisposable(this.buildPatternCompletable(true).subscribe(() -> hideBarrier()));
    }

    /**
     * Called after the pattern data has loaded. With true, loadAndApply resets color and shape to
     * the ORIGINAL defaults and copies eyebrowParams into the sliders, and then the filter is
     * rebuilt.
     */
    private void hideBarrier() throws Exception {
        this.loadAndApply(true);
        loadFilterAsync();
    }

    @Override
    protected void setMenuIndex(final int index)
    {
        this.paletteAdapter.setSelectedPosition(index);
        RecyclerViewScrollUtils.smoothScrollToPosition(this.mainRecycler, index);
        SkuUnit2.Palette palette = ((ColorListAdapter.ColorItem)this.paletteAdapter
                .getSelectedItem()).getPalette();
        this.skuSeriesController.setPalette(palette);

        // The pattern guid is read before and after refreshPattern, because a new palette can
        // bring a different default pattern.
        final String oldMaskGuid = this.skuSeriesController.getPattern().getGuid();
        this.skuSeriesController.refreshPattern(true);
        final String newMaskGuid = this.skuSeriesController.getPattern().getGuid();
        // Example: if refreshPattern leaves the guid unchanged, maskNotChanged is true, so
        // buildPatternCompletable reloads mask data and loadAndApply uses the ORIGINAL color and
        // shape defaults.
        boolean maskNotChanged = Objects.equals(newMaskGuid, oldMaskGuid);
        this.applySeriesItem(palette);
        this.applyMetadata(palette.getSkuInfo());
        // The selection loader has to finish before the pattern data is loaded. Errors go to the
        // shared MainScheduler consumer instead of crashing the stream.
        this.addDisposable(this.createSelectionLoader()
                .andThen(this.buildPatternCompletable(maskNotChanged))
                .subscribe(() -> this.applyPaletteSelection(maskNotChanged), MainScheduler.ERROR_CONSUMER));
    }

    /**
     * Slider values are refreshed from the loaded state before the filter is rebuilt, so the
     * rebuilt filter matches what the sliders show.
     */
    private void applyPaletteSelection(boolean maskNotChanged) throws Exception {
        this.loadAndApply(maskNotChanged);
        this.loadFilterAsync();
    }

    @Override
    protected float getPreviewOffset() {
        // Placed at the advance view's Y position. togglePanel hides that view with INVISIBLE, not
        // GONE, so its position still holds on the color tab.
        return advanceView.getY();
    }

    private void loadAndApply(boolean maskNotChanged) {
        // Stored THREE_D color and shape values are used only when maskNotChanged is false and an
        // entry exists; otherwise the ORIGINAL mode's color intensity and mode are used.
        EyebrowsPanel.PatternValues patternValues = LiveEyebrowPanel.getPatternParams(patternParams,
                EyebrowsPanel.PatternMode.THREE_D);
        // Example: for setPanelEnabled (false) with a stored pair of 40 and 2, the bars show 40
        // and 2. For any call with true, they show the ORIGINAL defaults.
        int colorProg = !maskNotChanged && patternValues != null
                ? patternValues.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity();
        int shapeProg = !maskNotChanged && patternValues != null
                ? patternValues.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode();
        SkuUnit2.PatternIndices indices = new SkuUnit2.PatternIndices.Builder()
                .setColorIntensity(colorProg)
                .setShapeIntensity(shapeProg)
                .build();
        // The chosen pair is written back to patternParams, so the stored values match the seek
        // bars before any slider moves.
        LiveEyebrowPanel.putPatternParams(patternParams, EyebrowsPanel.PatternMode.THREE_D, indices.getColorIntensity(), indices.getShapeIntensity());
        colorSeekBar.setProgressValue(indices.getColorIntensity());
        shapeSeekBar.setProgressValue(indices.getShapeIntensity());
        // Each slider gets its value from eyebrowParams through SliderValueConverter.toProgress.
        // The arch slider shows positionX and the thickness slider shows positionY.
        this.archSlider.setProgressValue(SliderValueConverter.toProgress(eyebrowParams.positionX));
        this.thicknessSlider.setProgressValue(SliderValueConverter.toProgress(eyebrowParams.positionY));
        this.leftRightSlider.setProgressValue(SliderValueConverter.toProgress(this.eyebrowParams.width));
        this.topBottomSlider.setProgressValue(SliderValueConverter.toProgress(this.eyebrowParams.height));
    }

    private Completable buildPatternCompletable(boolean maskNotChanged) {
        // Only true does any work. false returns an already completed Completable and leaves
        // eyebrowParams as they are.
        if (maskNotChanged) {
            final String oldMaskGuid = this.skuSeriesController.getPattern().getGuid();
            final String newMaskGuid = this.skuSeriesController.getBasePattern().getGuid();
            List<YMKPrimitiveData.Mask> oldMasks = PanelDataCenter.getMasks(oldMaskGuid);
            // If the current pattern has no masks, there is no placement data to copy, so the
            // chain ends at once.
            if (CollectionUtils.isEmpty(oldMasks)) {
                return Completable.complete();
            }

            final YMKPrimitiveData.Mask curMask = oldMasks.get(0);
            // For the default pattern, placement comes straight from the first mask of the current
            // pattern, with no database lookups.
            if (this.skuSeriesController.isDefaultPattern()) {
                setEyebrowParams(curMask.getEyebrowMode(), curMask.getPositionX(), curMask.getPositionY(), curMask.getWidth(),
                        curMask.getHeight(), curMask.getThickness(), curMask.getIntensity());
                return Completable.complete();
            }

            // The chain moves between threads: intensities are queried, the color value is stored
            // on the main thread, palette info is read on the database query scheduler, and the
            // mask fields are applied back on the main thread.
            return PanelDataCenter.queryIntensities(oldMaskGuid, newMaskGuid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(this::applyPatternValues)
                    .observeOn(YmkDatabaseHelper.queryScheduler)
                    .flatMap(maskNotChanged1 -> loadMasks(oldMaskGuid, newMaskGuid, maskNotChanged1))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(patternItems -> applyMaskInfo(curMask, patternItems));
        } else {
            return Completable.complete();
        }
    }

    /**
     * Uses the first id as the THREE_D color intensity and eyebrowParams.mode as the shape value.
     * The list must have at least one entry that can be unboxed to int.
     */
    private SingleSource<Boolean> applyPatternValues(List idList) throws Exception {
        LiveEyebrowPanel.putPatternParams(patternParams, EyebrowsPanel.PatternMode.THREE_D,
                (int) idList.get(0), eyebrowParams.mode);
        return Single.just(true);
    }

    /**
     * Wraps a blocking PanelDataCenter lookup in a Single. The caller runs it on
     * YmkDatabaseHelper.queryScheduler, not on the main thread. The Boolean argument is not read.
     */
    private static SingleSource<PanelDataSource.PanelDataState.PaletteInfo> loadMasks(String oldMaskGuid, String newMaskGuid,
                                          Boolean afterStaticToDynamicClick) throws Exception {
        return Single.just(PanelDataCenter.getPaletteInfo(oldMaskGuid, newMaskGuid));
    }

    private CompletableSource applyMaskInfo(YMKPrimitiveData.Mask curMask,
                                      PanelDataSource.PanelDataState.PaletteInfo patternItems) throws Exception {
        // -1 (mode) and -1000 (other values) mean "not stored", so the mask's own value is used
        final int mode = patternItems.getMode() != -1 ? patternItems.getMode() : curMask.getEyebrowMode();
        final int positionX = patternItems.getPositionX() != -1000 ? patternItems.getPositionX() : curMask.getPositionX();
        final int positionY = patternItems.getPositionY() != -1000 ? patternItems.getPositionY() : curMask.getPositionY();
        final int width = patternItems.getWidth() != -1000 ? patternItems.getWidth() : curMask.getWidth();
        final int height = patternItems.getHeight() != -1000 ? patternItems.getHeight() : curMask.getHeight();
        final int thickness = patternItems.getThickness() != -1000 ? patternItems.getThickness() : curMask.getThickness();
        final int intensity = patternItems.getIntensity() != -1000 ? patternItems.getIntensity() : curMask.getIntensity();
        // setEyebrowParams applies a second fallback. Example: if both patternItems and the mask
        // give -1000 for positionX, the ORIGINAL mode's positionX is used. If the mask gives 12,
        // then 12 is used.
        setEyebrowParams(mode, positionX, positionY, width, height, thickness, intensity);
        return Completable.complete();
    }

    /**
     * Overwrites every field of eyebrowParams at once; later slider moves and the next
     * createFilter call read from these fields.
     */
    private void setEyebrowParams(int mode, int positionX, int positionY, int width, int height,
                                  int thickness, int intensity) {
        // A -1 mode or any -1000 value becomes the ORIGINAL mode's value, so this method never
        // stores a sentinel in eyebrowParams.
        this.eyebrowParams.mode = mode == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : mode;
        this.eyebrowParams.positionX = positionX == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : positionX;
        this.eyebrowParams.positionY = positionY == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : positionY;
        this.eyebrowParams.width = width == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : width;
        this.eyebrowParams.height = height == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight() : height;
        this.eyebrowParams.thickness = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness;
        this.eyebrowParams.intensity = intensity == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : intensity;
    }

    @Override
    public void onItemIndexChanged(final SkuUnit2 skuUnit, final int selection)
    {
        super.onItemIndexChanged(skuUnit, selection);
        // Runs after the base class has handled the new index, so the panel state reflects that
        // selection.
        this.skuSeriesController.updatePanelState();
    }

    private void setTabVisibility(int visibility) {
        // The tab strip is shown only when VISIBLE is requested and featureEnabled is set. Any
        // other value, including INVISIBLE, becomes GONE.
        this.tabView.setVisibility(visibility == View.VISIBLE && featureEnabled ? View.VISIBLE : View.GONE);

    }

    private void bindViews() {
        // 0 is View.VISIBLE, so the strip starts visible when featureEnabled allows it.
        setTabVisibility(0);

        this.colorTabText = (TextView) findViewById2(R.id.room_tab_color_text);
        // Each tab shows one of the four views through togglePanel and bolds its label through
        // highlightTabText. getFeatureTabName returns null for every tab.
        this.colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            public void onTabSelected(View v, int pos, boolean isRecover) {
                togglePanel(mainMenuView);
                highlightTabText(colorTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        this.archTabText = (TextView) findViewById2(R.id.room_tab_arch_text);
        this.archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(View v, int pos, boolean isRecover) {
                togglePanel(archView);
                highlightTabText(archTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        this.thickTabText = (TextView) findViewById2(R.id.room_tab_thick_text);
        this.thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(View v, int pos, boolean isRecover) {
                togglePanel(thicknessSliderView);
                highlightTabText(thickTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        this.placementTabText = (TextView) findViewById2(R.id.room_tab_placement_text);
        this.placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(View v, int pos, boolean isRecover) {
                togglePanel(placementView);
                highlightTabText(placementTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        final FeatureTabUnit tabUnit = new FeatureTabUnit(this.tabView) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(colorTab, archTab, thickTab, placementTab);
            }
        };
        // Click handling is bound before the color tab is selected, so the panel opens on the
        // color menu with the advance view invisible.
        tabUnit.bindTabClicks();
        tabUnit.selectTab(this.colorTab);

        // In auto mode the advance view and tabs switch to accessibility backgrounds and the tab
        // labels use a separate color state list.
        if (ConsultationModeUnit.isAutoEnabled()) {
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);

            for (View view : ViewGroupUtils.findViews(rootView,
                    R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick,
                    R.id.room_tab_placement)) {
                if (view != null) {
                    // The color tab is the left end of the strip and placement is the right end,
                    // so they get the left and right edge backgrounds. Arch and thickness get the
                    // middle one. Views that are not found are skipped.
                    if (view.getId() == R.id.room_tab_color) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (view.getId() == R.id.room_tab_placement) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            for (View view : ViewGroupUtils.of(new View[]{this.colorTabText, this.archTabText,
                    this.thickTabText, this.placementTabText})) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources()
                            .getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void togglePanel(View panel2) {
        // All four content views are hidden first, so exactly one is visible afterwards.
        ViewGroupUtils.of(new View[]{this.mainMenuView, this.archView, this.thicknessSliderView,
                this.placementView}).hide();
        panel2.setVisibility(View.VISIBLE);

        // The color menu has no advance controls, so the advance view goes INVISIBLE. That keeps
        // its layout slot and Y position for getPreviewOffset.
        if (panel2.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);

        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    private void highlightTabText(View pos) {
        // Bold highlighting applies only in auto mode. Otherwise the tab label typefaces are left
        // as they are.
        if (ConsultationModeUnit.isAutoEnabled()) {
            for (View pos2 : ViewGroupUtils.of(new View[]{this.colorTabText, this.archTabText, this.thickTabText,
                    this.placementTabText})) {
                if (pos2 instanceof TextView) {
                    ((TextView) pos2).setTypeface(null, pos == pos2 ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void showBarrier() {
        // Rebuilds all six seek bars on every call. loadAndApply and createFilter read them, so
        // they fail until this method has run.
        final View seekBarContainer = findViewById2(R.id.seekBarContainer);
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(seekBarContainer) {
            @Override
            protected void onProgressChanged(final int position, boolean fromUser, boolean fromTouch) {
                // Only user moves react. The setProgressValue calls in loadAndApply therefore do
                // not start another background apply.
                if (fromUser) {
                    LiveEyebrowPanel.putPatternParams(EyeBrowOneBrandPanel.this.patternParams,
                            EyebrowsPanel.PatternMode.THREE_D, position, shapeSeekBar.getProgress());
                    EyeBrowOneBrandPanel.this.createFilterInBackground();
                }
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(seekBarContainer) {
            @Override
            protected void onProgressChanged(final int position, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    LiveEyebrowPanel.putPatternParams(EyeBrowOneBrandPanel.this.patternParams,
                            EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), position);
                    EyeBrowOneBrandPanel.this.createFilterInBackground();
                }
            }
        };
        shapeSeekBar.setTitleText(R.string.beautifier_shape);
        // In auto mode the color and shape bars are hidden and not registered with
        // skuSeriesController. Their progress values are still read by createFilter and
        // loadAndApply.
        if (ConsultationModeUnit.isAutoEnabled()) {
            seekBarContainer.setVisibility(View.INVISIBLE);
        } else {
            this.skuSeriesController.addSeekBars(colorSeekBar, shapeSeekBar);
        }
        boolean autoEnabled = ConsultationModeUnit.isAutoEnabled();
        int seekBarZeroTextColor = autoEnabled
                ? R.color.white : R.color.seek_bar_progress_bg_feature_room;
        // The arch slider writes eyebrowParams.positionX. Progress runs from 0 to 200, and the
        // label shows SliderValueConverter.toValue of the progress instead of the raw number.
        archSlider = new SeekBarUnit(this.rootView, R.id.archSliderView) {
            @Override
            protected void onProgressChanged(int position, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.positionX = SliderValueConverter.toValue(position);
                    EyeBrowOneBrandPanel.this.createFilterInBackground();
                }
            }

            @Override
            protected void setProgressText(int position) {
                super.setProgressText(SliderValueConverter.toValue(position));
            }
        };
        archSlider.setZeroTextVisible(ColorUtils.getColorCompat(seekBarZeroTextColor));
        // The range is set before the initial value, so toProgress(0) lands inside 0 to 200.
        archSlider.setMax(200);
        archSlider.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findViewById2(R.id.archSliderView),
                AppContext.getContext().getString(R.string.accessibility_arch));

        // The thickness slider writes eyebrowParams.positionY, not eyebrowParams.thickness.
        thicknessSlider = new SeekBarUnit(this.rootView, R.id.thicknessSliderView) {
            @Override
            protected void onProgressChanged(int position, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.positionY = SliderValueConverter.toValue(position);
                    EyeBrowOneBrandPanel.this.createFilterInBackground();
                }
            }

            @Override
            protected void setProgressText(int position) {
                super.setProgressText(SliderValueConverter.toValue(position));
            }
        };
        thicknessSlider.setZeroTextVisible(ColorUtils.getColorCompat(seekBarZeroTextColor));
        thicknessSlider.setMax(200);
        thicknessSlider.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findViewById2(R.id.thicknessSliderView),
                AppContext.getContext().getString(R.string.accessibility_thickness));

        // The left/right slider writes eyebrowParams.width, and the top/bottom slider below writes
        // eyebrowParams.height. Both use the same 0 to 200 progress and the same converted labels.
        leftRightSlider = new SeekBarUnit.TwoTitleSeekBarUnit(this.rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressChanged(int position, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.width = SliderValueConverter.toValue(position);
                    EyeBrowOneBrandPanel.this.createFilterInBackground();
                }
            }

            @Override
            protected void setProgressText(int position) {
                super.setProgressText(SliderValueConverter.toValue(position));
            }
        };
        leftRightSlider.setZeroTextVisible(ColorUtils.getColorCompat(seekBarZeroTextColor));
        leftRightSlider.setTitles(ResourceUtils.getString(R.string.seek_bar_left), ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSlider.setMax(200);
        leftRightSlider.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findViewById2(R.id.seek_bar_unit_left_right),
                AppContext.getContext().getString(R.string.accessibility_position_together_apart));

        topBottomSlider = new SeekBarUnit.TwoTitleSeekBarUnit(this.rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressChanged(int position, boolean fromUser, boolean fromTouch) {
                if (fromUser) {
                    eyebrowParams.height = SliderValueConverter.toValue(position);
                    EyeBrowOneBrandPanel.this.createFilterInBackground();
                }
            }

            @Override
            protected void setProgressText(int position) {
                super.setProgressText(SliderValueConverter.toValue(position));
            }
        };
        // The bottom label goes in the first title slot and the top label in the second.
        String downString = ResourceUtils.getString(R.string.seek_bar_bottom);
        String upString = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSlider.setTitles(downString, upString);
        // Lowercase copies of the two titles become the content descriptions for the slider's
        // ends.
        topBottomSlider.setContentDescriptions(downString.toLowerCase(), upString.toLowerCase());
        topBottomSlider.setZeroTextVisible(ColorUtils.getColorCompat(seekBarZeroTextColor));
        topBottomSlider.setMax(200);
        topBottomSlider.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findViewById2(R.id.seek_bar_unit_top_bottom),
                AppContext.getContext().getString(R.string.accessibility_position_down_up));

        // In auto mode the zero text of all four sliders is also set to white, to match the white
        // color chosen above.
        if (autoEnabled) {
            archSlider.setZeroTextColor(Color.WHITE);
            thicknessSlider.setZeroTextColor(Color.WHITE);
            leftRightSlider.setZeroTextColor(Color.WHITE);
            topBottomSlider.setZeroTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit2.SkuUnitBuilder createSeriesController() {
        // Limits the series controller to the EYEBROW mode and applies its defaults on top of the
        // base builder.
        return super.createSeriesController().setSupportedMode(SupportedMode.EYEBROW).withDefaults();
    }

    private void setSeekBarDescription(View seekBarView, String description) {
        if (seekBarView != null) {
            // The description goes on the inner unitSeekBar view. If the outer view or the inner
            // view is missing, nothing is set.
            seekBarView = seekBarView.findViewById(R.id.unitSeekBar);
            if (seekBarView != null) {
                seekBarView.setContentDescription(description);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        // The layout must contain every view id this class looks up, such as the tabs, slider
        // views and seekBarContainer.
        return R.layout.panel_unit_live_2gridview_onebrand_eyebrow;
    }
}
