/*
 * Runs the eyebrow try-on panel of consultation mode: the user picks a palette color and a brow
 * pattern, tunes sliders, and the result is applied to the live camera filter. Palette taps go
 * through scrollToPattern and pattern taps through setPatternIndex; both run buildPatternTask,
 * then applyPatternParams copies stored values onto the sliders before the filter is reloaded. The
 * fields eyebrowParams and patternValues are shared state: sliders and mask loading write them,
 * and createFilter reads them, after slider drags on a single background scheduler. setupSeekBars,
 * called from refreshPanel, must run before applyPatternParams or any slider callback.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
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
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.LiveEyebrowPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.AccessibilitySeekBar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows.EyebrowsPanel;

public final class MultiBrandEyebrowPanel extends BaseConsultationPanel {

    /**
     * Read once in onCreateView from the consultation item; while false, setPatternViewVisibility
     * keeps the tab bar gone whatever visibility is requested.
     */
    private boolean consultationEnabled;

    private View liveMakeupTab;
    private View mainMenuView;

    private View archView;
    private View thicknessView;
    private View placementView;
    /**
     * togglePatternPanel makes this visible for every tab except the color tab, whose target is
     * mainMenuView, and INVISIBLE for that one; getSliderValue reports its Y position.
     */
    private View advanceView;

    private TextView colorTabText;
    private FeatureTabUnit.Tab colorTab;
    private TextView archTabText;
    private FeatureTabUnit.Tab archTab;
    private TextView thickTabText;
    private FeatureTabUnit.Tab thickTab;
    private TextView placementTabText;
    private FeatureTabUnit.Tab placementTab;

    /**
     * Placement sliders, each with a 0 to 200 progress range, writing one eyebrowParams field
     * through SliderValueConverter.toValue when the user drags them.
     */
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.TwoTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.TwoTitleSeekBarUnit topBottomSeekBar;

    /**
     * Intensity sliders for the THREE_D pattern entry; each stores its own progress together with
     * the other bar's current progress in patternValues.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;

    /**
     * Per-mode pair of color and shape intensity; this panel only reads and writes the THREE_D
     * entry, which refreshPanel restores from saved data.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Current brow geometry, starting at the ORIGINAL eyebrow mode values; changed by the
     * placement sliders, by restoreParams and by mask loading, and read by createFilter to build
     * the EyebrowSetting.
     */
    private final LiveEyebrowPanel.EyebrowParams eyebrowParams = new LiveEyebrowPanel.EyebrowParams(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity());

    /**
     * Sends the eyebrow feature-room page view when the sku panel reports ready; handed out by
     * getSkuPanelType.
     */
    SkuPanel.SkuPanelListener panelListener = new EyebrowPanelEventLogger(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        consultationEnabled = ConsultationModeUnit.getConsultationItem()
                .isEnabled();
        liveMakeupTab = findView(R.id.liveMakeupTab);
        mainMenuView = findView(R.id.live_makeup_main_menu);
        archView = findView(R.id.archSliderView);
        thicknessView = findView(R.id.thicknessSliderView);
        placementView = findView(R.id.placementView);
        advanceView = findView(R.id.advanceView);
        // setupTabs uses liveMakeupTab, the four sub-views and consultationEnabled, so it must run
        // after they are assigned above.
        setupTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void refreshIfReady() {
        // The original item and ordinary pattern items share one handler, so choosing original
        // runs the same setPatternIndex path with default loading as any pattern.
        patternAdapter.setOnTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL
                .ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(holder.getItemPosition());
                return true;
            }
        });

        patternAdapter.setOnTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN
                .ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(holder.getItemPosition());
                return true;
            }
        });
    }

    @Override
    void setupPanel() {
        // A color swatch shows the tab bar and routes through scrollToPattern, which selects that
        // palette entry, reloads its patterns and reapplies the effect.
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR
                        .ordinal(),
                new ItemEventAdapter.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                        LiveBaseFragment.logTryoutShown();
                        setPatternViewVisibility(View.VISIBLE);
                        scrollToPattern(holder.getItemPosition());
                        return true;
                    }
                });

        // The none swatch takes a separate path from color swatches: it skips pattern reloading,
        // applies the selection directly, hides the tab bar and pattern button, and drops the
        // pattern selection after the try-out event is created.
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType
                .NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                setPatternViewVisibility(View.GONE);
                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                applySelection();
                patternButton.setVisibility(View.GONE);
                createTryoutEvent();
                patternAdapter.clearSelection();
                return true;
            }
        });
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // The live filter is fetched first; when it is null nothing is applied and nothing is
        // cleared.
        final CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (null == filter) {
            return null;
        }
        // -1 means no pattern is selected; the eyebrow effect is cleared, since the pattern guid
        // below comes from the selected pattern item.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.error("MultiBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }
        // The selected palette item is cast to a color item; its guid becomes the palette guid of
        // the effect, while the selected pattern item's guid becomes the pattern guid.
        final ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final String eyebrowMode = colorItem.getGuid();
        final PatternItemSource.PatternItem patternItem = patternAdapter.getSelectedItem();
        final String shapeMode = patternItem.getGuid();
        final YMKPrimitiveData.Color intensityItem = getDefaultColorItem(skuManager,
                getBeautyMode(), paletteAdapter);
        // The effect is also cleared when no default color item is found or the sku manager holds
        // the NONE pattern or the NONE palette.
        if (null == intensityItem || skuManager.getPattern() == SkuUnit2.Pattern2.NONE || skuManager.getPalette()
                        == SkuUnit2.Palette.NONE) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }
        // The color slider's progress overrides the intensity of the default color item on every
        // call.
        intensityItem.setIntensity(colorSeekBar.getProgress());
        // Position, size, thickness and intensity come from eyebrowParams while the shape value is
        // read straight from the shape slider, so both must be current before this runs.
        final EyebrowSetting params = new EyebrowSetting.Builder()
                .setPositionX(eyebrowParams.positionX).setPositionY(eyebrowParams.positionY).setWidth(eyebrowParams
                        .width)
                .setHeight(eyebrowParams.height).setShape(shapeSeekBar.getProgress()).setThickness(eyebrowParams
                        .thickness)
                .setIntensity(eyebrowParams.intensity).build();
        final ApplyEffectCtrl.EffectBuilder task = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(shapeMode).setPaletteGuid(eyebrowMode).setColors(Collections.singletonList(intensityItem))
                .setEyebrowSetting(params);

        // The setting built with argument 0 is stored as the live eyebrow setting before the task
        // is applied, so it is recorded even when the apply below fails.
        PanelDataCenter.setLiveSetting(getBeautyMode(), task.buildSetting(0));
        final ApplyEffectCtrl.EffectTask applyEffectTask = task.build();
        try {
            // Blocks until the effect has been applied; the slider callbacks reach this through
            // createFilterInBackground on Schedulers.single(). An interrupt or a failed task is
            // logged and reported as no filter.
            cameraHost.getApplyEffectCtrl().apply(applyEffectTask).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandEyebrowPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean isPatternSwipeEnabled() {
        // Swiping between patterns is allowed only when a palette adapter exists and its selection
        // is not the default position.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter)
                paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter
                .LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected MultiBrandPatternAdapter
    createAdapter(RecyclerView view) {
        return new MultiBrandPatternAdapter.LiveEyebrowPatternAdapter(this, view);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeBrowData();
    }


    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return panelListener;
    }

    @Override
    protected void refreshPanel() {
        // Seek bars are created first because onDefaultPatternSelected writes to them through
        // applyPatternParams.
        setupSeekBars();
        // Saved per-mode values and brow geometry are copied into patternValues and eyebrowParams
        // before the sliders are set from them.
        LiveEyebrowPanel.restoreParams(patternValues, eyebrowParams);
        // buildPatternTask(false) is already complete, so onDefaultPatternSelected runs during
        // subscribe and the saved values, not mask defaults, reach the sliders before the base
        // refresh.
        addDisposable(buildPatternTask(false)
                .subscribe(this::onDefaultPatternSelected));
    }

    private void onDefaultPatternSelected() throws Exception {
        applyPatternParams(false);
        super.refreshPanel();
    }

    @Override
    protected void setPatternIndex(int index) {
        patternAdapter.setSelectedPosition(index);
        patternAdapter.setSelectedPosition(index);
        // A pattern needs a color: with no palette selected, the first entry at index 0 is chosen
        // so createFilter has a color item to read.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }
        // The sku manager must follow the new pattern before buildPatternTask reads its guid.
        skuManager.setPattern(patternAdapter.getSelectedItem().getPattern());
        RecyclerViewScrollUtils.scrollToPosition(subMenuRecycler, index);
        // With applyDefault true the pattern's mask data replaces eyebrowParams, then
        // applyPatternDefaults resets the intensity sliders and reloads the filter.
        addDisposable(buildPatternTask(true)
                .subscribe(this::applyPatternDefaults));
    }

    /**
     * Passing true makes applyPatternParams ignore stored intensities and use the ORIGINAL color
     * intensity and mode.
     */
    private void applyPatternDefaults() throws Exception {
        applyPatternParams(true);
        loadFilter();
    }

    private void createFilterInBackground() {
        // Each user drag rebuilds the effect on the single-thread scheduler, so the applies run
        // one after another off the UI thread; the filter createFilter returns is dropped.
        addDisposable(Completable.fromAction(this::createFilter)
                .subscribeOn(Schedulers.single())
                .subscribe());
    }

    @Override
    protected void scrollToPattern(int index) {
        // Here the index is a palette position: that palette entry is selected and scrolled into
        // view and its palette becomes the sku subtype.
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewScrollUtils.scrollToPosition(paletteRecycler, index);
        applySkuSubtype(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());

        // Focus order is rebuilt because the chain set in onPanelCreated depends on whether the
        // tab bar is visible.
        onPanelCreated(getActivity());

        // Patterns are reloaded for the new palette; buildPatternTask(false) adds no work, so
        // hideBarrier runs right after the reload.
        addDisposable(reloadPatterns()
                .andThen(buildPatternTask(false))
                .subscribe(this::hideBarrier));
    }

    private void hideBarrier() throws Exception {
        // The shape the reload selected (after None, the first) is the one put on.
        skuManager.setPattern(patternAdapter.getSelectedItem().getPattern());
        // Stored intensities are kept across a palette change, and the placement sliders show
        // eyebrowParams again.
        applyPatternParams(false);
        loadFilter();
    }

    @Override
    protected float getSliderValue(){
        // Returns the on-screen Y coordinate of advanceView, not a slider progress.
        return advanceView.getY();
    }

    // This method will apply pattern related parameters to UI and PanelData.
    private void applyPatternParams(boolean applyDefault) {
        // Only the THREE_D entry is used; values is null when nothing has been stored for it yet.
        final EyebrowsPanel.PatternValues values = LiveEyebrowPanel.getPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D);
        // Each intensity falls back to the ORIGINAL mode's value when defaults are forced or
        // nothing is stored; otherwise first is taken as the color and second as the shape
        // intensity.
        final SkuUnit2.PatternIndices indices = new SkuUnit2.PatternIndices.Builder()
                .setColorIntensity(applyDefault || values == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() :
                values.first)
                .setShapeIntensity(applyDefault || values == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() :
                values.second)
                .build();
        // The chosen pair is written back so later slider callbacks, which store both values
        // together, start from the numbers the sliders now show.
        LiveEyebrowPanel.putPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D, indices.getColorIntensity(),
                indices.getShapeIntensity());
        colorSeekBar.setProgressValue(indices.getColorIntensity());
        shapeSeekBar.setProgressValue(indices.getShapeIntensity());

        // Placement sliders show eyebrowParams through SliderValueConverter.toProgress; positionX
        // feeds the arch slider and positionY the thickness slider, the same fields their
        // callbacks write.
        archSeekBar.setProgressValue(SliderValueConverter.toProgress(eyebrowParams.positionX));
        thicknessSeekBar.setProgressValue(SliderValueConverter.toProgress(eyebrowParams.positionY));
        leftRightSeekBar.setProgressValue(SliderValueConverter.toProgress(eyebrowParams.width));
        topBottomSeekBar.setProgressValue(SliderValueConverter.toProgress(eyebrowParams.height));
    }

    private Completable buildPatternTask(boolean applyDefault) {
        // Without defaults there is nothing to load, and the returned Completable is already
        // complete.
        if (applyDefault) {
            final String color = skuManager.getPattern().getGuid();
            final String pattern = skuManager.getPalette().getGuid();
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(color);
            // With no masks for this guid, eyebrowParams is left unchanged.
            if (CollectionUtils.isEmpty(masks)) {
                return Completable.complete();
            }
            // using default mask data
            final YMKPrimitiveData.Mask defaultMask = masks.get(0);
            // When the sku manager asks for the default mask, the first mask's values are applied
            // at once and no database query runs.
            if (skuManager.shouldUseDefaultMask()) {
                applyEyebrowValues(defaultMask.getEyebrowMode(),
                        defaultMask.getPositionX(),
                        defaultMask.getPositionY(),
                        defaultMask.getWidth(),
                        defaultMask.getHeight(),
                        defaultMask.getThickness(),
                        defaultMask.getIntensity());
                return Completable.complete();
            }
            // Otherwise the intensities are queried and recorded on the main thread, the palette
            // info is read on the database query scheduler, and the edits are applied back on the
            // main thread, each step waiting for the one before.
            return ((Single) PanelDataCenter.queryIntensities(pattern, color))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((Function<List, SingleSource>) this::applyPatternMasks)
                    .observeOn(YmkDatabaseHelper.queryScheduler)
                    .flatMap((Function<Boolean, SingleSource>) ready -> loadPatternMasks(color, pattern, ready))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable((Function<PanelDataSource.PanelDataState.PaletteInfo, CompletableSource>) result -> applyMaskEdits(defaultMask, result));
        } else {
            return Completable.complete();
        }
    }

    /**
     * Records the first element of the queried list as the THREE_D color intensity, paired with
     * the mode eyebrowParams holds before applyMaskEdits changes it, and emits true to continue
     * the chain.
     */
    private SingleSource applyPatternMasks(List values) throws Exception {
        LiveEyebrowPanel.putPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D,
                (int) values.get(0), eyebrowParams.mode);
        return Single.just(true);
    }

    /**
     * Reads the palette info for the two guids when flatMap calls it, which is on the query
     * scheduler because the chain was moved there just before.
     */
    private static SingleSource loadPatternMasks(String color, String pattern, Boolean ready)
            throws Exception {
        return Single.just(PanelDataCenter.getPaletteInfo(color, pattern));
    }

    private CompletableSource applyMaskEdits(YMKPrimitiveData.Mask defaultMask, PanelDataSource.PanelDataState.PaletteInfo result) throws Exception {
        // Each palette info field wins unless it holds its unset marker, -1 for mode or -1000
        // otherwise, in which case the default mask's value is used. Example: info positionX -1000
        // with mask positionX 12 gives 12; if the mask also holds -1000, applyEyebrowValues uses
        // the ORIGINAL default position X.
        applyEyebrowValues(
                result.getEyebrowMode() != -1 ? result.getEyebrowMode() : defaultMask.getEyebrowMode(),
                result.getPositionX() != -1000 ? result.getPositionX() : defaultMask.getPositionX(),
                result.getPositionY() != -1000 ? result.getPositionY() : defaultMask.getPositionY(),
                result.getWidth() != -1000 ? result.getWidth() : defaultMask.getWidth(),
                result.getHeight() != -1000 ? result.getHeight() : defaultMask.getHeight(),
                result.getThickness() != -1000 ? result.getThickness() : defaultMask.getThickness(),
                result.getIntensity() != -1000 ? result.getIntensity() : defaultMask.getIntensity());

        return Completable.complete();
    }

    // -1 (mode) and -1000 (others) mark unset values that fall back to the original defaults
    private void applyEyebrowValues(int eyebrowMode, int positionx, int positiony, int width,
            int height, int thickness, int intensity) {
        // Only the exact marker values are replaced; any other number, including other negative
        // values, is stored as given.
        eyebrowParams.mode = eyebrowMode == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                .getDefaultEyebrowMode() : eyebrowMode;
        eyebrowParams.positionX = positionx == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                .getDefaultPositionX() : positionx;
        eyebrowParams.positionY = positiony == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                .getDefaultPositionY() : positiony;
        eyebrowParams.width = width == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                .getDefaultWidth() : width;
        eyebrowParams.height = height == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                .getDefaultHeight() : height;
        eyebrowParams.thickness = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                .getDefaultThickness() : thickness;
        eyebrowParams.intensity = intensity == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                .getDefaultIntensity() : intensity;
    }

    private void setPatternViewVisibility(int viewVisibility) {
        // The tab bar is shown only when VISIBLE is asked and consultation is enabled; any other
        // request, INVISIBLE included, gives GONE.
        liveMakeupTab.setVisibility(viewVisibility == View.VISIBLE && consultationEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * make up tabs!
     */
    private void setupTabs() {
        setPatternViewVisibility(View.VISIBLE);

        colorTabText = (TextView) findView(R.id.room_tab_color_text);
        // Each of the four tabs shows its own sub-view through togglePatternPanel and bolds its
        // own label; none of them supplies a feature tab name.
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            public void onTabSelected(View tabViewClicked, int tabId, boolean isHorizontal) {
                togglePatternPanel(mainMenuView);
                highlightTabText(colorTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        archTabText = (TextView) findView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(View tabViewClicked, int tabId, boolean isHorizontal) {
                togglePatternPanel(archView);
                highlightTabText(archTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };
        thickTabText = (TextView) findView(R.id.room_tab_thick_text);
        thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(View tabViewClicked, int tabId, boolean isHorizontal) {
                togglePatternPanel(thicknessView);
                highlightTabText(thickTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };
        placementTabText = (TextView) findView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(View tabViewClicked, int tabId, boolean isHorizontal) {
                togglePatternPanel(placementView);
                highlightTabText(placementTabText);
            }

            @Override
            protected String getFeatureTabName() {
                return null;
            }
        };

        final FeatureTabUnit featureTabUnit = new FeatureTabUnit(liveMakeupTab) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(colorTab, archTab, thickTab, placementTab);
            }
        };
        featureTabUnit.bindTabClicks();
        featureTabUnit.selectTab(colorTab);

        // Auto consultation mode restyles the tab strip: the color tab gets the left-edge
        // background, placement the right-edge one and the two between them the middle one;
        // missing views are skipped.
        if (ConsultationModeUnit.isAutoEnabled()) {
            this.advanceView.setBackgroundResource(R.color.accessibility_panel_background);

            for (View tab : ViewGroupUtils.findViews(rootView, R.id.room_tab_color, R.id.room_tab_arch,
                            R.id.room_tab_thick, R.id.room_tab_placement)) {

                if (tab != null) {
                    if (tab.getId() == R.id.room_tab_color) {
                        tab.setBackgroundResource(R.drawable
                                .color_room_consultation_accessibility_tab_bg_left);
                    } else if (tab.getId() == R.id.room_tab_placement) {
                        tab.setBackgroundResource(R.drawable
                                .color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        tab.setBackgroundResource(R.drawable
                                .color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            // Only views that are TextViews get the accessibility text color list; anything else
            // in the group is ignored.
            for (View textView : ViewGroupUtils.of(colorTabText, archTabText, thickTabText,
                    placementTabText)) {
                if (textView instanceof TextView) {
                    ((TextView) textView).setTextColor(getResources()
                            .getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }

        }

    }

    private void togglePatternPanel(View targetView) {
        // All four sub-views are hidden before the target is shown, so only the target stays
        // visible.
        ViewGroupUtils.of(mainMenuView, archView, thicknessView, placementView).hide
                ();
        targetView.setVisibility(View.VISIBLE);

        // For the color tab advanceView becomes INVISIBLE rather than GONE, so it keeps its layout
        // space.
        if (targetView.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    private void highlightTabText(View onlyHighlightThisTab) {
        // Bolding happens only in auto consultation mode; elsewhere the labels keep their
        // typeface.
        if (ConsultationModeUnit.isAutoEnabled()) {
            for (View v : ViewGroupUtils.of(colorTabText, archTabText, thickTabText,
                    placementTabText)) {
                if (v instanceof TextView) {
                    // Matched by reference, so only the label passed in turns bold and the other
                    // three are set to normal.
                    boolean boldIt = onlyHighlightThisTab == v;
                    TextView tv = (TextView) v;
                    tv.setTypeface(null, boldIt ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void setupSeekBars() {

        final View seekBarContainer = findView(R.id.seekBarContainer);
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(seekBarContainer) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromInitialUpdate) {
                // Programmatic progress changes are ignored, so only user drags store values and
                // rebuild the effect.
                if (!fromUser) {
                    return;
                }
                // Both intensities are stored together, this bar's new progress and the shape
                // bar's current progress, then the effect is rebuilt off the UI thread.
                LiveEyebrowPanel.putPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                createFilterInBackground();
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(seekBarContainer) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromInitialUpdate) {
                if (!fromUser) {
                    return;
                }
                LiveEyebrowPanel.putPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                createFilterInBackground();
            }
        };
        shapeSeekBar.setTitleText(R.string.beautifier_shape);

        // In auto mode the intensity bars are hidden and not handed to the sku manager; otherwise
        // the sku manager receives both.
        if (ConsultationModeUnit.isAutoEnabled()) {
            seekBarContainer.setVisibility(View.GONE);
        } else {
            skuManager.addSeekBars(colorSeekBar, shapeSeekBar);
        }
        boolean isAutoEnabled = ConsultationModeUnit.isAutoEnabled();

        // The zero-mark color is white in auto mode and the feature-room progress background color
        // otherwise.
        final int colorId = isAutoEnabled ?
                R.color.white : R.color.seek_bar_progress_bg_feature_room;
        archSeekBar = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromInitialUpdate) {
                if (!fromUser) {
                    return;
                }
                eyebrowParams.positionX = SliderValueConverter.toValue(progress);
                createFilterInBackground();
            }

            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        archSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(colorId));
        // Progress runs from 0 to 200; the start value is whatever SliderValueConverter.toProgress
        // gives for 0, and the shown text converts progress back with toValue.
        archSeekBar.setMax(200);
        archSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findView
                (R.id.archSliderView), AppContext.getContext().getString(R.string.accessibility_arch));

        thicknessSeekBar = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromInitialUpdate) {
                if (!fromUser) {
                    return;
                }
                // This slider writes positionY, the field applyPatternParams shows on it.
                eyebrowParams.positionY = SliderValueConverter.toValue(progress);
                createFilterInBackground();
            }

            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        thicknessSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(colorId));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findView
                (R.id.thicknessSliderView), AppContext.getContext()
                .getString(R.string.accessibility_thickness));

        // Same 0 to 200 setup as the arch slider plus end titles; the converted progress becomes
        // eyebrowParams.width.
        leftRightSeekBar = new SeekBarUnit.TwoTitleSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromInitialUpdate) {
                if (!fromUser) {
                    return;
                }
                eyebrowParams.width = SliderValueConverter.toValue(progress);
                createFilterInBackground();
            }

            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        leftRightSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(colorId));
        leftRightSeekBar.setTitles(ResourceUtils.getString(R.string.seek_bar_left), ResourceUtils.getString
                (R.string.seek_bar_right));
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findView(R.id
                .seek_bar_unit_left_right), AppContext.getContext()
                .getString(R.string.accessibility_position_together_apart));

        topBottomSeekBar = new SeekBarUnit.TwoTitleSeekBarUnit(rootView, R.id
                .seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromInitialUpdate) {
                if (!fromUser) {
                    return;
                }
                eyebrowParams.height = SliderValueConverter.toValue(progress);
                createFilterInBackground();
            }

            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        String leftString = ResourceUtils.getString(R.string.seek_bar_bottom);
        String rightString = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setTitles(leftString, rightString);
        // The end titles are reused in lower case as the content descriptions of the two ends.
        topBottomSeekBar.setContentDescriptions(leftString.toLowerCase(), rightString.toLowerCase());
        topBottomSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(colorId));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        setSeekBarDescription(findView(R.id
                .seek_bar_unit_top_bottom), AppContext.getContext()
                .getString(R.string.accessibility_position_down_up));

        if (isAutoEnabled) {
            archSeekBar.setZeroTextColor(Color.WHITE);
            thicknessSeekBar.setZeroTextColor(Color.WHITE);
            leftRightSeekBar.setZeroTextColor(Color.WHITE);
            topBottomSeekBar.setZeroTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit2.SkuUnitBuilder createSkuManagerBuilder() {
        // Builds on the base sku settings, limiting the manager to the eyebrow supported mode and
        // applying the builder's defaults.
        return super.createSkuManagerBuilder()
                .setSupportedMode(SupportedMode.EYEBROW)
                .withDefaults();
    }

    private void setSeekBarDescription(View rootView, String description) {
        // A missing container is ignored; only an AccessibilitySeekBar inside it gets the
        // description and the toValue converter, the same conversion the slider text uses.
        if (rootView != null) {
            View view = rootView.findViewById(R.id.unitSeekBar);
            if (view instanceof AccessibilitySeekBar) {
                view.setContentDescription(description);
                ((AccessibilitySeekBar) view).setConverter(SliderValueConverter::toValue);
            }
        }
    }

    @Override
    public void onPanelCreated(Activity activity) {
        // Orders accessibility traversal of the camera controls
        if (PermissionChecker.forActivity(activity).pass()) {
            // Runs only when the permission check passes; each call names the view that takes
            // focus next, forming a chain from the top bar down to the camera mode container.
            View topBar = findView(R.id.cameraTopBarContainer);
            View cameraWaterMark = activity.findViewById(R.id
                    .brand_watermark_container);
            View consultationModePreviewText = activity.findViewById(R.id
                    .consultation_mode_preview_text);
            View liveCamTabContainer = activity.findViewById(R.id.liveMakeupTab);
            View liveCamMainMenuContainer = activity.findViewById(R.id
                    .live_makeup_main_menu);
            View liveFeatureMainMenuContainerBg = activity.findViewById(R.id
                    .liveCameraCategoryContainer);
            View liveFeatureCameraButtonContainer = activity.findViewById(R.id
                    .cameraMediaButtonContainer);
            View showHideButton = activity.findViewById(R.id
                    .liveCamShowPatternButton);
            View patternSelector = activity.findViewById(R.id
                    .livePanelSubMenuRecyclerView);

            ViewUtils.setNextFocusId(topBar, R.id
                    .consultation_mode_preview_text);
            ViewUtils.setNextFocusId(consultationModePreviewText, R.id
                    .brand_watermark_container);

            if (liveCamTabContainer.getVisibility() == View.VISIBLE) {
                // With the tab bar visible, the watermark leads to the product brand name when an
                // item name is selected, or else to the tab bar; the tab bar leads to the back
                // button and the pattern selector loops back to the tab bar.
                ViewUtils.setNextFocusId(cameraWaterMark, hasSelectedItemName() ? R
                        .id.product_brand_name : R
                        .id.liveMakeupTab);
                ViewUtils.setNextFocusId(liveCamTabContainer, R.id
                        .onebrand_back_button);
                ViewUtils.setNextFocusId(showHideButton, R.id
                        .livePanelSubMenuRecyclerView);
                ViewUtils.setNextFocusId(patternSelector, R
                        .id.liveMakeupTab);
            } else {
                // Without the tab bar, both the watermark and the pattern selector lead to the
                // back button.
                ViewUtils.setNextFocusId(cameraWaterMark, R.id
                        .onebrand_back_button);
                ViewUtils.setNextFocusId(showHideButton, R.id
                        .livePanelSubMenuRecyclerView);
                ViewUtils.setNextFocusId(patternSelector, R
                        .id.onebrand_back_button);
            }
            // These three links are set whatever the tab bar's visibility.
            ViewUtils.setNextFocusId(liveCamMainMenuContainer, R.id
                    .liveCameraCategoryContainer);
            ViewUtils.setNextFocusId(liveFeatureMainMenuContainerBg, R.id
                    .cameraMediaButtonContainer);
            ViewUtils.setNextFocusId(liveFeatureCameraButtonContainer, R.id
                    .cameraModeContainer);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_multibrand_eyebrow;
    }
}
