/*
 * Runs the eyebrow editor of an editing session: it lists the current SKU's palettes and patterns,
 * drives sliders for color and shape intensity, arch, thickness and placement, hosts a color
 * picker, writes each choice into the edit center's MakeupSetting and asks the shared Stylist to
 * render a preview. A template enters through prepareTemplate, then applyTemplate, then
 * loadPalettes, onPalettesLoaded, initPalette and initPattern, and ends in onPatternItemsLoaded,
 * which restores slider values, saves state and may repaint. Undo and redo come in through
 * onImageStateChanged and refreshState. Shared state lives in skuUnit, the Stylist and
 * StatusManager singletons and the per-mode patternValues map, and most steps hop between I/O
 * threads and the main thread. The template and undo paths use skuUnit, colorPicker and the
 * sliders, which onActivityCreated builds through initUnits and updateCompareButton.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows;

import com.pf.common.rx.RxObservers;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.pf.common.AppContext;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFeatureEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ColorUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SliderValueConverter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import widget.BarrierView;
import widget.dialogs.BusyIndicatorDialog;

public class EyebrowsPanel extends EditingSessionPanel {
    /**
     * Default color (primary) and shape (secondary) intensities of the ORIGINAL and ART_DESIGN
     * eyebrow modes, read once when the class loads; they are the fallbacks wherever no saved or
     * per-mode value exists, as in restorePatternIndices, restoreSeekBarValues and
     * initPatternValues.
     */
    public static final int defaultOriginalPrimary = YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity();
    public static final int defaultOriginalSecondary = YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity();
    public static final int defaultArtPrimary = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getColorIntensity();
    public static final int defaultArtSecondary = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getShapeIntensity();

    /**
     * SKU guids that allow the special pattern flow: applyTemplate sets kaiBrowApplicable only
     * when the template comes from a try-it link and skuUnit's SKU guid is in this set.
     */
    private static final Set<String> kaiBrowGuids = ImmutableSet.of(
            "KAIDEL_20151217_BR_01",
            "KAIDEL_20151217_BR_02",
            "KAIDEL_20151217_BR_03",
            "KAIDEL_20151217_BR_04"
    );

    /**
     * Filled once by initFeatureTabs with the color tab first and the pattern tab second, so
     * indexes 0 and 1 match TabCategory.COLOR and PATTERN ordinals, which switchCategory uses as
     * list indexes.
     */
    private final List<FeatureTabUnit.Tab> tabs = new ArrayList<>();

    private View tabContainerView;
    private RecyclerView tabRecycler;
    private EyeBrowsTabCategoryAdapter tabCategoryAdapter;
    private FeatureTabUnit featureTabUnit;

    private View toolView;
    private ViewFlipper categoryFlipper;
    private RecyclerView colorRecycler;
    private RecyclerView patternRecycler;
    private View placementView;
    private EyebrowsPaletteAdapter paletteAdapter;
    private EyebrowsPatternAdapter patternAdapter;

    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.TwoTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.TwoTitleSeekBarUnit topBottomSeekBar;

    /**
     * Holds the current SKU with its selected palette and pattern; built in initSkuUnit and read
     * by nearly every method, so it must exist before any template, undo or slider callback runs.
     */
    SkuUnit2 skuUnit;
    /**
     * Wraps skuUnit's panel to give the palette and pattern adapters their item actions;
     * initPatternList and initPaletteAdapter use it, so initUnits creates it before any list
     * loads.
     */
    private SkuUnit skuPanelHelper;
    /**
     * Returned by getSkuPanelMode; hands the SKU panel this panel's skuUnit and sends an eyebrow
     * feature event every time the panel is shown.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new SkuTaskListener() {
        @Override
        public SkuUnit2 getSkuUnit() {
            return skuUnit;
        }

        @Override
        public void onShow() {
            new YMKFeatureEvent(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    /**
     * Set from the runTask result in applyTemplate; onSkuChanged passes its negation as
     * loadPalettes' scrollToDefault, restoreSeekBarValues uses it to force adjustIndices on a
     * first load, and it is cleared once patterns load, a pattern is applied or patterns are
     * reloaded.
     */
    private boolean pendingReload;

    /**
     * True from applyTemplate until restoreSeekBarValues runs once; meanwhile restoreSeekBarValues
     * seeds the sliders from the session's saved setting instead of defaults, and
     * onPatternItemsLoaded restores sliders even when no preview is requested.
     */
    private boolean firstLoad;

    /**
     * The beautifier task of the preview now running; applyPattern ignores pattern changes while
     * it is set, and updatePreview's callbacks or catch block set it back to null.
     */
    private BeautifierTaskInfo pendingTask;

    /**
     * True only for a try-it template whose SKU is in kaiBrowGuids; it makes onPatternItemsLoaded
     * open the PATTERN category instead of COLOR and is cleared when a beautifier task finishes.
     */
    private boolean kaiBrowApplicable;
    private boolean skuTryItMode;

    /**
     * Parsed from the template's pattern id; isKaiPatternApplied compares it with the session's
     * pattern to pick the busy text of the preview.
     */
    private KaiPattern kaiPattern;

    private ColorPickerUnit colorPicker;

    /**
     * The 3D brow values kept outside the sliders: applyStateValues and the picker's
     * applyBrowValues write them, and persistMakeupState copies them into a 3D MakeupSetting. The
     * -1000 start values are what applyStateValues treats as unset.
     */
    private boolean eyebrowColorLocked;
    private boolean eyebrowPatternLocked;
    private int eyebrowMode = -1;
    private int leftRightEyebrow = -1000;
    private int topBottomEyebrow = -1000;

    /**
     * Called before every user change of a slider, palette or pattern, so each edit starts a new
     * apply event.
     */
    private static void clearApplyEvent() {
        YMKApplyBaseEvent.reset();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuPanelListener;
    }

    /**
     * Leaving fine tune: when the category row is not shown, the panel falls back to the COLOR
     * category; saveLookState then sets which tab row is visible.
     */
    @Override
    protected void onFineTuneClosed() {
        super.onFineTuneClosed();
        Log.debug("EyebrowsPanel", "onFineTunePageClosed");
        if (!shouldShowCategoryTabs()) {
            switchCategory(TabCategory.COLOR);
        }
        saveLookState();
    }

    /** The pattern list keeps its edit mode while the screen's touch barrier is up. */
    private boolean isTouchBarrierEnabled() {
        return getEditViewActivity().isBarrierShown();
    }

    /**
     * COLOR and PATTERN go through featureTabUnit so the two-tab row shows the selection too, and
     * those tabs' handlers call selectCategory; the other categories have no entry in tabs, so
     * they are selected directly. The ordinal is an index into tabs, valid only for 0 and 1.
     */
    private void switchCategory(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                featureTabUnit.selectTab(tabs.get(category.ordinal()));
                break;
            default:
                selectCategory(category);
                break;
        }
    }

    /**
     * Declaration order matters: the ordinal is the position in the category tab adapter, the
     * index into tabs, and, for COLOR (0) and PATTERN (1), the child index of categoryFlipper.
     */
    enum TabCategory {
        COLOR(R.string.general_category_color),
        PATTERN(R.string.general_category_style),
        ARCH(R.string.eyebrow_category_arch),
        THICKNESS(R.string.eyebrow_category_thickness),
        PLACEMENT(R.string.eyebrow_category_placement);

        public final int textRes;

        TabCategory(int titleRes) {
            this.textRes = titleRes;
        }
    }

    /**
     * Maps pattern ids to constants; NONE stands for no match.
     */
    private enum KaiPattern {
        NONE("none"),
        YOUTHFUL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_01"),
        TAKEN_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_02"),
        TOP_MODEL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_03"),
        YOUTHFUL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_01"),
        TAKEN_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_02"),
        TOP_MODEL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_03");

        private final String mId;

        KaiPattern(String id) {
            mId = id;
        }

        /**
         * Case-insensitive lookup that skips NONE, so an id of "none", null or anything unknown
         * returns NONE; for example "PATTERN_EYEBROW_KAI_DELUXE_151218_01" returns
         * YOUTHFUL_FEMALE.
         */
        public static KaiPattern fromId(String id) {
            for (KaiPattern pattern : values()) {
                if (pattern != NONE && pattern.mId.equalsIgnoreCase(id)) return pattern;
            }
            return NONE;
        }
    }

    /**
     * runTask emits a Boolean that becomes needRestoreColorSeekBar; the returned Completable
     * finishes as soon as applyTemplate has started the palette load, not when the lists are
     * ready.
     */
    @Override
    protected Completable prepareTemplate(TemplateItem item) {
        return runTask(skuUnit).flatMapCompletable(needRestoreColorSeekBar -> applyTemplate(item, needRestoreColorSeekBar));
    }

    /**
     * The fields are set before loadPalettes because its asynchronous chain reads firstLoad,
     * pendingReload and kaiBrowApplicable. The palette load subscription is not added to the
     * disposables, and the method returns a finished Completable right away.
     */
    private CompletableSource applyTemplate(TemplateItem item, Boolean needRestoreColorSeekBar) throws Exception {
        pendingReload = needRestoreColorSeekBar;
        firstLoad = true;
        skuTryItMode = item.getSource() instanceof SkuTemplateUtils.SkuTryItUrl;
        // A color-picker deep link copies the live-camera brow setting into both the session's and
        // the current edit center before loading.
        if (item.getSource() instanceof ColorPickerUnit.DeepLinkParams) syncLiveMakeupBrowSetting();
        kaiBrowApplicable = skuTryItMode && kaiBrowGuids.contains(skuUnit.getSku().getGuid());
        kaiPattern = KaiPattern.fromId(item.getPatternId());
        colorPicker.setSkuGuid(skuUnit.getSku().getGuid());

        loadPalettes(needRestoreColorSeekBar, false).subscribe(RxObservers.onComplete(() -> refreshAfterLoad(needRestoreColorSeekBar)));
        return Completable.complete();
    }

    /**
     * Runs after the palette chain completes: re-sends the unit to the Stylist when the view still
     * exists, and if palette position 0 is selected runs the none path at position 0.
     */
    private void refreshAfterLoad(Boolean needRestoreColorSeekBar) throws Exception {
        if (getView() != null) applySkuUnit(skuUnit);
        if (setupButtons()) selectNonePalette(0, needRestoreColorSeekBar);
    }

    /**
     * Copies the live brow values into two places, the session state's edit center and this
     * panel's edit center, so both start from the same arch, thickness, shape and offsets.
     */
    private void syncLiveMakeupBrowSetting() {
        DataEditCenter.MakeupSetting liveSetting = LiveMakeupDataProvider.getEyebrowSetting();
        DataEditCenter.MakeupSetting sessionSetting = StatusManager.getInstance()
                .getImageState(getSessionId()).getSessionState().getDataEditCenter().getSetting();
        DataEditCenter.MakeupSetting currentSetting = getEditCenter().getSetting();
        copyBrowSetting(liveSetting, sessionSetting);
        copyBrowSetting(liveSetting, currentSetting);
    }

    /**
     * A null target is skipped; source is used without a null check. Only the five brow fields are
     * copied: colors, guids and intensities are left as they were.
     */
    private static void copyBrowSetting(DataEditCenter.MakeupSetting source, DataEditCenter.MakeupSetting target) {
        if (target == null) {
            return;
        }
        target.setArch(source.getArch());
        target.setThickness(source.getThickness());
        target.set3dShape(source.get3dShape());
        target.setBrowLeftRight(source.getBrowLeftRight());
        target.setBrowTopBottom(source.getBrowTopBottom());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyebrows, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUnits();
        updateCompareButton();
    }

    /**
     * True only when palette position 0 is selected. Callers treat that as the none state:
     * persistMakeupState writes an empty setting, selectPatternItem forces pattern 0, applyPattern
     * switches to palette 1, and saveMakeupState accepts empty guids.
     */
    private boolean setupButtons() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Builds colorPicker with callbacks for the whole color-edit flow; it runs after initUnits
     * because it binds shapeSeekBar and colorSeekBar and syncColorPicker reads skuUnit. Compare
     * begin and end share callbackAdapter.
     */
    private void updateCompareButton() {
        final ColorPickerUnit.EditCompareHandler callbackAdapter = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // The list argument is not used; the preview is rebuilt from the picker's colors,
            // which updatePreview reads when the picker is enabled.
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> eyeBrowCompareColors) {
                EyebrowsPanel.this.updatePreview(true, true);
            }

            // Arch, thickness and shape arrive as slider progress and are set directly; both
            // offsets are converted and kept in fields.
            @Override
            public Completable applyBrowValues(int archProgress, int thicknessProgress, int shapeProgress, int leftRight, int topBottom) {
                EyebrowsPanel.this.shapeSeekBar.setProgressValue(shapeProgress);
                EyebrowsPanel.this.archSeekBar.setProgressValue(archProgress);
                EyebrowsPanel.this.thicknessSeekBar.setProgressValue(thicknessProgress);
                // The picker reports slider progress. The stored offsets are converted from it
                // with SliderValueConverter.toValue.
                EyebrowsPanel.this.leftRightEyebrow = SliderValueConverter.toValue(leftRight);
                EyebrowsPanel.this.topBottomEyebrow = SliderValueConverter.toValue(topBottom);

                // Without a setting nothing is saved, and the returned Completable is already
                // complete.
                if (EyebrowsPanel.this.getEditCenter().getSetting() == null) {
                    Log.error("EyebrowsPanel", "[on3dBrowValuesUpdate] setting is null");
                    return Completable.complete();
                }

                // Persisting first puts the new slider values into the setting, which is then read
                // back and stored as palette info under its pattern and palette guids.
                EyebrowsPanel.this.persistMakeupState();
                DataEditCenter.MakeupSetting state = EyebrowsPanel.this.getEditCenter().getSetting();
                return PanelDataCenter.updatePaletteInfo(state.getPatternGuid(), state.getPaletteGuid(), toPaletteInfo(state));
            }

            private PanelDataSource.PanelDataState.PaletteInfo toPaletteInfo(DataEditCenter.MakeupSetting state) {
                return toPaletteInfo(state.getArch(), state.getThickness(), state.get3dShape(), state.getLeftRightPosition(),
                        state.getTopBottomPosition(), state.getBrowMode(), state.getBrowLeftRight(), state.getBrowTopBottom());
            }

            // Only the eight brow fields are filled, as strings; the five leading fields and the
            // last one are empty strings. Order matters: arch, thickness, left-right, top-bottom,
            // shape, brow mode, then the two brow offsets.
            private PanelDataSource.PanelDataState.PaletteInfo toPaletteInfo(int arch, int thickness, int shape, int leftRight,
                                                                             int topBottom, int browMode, int browLeftRight, int browTopBottom) {
                return new PanelDataSource.PanelDataState.PaletteInfo("", "", "", "", "", String.valueOf(arch),
                        String.valueOf(thickness), String.valueOf(leftRight), String.valueOf(topBottom), String.valueOf(shape),
                        String.valueOf(browMode), String.valueOf(browLeftRight), String.valueOf(browTopBottom), "");
            }

            // Tracks the apply for the selected palette, then pushes the picker's colors through
            // applyPickedColors.
            @Override
            public Completable onApply() {
                SkuUnit2.Palette palette = EyebrowsPanel.this.paletteAdapter.getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                return applyPickedColors();
            }

            // Saving a backup when the picker opens gives reset and compare a snapshot taken
            // before any edit.
            @Override
            public void onOpen() {
                saveBackup();
            }

            @Override
            public void onRefresh() {
                EyebrowsPanel.this.paletteAdapter.notifyItemsChanged();
            }

            // Steps run in order: restore the backup setting and colors, write the stored palette
            // colors back to the data center, then on the main thread close the busy session and
            // remove this palette's backups. The busy session is taken before the chain starts and
            // closed whether it succeeds or fails.
            @Override
            public void onReset() {
                DataEditCenter.MakeupSetting state = getCompareState().getSetting();
                if (state == null) {
                    Log.error("EyebrowsPanel", "[onReset] resetSetting is null");
                    return;
                }
                SkuUnit2.Palette palette = EyebrowsPanel.this.paletteAdapter.getSelectedItem().getPalette();
                SkuUnit2.Pattern2 pattern = EyebrowsPanel.this.patternAdapter.getSelectedItem().getPattern();
                List<YMKPrimitiveData.Color> colors = state.getColors();
                BusySession busySession = EyebrowsPanel.this.getBusySession();
                ColorEventTracker.getInstance().trackReset(palette.getSkuGuid(), palette.getGuid());
                EyebrowsPanel.this.addDisposable(Completable.defer(() -> restoreBackup(colors, state, palette, pattern))
                        .andThen(Completable.defer(() -> restoreOriginalBackup(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> removeBackups(palette), MainScheduler.ERROR_CONSUMER));
            }

            // Only a non-empty backup color list restores anything; then slider values, the picker
            // and the custom palette are restored, and onBackupRestored runs on the main thread
            // afterwards.
            private CompletableSource restoreBackup(List<YMKPrimitiveData.Color> colors,
                                                    DataEditCenter.MakeupSetting state,
                                                    SkuUnit2.Palette palette,
                                                    SkuUnit2.Pattern2 pattern) throws Exception {
                if (!CollectionUtils.isEmpty(colors)) {
                    EyebrowsPanel.this.applyStateValues(state.get3dShape(), state.getArch(), state.getThickness(),
                            state.getLeftRightPosition(), state.getTopBottomPosition(), state.getBrowMode(),
                            state.isColorLocked(), state.isPatternLocked(), state.getBrowLeftRight(), state.getBrowTopBottom());
                    EyebrowsPanel.this.syncColorPicker(state);
                    return applyPickedColors().observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> onBackupRestored(colors, palette, pattern)));
                }
                return Completable.complete();
            }

            private void onBackupRestored(List<YMKPrimitiveData.Color> colorList, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) {
                onColorsChanged(colorList);
                CustomColorStore.getInstance().markApplied(palette.getGuid(), pattern.getGuid());
            }

            // When the store has no entry the callable returns null, Maybe completes empty and
            // nothing is written.
            private CompletableSource restoreOriginalBackup(SkuUnit2.Palette palette) throws Exception {
                return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance().getEntry(palette.getGuid()))
                        .flatMapCompletable(backUp -> savePaletteBackup(backUp));
            }

            private CompletableSource savePaletteBackup(CustomColorStore.Entry backUp) throws Exception {
                return PanelDataCenter.updatePaletteInfo(backUp.getPatternGuid(), backUp.getPaletteGuid(),
                        PanelDataCenter.createPaletteInfo(backUp.getColors()));
            }

            private void removeBackups(SkuUnit2.Palette palette) throws Exception {
                CustomColorStore.getInstance().removeEntries(palette.getGuid());
            }

            // Opens the camera on the same SKU, pattern and palette; the palette guid is sent both
            // as SkuItemGuid and as PaletteGuid, and SKIP_CLEAR_SESSION_AND_BUFFER is set.
            @Override
            public void onOpenCamera() {
                YMKPrimitiveData.ColorSample palette = EyebrowsPanel.this.paletteAdapter.getSelectedItem()
                        .getPalette().getData();
                YMKPrimitiveData.Pattern pattern = EyebrowsPanel.this.patternAdapter.getSelectedItem()
                        .getPattern().getData();
                EyebrowsPanel panel = EyebrowsPanel.this;
                panel.startActivity(new Intent(panel.getContext(), CameraActivity.class)
                        .putExtra(EyebrowsPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", EyebrowsPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", EyebrowsPanel.this.skuUnit.getSku().getGuid())
                        .putExtra("SkuItemGuid", palette.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            // Shows the backup values: arch and thickness are converted to progress, while shape
            // and the two offsets are passed as stored. Without a backup setting the picker keeps
            // its values and is still shown with the compare state.
            @Override
            public void onCompareStart() {
                DataEditCenter.MakeupSetting backupSetting = getCompareState().getSetting();
                if (backupSetting != null) {
                    EyebrowsPanel.this.colorPicker.setBrowValues(
                            SliderValueConverter.toProgress(backupSetting.getArch()),
                            SliderValueConverter.toProgress(backupSetting.getThickness()),
                            backupSetting.get3dShape(),
                            backupSetting.getBrowLeftRight(),
                            backupSetting.getBrowTopBottom());
                }
                callbackAdapter.show(EyebrowsPanel.this.colorPicker, getCompareState());
            }

            // Mirrors onCompareStart with the current setting so the picker's brow controls return
            // to the edited values.
            @Override
            public void onCompareEnd() {
                DataEditCenter.MakeupSetting state = EyebrowsPanel.this.getEditCenter().getSetting();
                if (state != null) {
                    EyebrowsPanel.this.colorPicker.setBrowValues(
                            SliderValueConverter.toProgress(state.getArch()),
                            SliderValueConverter.toProgress(state.getThickness()),
                            state.get3dShape(),
                            state.getBrowLeftRight(),
                            state.getBrowTopBottom());
                }
                callbackAdapter.hide(EyebrowsPanel.this.colorPicker);
            }

            // The color slider takes the intensity of the picker's selected color, e.g. index 1
            // with intensity 60 sets progress 60. The selected palette item then gets the picker's
            // colors and is redrawn before the state is persisted and the custom palette is
            // applied.
            Completable applyPickedColors() {
                EyebrowsPanel.this.colorSeekBar.setProgressValue(EyebrowsPanel.this.colorPicker.getColors()
                        .get(EyebrowsPanel.this.colorPicker.getSelectedIndex()).getIntensity());
                if (EyebrowsPanel.this.paletteAdapter.hasSelection()) {
                    EyebrowsPanel.this.paletteAdapter.getSelectedItem().setColors(EyebrowsPanel.this.colorPicker.getColors());
                    EyebrowsPanel.this.paletteAdapter.notifyItemChanged(EyebrowsPanel.this.paletteAdapter.getSelectedPosition());
                }

                EyebrowsPanel.this.persistMakeupState();
                return PanelDataCenter.applyCustomPalette(
                        EyebrowsPanel.this.paletteAdapter.getSelectedItem().getPalette().getData(),
                        PanelDataCenter.getPattern(EyebrowsPanel.this.getEditCenter().getSetting().getPatternGuid()),
                        EyebrowsPanel.this.getEditCenter().getLook(),
                        EyebrowsPanel.this.getBeautyMode()
                );
            }

            // Returns a copy of the edit center with the backup colors and brow values; the color
            // intensity comes from the first backup color. Without a store entry it returns an
            // empty DataEditCenter; with an entry but no colors it returns an unchanged copy.
            DataEditCenter getCompareState() {
                YMKPrimitiveData.ColorSample palette = EyebrowsPanel.this.paletteAdapter.getSelectedItem()
                        .getPalette().getData();
                YMKPrimitiveData.Pattern pattern = EyebrowsPanel.this.patternAdapter.getSelectedItem()
                        .getPattern().getData();
                CustomColorStore.Entry backup = CustomColorStore.getInstance().getEntry(palette.getGuid());
                if (backup == null) {
                    Log.error("EyebrowsPanel", "[getCompareState] backeup is null");
                    return new DataEditCenter();
                }

                DataEditCenter result = new DataEditCenter(EyebrowsPanel.this.getEditCenter());
                PanelDataSource.PanelDataState.PaletteInfo paletteInfo = backup.getPaletteInfo();
                List<YMKPrimitiveData.Color> colors = CustomColorStore.getInstance().getColors(palette.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.MakeupSetting s = result.getSetting();
                    s.setColors(colors);
                    s.setColorIntensity((float) colors.get(0).getIntensity());
                    s.setArch(paletteInfo.getArch());
                    s.setThickness(paletteInfo.getThickness());
                    s.set3dShape(paletteInfo.getShape());
                    s.setBrowLeftRight(paletteInfo.getBrowLeftRight());
                    s.setBrowTopBottom(paletteInfo.getBrowTopBottom());
                    result.setSetting(s);
                }
                return result;
            }

            // Runs only if no backup exists yet for this palette and pattern pair. Colors come
            // from the palette's stored entry when its count matches the setting's, else from the
            // setting, e.g. stored 3 and setting 3 uses the stored list, stored 2 uses the
            // setting; each copy gets the setting's color intensity.
            void saveBackup() {
                DataEditCenter.MakeupSetting state = EyebrowsPanel.this.getEditCenter().getSetting();
                if (state == null) return;

                if (!CustomColorStore.getInstance().contains(state.getPaletteGuid(), state.getPatternGuid())) {
                    CustomColorStore.Entry compareState = CustomColorStore.getInstance().getEntry(state.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.Color> newColors = ImmutableList.builder();
                    List<YMKPrimitiveData.Color> colors = compareState != null && compareState.getColors().size() == state.getColors().size() ?
                            compareState.getColors() :
                            state.getColors();
                    for (int i = 0; i < colors.size(); i++) {
                        YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(colors.get(i));
                        color.setIntensity((int) state.getColorIntensity());
                        newColors.add(color);
                    }

                    CustomColorStore.Entry backup = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(EyebrowsPanel.this.getBeautyMode())
                            .setPaletteGuid(state.getPaletteGuid())
                            .setPatternGuid(state.getPatternGuid())
                            .setColors(newColors.build())
                            .setPaletteInfo(toPaletteInfo(state))
                            .build();
                    CustomColorStore.getInstance().save(backup);
                }
            }
        });
        // Binds the picker to the shape and color sliders and fills it from the current setting,
        // if any.
        colorPicker.setSeekBars(shapeSeekBar, colorSeekBar);
        if (getEditCenter().getSetting() != null) {
            syncColorPicker(getEditCenter().getSetting());
        }
    }

    /**
     * The picker is enabled only when the setting has colors; an empty or null list disables it
     * and leaves the 3D controls alone.
     */
    private void syncColorPicker(DataEditCenter.MakeupSetting state) {
        if (!CollectionUtils.isEmpty(state.getColors())) {
            colorPicker.setColors(state.getColors());
            colorPicker.setEnabled(true);
            update3dBrowPicker();
        } else {
            colorPicker.setEnabled(false);
        }
    }

    /**
     * The 3D brow controls show only for a pattern with eyebrow 3D enabled. Arch, thickness and
     * shape pass slider progress as is, while the two offset fields are converted from stored
     * values to progress.
     */
    private void update3dBrowPicker() {
        boolean use3D = skuUnit.getPattern().getData().getEyebrow3d().isEnabled();
        colorPicker.setBrowVisible(use3D);
        if (use3D) {
            int archProgress = archSeekBar.getProgress();
            int thicknessProgress = thicknessSeekBar.getProgress();
            int shapeProgress = shapeSeekBar.getProgress();
            colorPicker.setBrowValues(archProgress, thicknessProgress, shapeProgress,
                    SliderValueConverter.toProgress(leftRightEyebrow),
                    SliderValueConverter.toProgress(topBottomEyebrow));
        }
    }

    /**
     * Only undo and redo events go on. The SKU guid is captured before restoreState so
     * refreshState can tell whether the restore changed the SKU.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        SessionState state = event.getSessionState();
        if (!event.isUndoRedo()) return;

        final String selectedPatternGuid = skuUnit.getSku().getGuid();
        addDisposable(
                skuUnit
                        .restoreState(state)
                        .toSingleDefault(true)
                        .flatMapCompletable(needRestoreColorSeekBar -> refreshState(selectedPatternGuid, state, needRestoreColorSeekBar))
                        .subscribe(this::onStateRefreshed, MainScheduler.ERROR_CONSUMER)
        );
    }

    /**
     * The local originalPattern is true for a 3D pattern. Without a saved setting, the panel
     * resets to defaults and rebuilds the palette list only if the SKU changed. Non-3D patterns
     * set color and shape sliders directly, while 3D ones restore every brow value from the
     * setting.
     */
    private CompletableSource refreshState(String selectedPatternGuid, SessionState state, Boolean needRestoreColorSeekBar) throws Exception {
        boolean sameSelectedPattern = skuUnit.getSku().getGuid().equals(selectedPatternGuid);
        boolean originalPattern = skuUnit.getPattern().getData().getEyebrow3d().isEnabled();
        DataEditCenter setting = state.getDataEditCenter();

        if (!hasEditSetting(state)) {
            resetToDefault(originalPattern, !sameSelectedPattern);
            saveLookState();
            return Completable.complete();
        }

        DataEditCenter.MakeupSetting backSetting = setting.getSetting();
        Completable restoreSeekBarCompletable;
        if (!originalPattern) {
            SkuUnit2.PatternIndices patternIndices = new SkuUnit2.PatternIndices.Builder()
                    .setColorIntensity((int) (backSetting != null ? backSetting.getColorIntensity() : defaultColorIntensity(false, isOriginalPattern())))
                    .setShapeIntensity((backSetting != null ? backSetting.getShapeIntensity() : defaultShapeIntensity(false, isOriginalPattern())))
                    .build();
            colorSeekBar.setProgressValue(patternIndices.getColorIntensity());
            shapeSeekBar.setProgressValue(patternIndices.getShapeIntensity());
            restoreSeekBarCompletable = Completable.complete();
        } else if (backSetting != null) {
            // A stored color intensity of -1 means unset and falls back to the default intensity.
            colorSeekBar.setProgressValue(backSetting.getColorIntensity() != -1.0F ? (int) backSetting.getColorIntensity() : defaultColorIntensity(true, isOriginalPattern()));
            applyStateValues(backSetting.get3dShape(),
                    backSetting.getArch(),
                    backSetting.getThickness(),
                    backSetting.getLeftRightPosition(),
                    backSetting.getTopBottomPosition(),
                    backSetting.getBrowMode(),
                    backSetting.isColorLocked(),
                    backSetting.isPatternLocked(),
                    backSetting.getBrowLeftRight(),
                    backSetting.getBrowTopBottom());
            restoreSeekBarCompletable = Completable.complete();
        } else {
            restoreSeekBarCompletable = restore3dBrowValues(false);
        }

        Completable restoredCompletable;
        // With the same SKU, the restored palette and pattern are reselected and saved in place. A
        // different SKU reloads the palette list, passing true as loadPalettes' scrollToMakeup,
        // which keeps the current category.
        if (sameSelectedPattern) {
            SkuUnit2.Palette palette = skuUnit.getPalette();
            Stylist.getInstance().setPalette(palette);

            selectPaletteItem(palette);
            List<YMKPrimitiveData.Color> colorList = PanelDataCenter.getColors(palette.getData());
            if (!CollectionUtils.isEmpty(colorList)) {
                Stylist.getInstance().setColors(colorList);
            }

            SkuUnit2.Pattern2 pattern = skuUnit.getPattern();
            YMKPrimitiveData.Pattern patternData = pattern.getData();
            Stylist.getInstance().setPattern(pattern);
            selectPatternItem(patternData);

            saveMakeupState(pattern.getGuid(), palette.getGuid());

            restoredCompletable = Completable.complete();
        } else {
            // need populate data for the selected sku
            restoredCompletable = loadPalettes(false, true);
        }
        saveLookState();
        // The slider restore runs before the list restore, and onStateRefreshed runs only after
        // both complete.
        return restoreSeekBarCompletable.andThen(restoredCompletable);
    }

    /**
     * Palette position 0 hides every slider; otherwise slider visibility follows the pattern and
     * the unit is sent to the Stylist.
     */
    private void onStateRefreshed() throws Exception {
        if (setupButtons()) {
            resetToNone();
        } else {
            updateSeekBarVisibility();
            applySkuUnit(skuUnit);
        }
    }

    private static boolean hasEditSetting(SessionState state) {
        return state.getDataEditCenter() != null
                && state.getDataEditCenter().getSetting() != null;
    }

    /**
     * The first flag picks between reading the mode's intensity now and the constant cached at
     * class load; the second picks ORIGINAL or ART_DESIGN.
     */
    private static int defaultColorIntensity(boolean colorSeekBar, boolean originalItem) {
        if (colorSeekBar) {
            return (originalItem
                    ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                    : YMKPrimitiveData.EyebrowMode.ART_DESIGN).getColorIntensity();
        } else {
            return originalItem
                    ? defaultOriginalPrimary
                    : defaultArtPrimary;
        }
    }

    private static int defaultShapeIntensity(boolean shapeSeekBar, boolean originalItem) {
        if (shapeSeekBar) {
            return (originalItem
                    ? YMKPrimitiveData.EyebrowMode.ORIGINAL
                    : YMKPrimitiveData.EyebrowMode.ART_DESIGN).getShapeIntensity();
        } else {
            return originalItem
                    ? defaultOriginalSecondary
                    : defaultArtSecondary;
        }
    }

    /**
     * Order matters: views and sliders exist before the tabs and skuUnit, skuUnit is built with
     * the color and shape sliders, and skuPanelHelper needs skuUnit's panel.
     */
    private void initUnits() {
        findViews();
        initSeekBars();
        initCategoryTabs();
        initFeatureTabs();
        initSkuUnit();
        initStateValues();
        skuPanelHelper = new SkuUnit(skuUnit.getPanel()) {
            // When the applied SKU is deleted, pattern position 1 is selected and applied without
            // resetting intensities to defaults.
            @Override
            protected void onItemDeleted(boolean currentAppliedSku, String skuGuid) {
                if (currentAppliedSku) {
                    EyebrowsPanel.this.patternAdapter.setSelectedPosition(1);
                    EyebrowsPanel.this.applyPattern(EyebrowsPanel.this.patternAdapter.getSelectedItem().getPattern(), false);
                }
            }
        };
    }

    private void findViews() {
        tabContainerView = findView(R.id.tabContainerView);
        tabRecycler = (RecyclerView) findView(R.id.tabRecyclerView);
        toolView = findView(R.id.toolView);
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        placementView = findView(R.id.placementView);
    }

    /**
     * Handlers for the two-tab row; the color tab is added first and selected at start.
     */
    private void initFeatureTabs() {
        FeatureTabUnit.ColorTab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int position, boolean clickToSelect) {
                EyebrowsPanel.this.selectCategory(TabCategory.COLOR);
            }
        };
        FeatureTabUnit.PatternTab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int position, boolean clickToSelect) {
                EyebrowsPanel.this.selectCategory(TabCategory.PATTERN);
            }
        };

        tabs.add(colorTab);
        tabs.add(patternTab);

        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return EyebrowsPanel.this.tabs;
            }
        };
        featureTabUnit.bindTabClicks();
        featureTabUnit.selectTab(tabs.get(0));
    }

    /**
     * Sizes the category tabs once the row has a width, then attaches the adapter.
     */
    private void initCategoryTabs() {
        tabCategoryAdapter = new EyeBrowsTabCategoryAdapter(getActivity());
        tabCategoryAdapter.setOnTriggerListener(this::onColorTabSelected);

        tabRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing itself makes the sizing run only on the first layout.
                tabRecycler.removeOnLayoutChangeListener(this);
                tabRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

                List<Integer> tabItemWidth = new ArrayList<>();
                // Each tab is bound and measured off screen, with free width and height up to the
                // row's, and its width is subtracted from the row width.
                int tabViewHolderWidth = tabRecycler.getWidth();
                for (int p = 0; p < tabCategoryAdapter.getItemCount(); p++) {
                    EyeBrowsTabCategoryAdapter.TabViewHolder realHolder = tabCategoryAdapter
                            .onCreateViewHolder(tabRecycler, tabCategoryAdapter.getItemViewType(p));
                    tabCategoryAdapter.onBindViewHolder(realHolder, p);

                    realHolder.itemView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(tabRecycler.getHeight(), View.MeasureSpec.AT_MOST));
                    realHolder.itemView.layout(0, 0, realHolder.itemView.getMeasuredWidth(), realHolder.itemView.getMeasuredHeight());
                    int realHolderWidth = realHolder.itemView.getWidth();
                    tabItemWidth.add(realHolderWidth);
                    tabViewHolderWidth -= realHolderWidth;
                }
                // Spare width is shared out: e.g. row 1003 and tabs totalling 800 leave 203, so
                // each tab gets 40 and the last gets 203 minus 4×40, which is 43. When nothing is
                // left over the measured widths are not stored.
                int distributeDiffWidth = tabViewHolderWidth / tabCategoryAdapter.getItemCount();
                if (tabViewHolderWidth > 0) {
                    for (int i = 0; i < tabItemWidth.size(); i++) {
                        if (i == tabItemWidth.size() - 1) {
                            tabItemWidth.set(i, tabItemWidth.get(i) + tabViewHolderWidth - (tabCategoryAdapter.getItemCount() - 1) * distributeDiffWidth);
                        } else {
                            tabItemWidth.set(i, tabItemWidth.get(i) + distributeDiffWidth);
                        }
                    }
                    tabCategoryAdapter.setItemWidths(tabItemWidth);
                }
                // The adapter is attached on a later pass so it picks up the widths just stored.
                AppContext.post(this::attachAdapter);
            }

            private void attachAdapter() {
                tabRecycler.setAdapter(tabCategoryAdapter);
            }
        });
    }

    /**
     * Handles every category tab, not only color: a negative position reads item 0, and a missing
     * item falls back to COLOR.
     */
    private boolean onColorTabSelected(ItemEventAdapter.BaseViewHolder holder) {
        int position = holder.getItemPosition();
        EyeBrowsTabCategoryAdapter.TabCategoryItem item = tabCategoryAdapter
                .getItem(position > 0 ? position : 0);
        switchCategory(item != null ? item.getCategory() : TabCategory.COLOR);
        return true;
    }

    /**
     * Despite its name, this only picks which tab row shows: the category row for 3D patterns, or
     * the two-tab row otherwise, where a selected ARCH, THICKNESS or PLACEMENT category is forced
     * back to COLOR.
     */
    private void saveLookState() {
        if (shouldShowCategoryTabs()) {
            tabContainerView.setVisibility(View.GONE);
            tabRecycler.setVisibility(View.VISIBLE);
        } else {
            tabContainerView.setVisibility(View.VISIBLE);
            tabRecycler.setVisibility(View.GONE);

            int position = tabCategoryAdapter.getSelectedPosition();
            if (tabCategoryAdapter.isValidPosition(position)) {
                TabCategory category = tabCategoryAdapter.getItem(position).getCategory();
                switchCategory(category != TabCategory.COLOR &&
                        category != TabCategory.PATTERN ? TabCategory.COLOR : category);
            }
        }
    }

    /**
     * True for a 3D pattern that the Stylist's pattern filter does not match.
     */
    private boolean shouldShowCategoryTabs() {
        YMKPrimitiveData.Pattern pattern = skuUnit.getPattern().getData();
        return pattern.getEyebrow3d().isEnabled()
                && !Stylist.getInstance().getPatternFilter().matches(pattern.getGuid());
    }

    /**
     * The category tab and list scroll follow the ordinal. The null checks are needed because
     * colorRecycler and patternRecycler are only set by loadPalettes and initPatternList.
     */
    private void selectCategory(TabCategory category) {
        tabCategoryAdapter.setSelectedPosition(category.ordinal());
        RecyclerViewScrollUtils.scrollToPosition(tabRecycler, tabCategoryAdapter.getSelectedPosition());
        switch (category) {
            case COLOR:
                categoryFlipper.setDisplayedChild(TabCategory.COLOR.ordinal());
                if (colorRecycler != null) {
                    RecyclerViewScrollUtils.scrollToPosition(colorRecycler,
                            ((ItemEventAdapter) colorRecycler.getAdapter()).getSelectedPosition());
                }
                break;
            case PATTERN:
                categoryFlipper.setDisplayedChild(TabCategory.PATTERN.ordinal());
                if (patternRecycler != null) {
                    RecyclerViewScrollUtils.scrollToPosition(patternRecycler,
                            ((ItemEventAdapter) patternRecycler.getAdapter()).getSelectedPosition());
                }
                break;
            default:
                break;
        }
        updateControlsForCategory(category);
    }

    /**
     * Exactly one group is visible per category: the tool view and flipper for COLOR and PATTERN,
     * or the arch slider, thickness slider or placement view alone.
     */
    private void updateControlsForCategory(EyebrowsPanel.TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                toolView.setVisibility(View.VISIBLE);
                categoryFlipper.setVisibility(View.VISIBLE);
                archSeekBar.setVisibility(View.GONE);
                thicknessSeekBar.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case ARCH:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setVisibility(View.VISIBLE);
                thicknessSeekBar.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case THICKNESS:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setVisibility(View.GONE);
                thicknessSeekBar.setVisibility(View.VISIBLE);
                placementView.setVisibility(View.GONE);
                break;
            case PLACEMENT:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setVisibility(View.GONE);
                thicknessSeekBar.setVisibility(View.GONE);
                placementView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * "Eyebrow_general" is also the guid initPatternValues checks. Slot 0 is the color slider and
     * slot 1 the shape slider.
     */
    private void initSkuUnit() {
        skuUnit = new SkuUnit2.SkuUnitBuilder(this)
                .setDefaultPatternGuid("Eyebrow_general")
                .setSeriesChangeListener((unit, metadata, defaultSku) -> onSkuChanged(unit, metadata, defaultSku))
                .setSeekBar(0, colorSeekBar)
                .setSeekBar(1, shapeSeekBar)
                .enableSkuPanel()
                .build();
    }

    /**
     * A new SKU drops the Stylist cache, reloads palettes (scrolling to default unless
     * pendingReload) and points the picker at the new SKU guid.
     */
    private void onSkuChanged(SkuUnit2 unit,
                              SkuMetadata metadata,
                              boolean defaultSku) {
        Stylist.getInstance().clearCache();
        applySkuUnit(unit);
        loadPalettes(!pendingReload, false).subscribe(RxObservers.empty());
        colorPicker.setSkuGuid(metadata.getGuid());
    }

    /**
     * The color and shape sliders store their values into patternValues on every change,
     * programmatic ones included. Only user changes save state and repaint, passing !actionUp, so
     * drags and releases send different preview tasks.
     */
    private void initSeekBars() {
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean actionUp) {
                super.onProgressChanged(progress, fromUser, actionUp);
                EyebrowsPanel.this.savePatternValues((float) progress, (float) EyebrowsPanel.this.shapeSeekBar.getProgress());
                if (fromUser) {
                    EyebrowsPanel.clearApplyEvent();
                    EyebrowsPanel.this.saveMakeupStateOnSeekBarChanged();
                    EyebrowsPanel.this.applyPreview(!actionUp);
                }
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);
        colorSeekBar.setStopListener(UnitFactory.forEditView(EyebrowsPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean actionUp) {
                super.onProgressChanged(progress, fromUser, actionUp);
                EyebrowsPanel.this.savePatternValues((float) EyebrowsPanel.this.colorSeekBar.getProgress(), (float) progress);
                if (fromUser) {
                    EyebrowsPanel.clearApplyEvent();
                    EyebrowsPanel.this.saveMakeupStateOnSeekBarChanged();
                    EyebrowsPanel.this.applyPreview(!actionUp);
                }
            }
        };
        shapeSeekBar.setTitleText(R.string.beautifier_shape);
        shapeSeekBar.setStopListener(UnitFactory.forEditView(EyebrowsPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        // This slider needs a non-null view; the others pass getView() unchecked.
        archSeekBar = new SeekBarUnit(Preconditions.checkNotNull(getView()), R.id.archSliderView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean actionUp) {
                if (fromUser) {
                    EyebrowsPanel.clearApplyEvent();
                    EyebrowsPanel.this.saveMakeupStateOnSeekBarChanged();
                    EyebrowsPanel.this.applyPreview(!actionUp);
                }
            }

            // The label shows the stored value, not the 0 to 200 progress.
            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        archSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        // The arch, thickness and position sliders run from 0 to 200 in progress units. Stored
        // values go through SliderValueConverter.toProgress and SliderValueConverter.toValue, and the label
        // shows the converted value.
        archSeekBar.setMax(200);
        // Starts at the progress that stands for stored value 0.
        archSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        archSeekBar.setStopListener(UnitFactory.forEditView(EyebrowsPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        thicknessSeekBar = new SeekBarUnit(getView(), R.id.thicknessSliderView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean actionUp) {
                if (fromUser) {
                    EyebrowsPanel.clearApplyEvent();
                    EyebrowsPanel.this.saveMakeupStateOnSeekBarChanged();
                    EyebrowsPanel.this.applyPreview(!actionUp);
                }
            }

            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        thicknessSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        thicknessSeekBar.setStopListener(UnitFactory.forEditView(EyebrowsPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        // Left-right and top-bottom feed the placement values that persistMakeupState saves for 3D
        // patterns.
        leftRightSeekBar = new SeekBarUnit.TwoTitleSeekBarUnit(getView(), R.id.seek_bar_unit_left_right, Color.BLACK) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean actionUp) {
                if (fromUser) {
                    EyebrowsPanel.clearApplyEvent();
                    EyebrowsPanel.this.saveMakeupStateOnSeekBarChanged();
                    EyebrowsPanel.this.applyPreview(!actionUp);
                }
            }

            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        leftRightSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        leftRightSeekBar.setTitles(
                ResourceUtils.getString(R.string.seek_bar_left),
                ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        leftRightSeekBar.setStopListener(UnitFactory.forEditView(EyebrowsPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        topBottomSeekBar = new SeekBarUnit.TwoTitleSeekBarUnit(getView(), R.id.seek_bar_unit_top_bottom, Color.BLACK) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean actionUp) {
                if (fromUser) {
                    EyebrowsPanel.clearApplyEvent();
                    EyebrowsPanel.this.saveMakeupStateOnSeekBarChanged();
                    EyebrowsPanel.this.applyPreview(!actionUp);
                }
            }

            @Override
            protected void setProgressText(int progress) {
                super.setProgressText(SliderValueConverter.toValue(progress));
            }
        };
        // Titles go bottom first, top second; the same strings in lower case are the accessibility
        // descriptions.
        String bottomText = ResourceUtils.getString(R.string.seek_bar_bottom);
        String topText = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setTitles(bottomText, topText);
        topBottomSeekBar.setContentDescriptions(bottomText.toLowerCase(), topText.toLowerCase());
        topBottomSeekBar.setZeroTextVisible(ColorUtils.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgressValue(SliderValueConverter.toProgress(0));
        topBottomSeekBar.setStopListener(UnitFactory.forEditView(EyebrowsPanel.this)
                .setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
    }

    /**
     * The pattern's first mask is the baseline. In perfect mode, the mask's values (with ORIGINAL
     * shape) are applied only when asked. Otherwise, stored intensities set the color slider on
     * the main thread, palette info is read on the database scheduler, and the mask fills whatever
     * is unset.
     */
    private Completable restore3dBrowValues(boolean shouldRestoreColorSeekBar) {
        final String patternGuid = skuUnit.getPattern().getGuid();
        final String paletteGuid = skuUnit.getPalette().getGuid();

        YMKPrimitiveData.Mask original = PanelDataCenter.getMasks(patternGuid).get(0);
        if (isPerfectMode()) {
            if (shouldRestoreColorSeekBar) {
                applyStateValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(),
                        original.getArch(),
                        original.getThickness(),
                        original.getLeftRight(),
                        original.getTopBottom(),
                        original.getEyebrowMode(),
                        original.isColorLocked(),
                        original.isPatternLocked(),
                        original.getBrowLeftRight(),
                        original.getBrowTopBottom()
                );
            }
            return Completable.complete();
        } else {
            return PanelDataCenter.queryIntensities(patternGuid, paletteGuid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(list -> applyColorIntensity(list))
                    .observeOn(YmkDatabaseHelper.queryScheduler)
                    .flatMap(b -> loadPaletteInfo(patternGuid, paletteGuid, b))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(paletteInfo ->
                            applyPaletteInfo(original,
                                    paletteInfo));
        }
    }

    /**
     * Only the first stored intensity is used; an empty list throws and the chain fails.
     */
    private SingleSource<Boolean> applyColorIntensity(List<Integer> list) throws Exception {
        colorSeekBar.setProgressValue(list.get(0));
        return Single.just(true);
    }

    /**
     * The Boolean is not used; it only sequences the read after the color slider update.
     */
    private static SingleSource<PanelDataSource.PanelDataState.PaletteInfo> loadPaletteInfo(String patternGuid, String paletteGuid, Boolean loaded) throws Exception {
        return Single.just(PanelDataCenter.getPaletteInfo(patternGuid, paletteGuid));
    }

    /**
     * Stored palette info wins; shape -1 and -1000 for the others mean unset and fall back to the
     * mask, e.g. arch -1000 with mask arch 10 gives 10. Brow mode and both locks always come from
     * the mask.
     */
    private CompletableSource applyPaletteInfo(
            YMKPrimitiveData.Mask original,
            PanelDataSource.PanelDataState.PaletteInfo paletteInfo) throws Exception {
        applyStateValues(
                paletteInfo.getShape() != -1 ? paletteInfo.getShape() : original.getShape(),
                paletteInfo.getArch() != -1000 ? paletteInfo.getArch() : original.getArch(),
                paletteInfo.getThickness() != -1000 ? paletteInfo.getThickness() : original.getThickness(),
                paletteInfo.getLeftRight() != -1000 ? paletteInfo.getLeftRight() : original.getLeftRight(),
                paletteInfo.getTopBottom() != -1000 ? paletteInfo.getTopBottom() : original.getTopBottom(),
                original.getEyebrowMode(),
                original.isColorLocked(), original.isPatternLocked(),
                paletteInfo.getBrowLeftRight() != -1000 ? paletteInfo.getBrowLeftRight() : original.getBrowLeftRight(),
                paletteInfo.getBrowTopBottom() != -1000 ? paletteInfo.getBrowTopBottom() : original.getBrowTopBottom()
        );
        return Completable.complete();
    }

    /**
     * A second fallback layer: shape -1 or any other value -1000 takes the ORIGINAL default.
     * Slider values are converted to progress, while mode, locks and the two brow offsets are
     * stored raw in fields.
     */
    private void applyStateValues(
            int shape, int arch, int thickness,
            int leftRight, int topBottom, int eyebrowMode,
            boolean colorLocked, boolean patternLocked,
            int browLeftRight, int browTopBottom) {
        shapeSeekBar.setProgressValue(shape == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : shape);
        archSeekBar.setProgressValue(SliderValueConverter.toProgress(arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultArch() : arch));
        thicknessSeekBar.setProgressValue(SliderValueConverter.toProgress(thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness));
        leftRightSeekBar.setProgressValue(SliderValueConverter.toProgress(leftRight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultLeftRight() : leftRight));
        topBottomSeekBar.setProgressValue(SliderValueConverter.toProgress(topBottom == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultTopBottom() : topBottom));
        this.eyebrowMode = eyebrowMode;
        this.eyebrowColorLocked = colorLocked;
        this.eyebrowPatternLocked = patternLocked;
        this.leftRightEyebrow = browLeftRight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultBrowOffset() : browLeftRight;
        this.topBottomEyebrow = browTopBottom == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultBrowOffset() : browTopBottom;
    }

    /**
     * The flag is passed as shouldVerifyKaiBrow, so user drags and releases send different task
     * types.
     */
    private void applyPreview(boolean updateCompareColor) {
        updatePreview(false, updateCompareColor);
    }

    /**
     * Clears queued Stylist tasks and seeds patternValues, which putPatternValues can only update
     * afterwards.
     */
    private void initStateValues() {
        Stylist.getInstance().clearTasks();
        initPatternValues();
    }

    /**
     * colorRecycler is looked up on each call; turning off its item animator keeps the list from
     * flashing when the adapter is replaced.
     */
    private Completable loadPalettes(boolean scrollToDefault, boolean scrollToMakeup) {
        colorRecycler = (RecyclerView) findView(R.id.colorGridView);
        colorRecycler.setItemAnimator(null);
        return loadPaletteList(scrollToDefault, scrollToMakeup);
    }

    /**
     * Builds a new pattern adapter each call, so click handlers and skuPanelHelper hooks are
     * attached again on every reload.
     */
    private void initPatternList() {
        patternRecycler = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyebrowsPatternAdapter(this, patternRecycler);
        patternAdapter.setOnTriggerListener(EyebrowsPatternAdapter.ViewType.NONE.ordinal(), this::onPatternNoneClicked);
        patternAdapter.setOnTriggerListener(EyebrowsPatternAdapter.ViewType.ORIGINAL.ordinal(), this::onPatternOriginalClicked);
        patternAdapter.setOnTriggerListener(EyebrowsPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternClicked);
        skuPanelHelper.attachTouchCallback(patternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isActive() {
                return EyebrowsPanel.this.isTouchBarrierEnabled();
            }

            @Override
            public void onTouch(BarrierView.OnBarrierTouchListener status) {
                EyebrowsPanel.this.showBarrier(EyebrowsPanel.this.patternRecycler, status);
            }

            @Override
            public void onRelease() {
                EyebrowsPanel.this.hideBarrier();
            }
        });
        skuPanelHelper.attachActions(patternAdapter);
        patternRecycler.setAdapter(patternAdapter);
    }

    private boolean onPatternNoneClicked(ItemEventAdapter.BaseViewHolder holder) {
        selectNone(holder);
        return true;
    }

    private boolean onPatternOriginalClicked(ItemEventAdapter.BaseViewHolder holder) {
        selectPattern(holder);
        return true;
    }

    private boolean onPatternClicked(ItemEventAdapter.BaseViewHolder holder) {
        selectPattern(holder);
        return true;
    }

    /**
     * Reselecting the current pattern does nothing; a new one shows the intensity sliders and is
     * applied with defaults restored.
     */
    private void selectPattern(ItemEventAdapter.BaseViewHolder holder) {
        if (patternAdapter.getSelectedPosition() != holder.getItemPosition()) {
            clearApplyEvent();
            showIntensitySeekBars();

            patternAdapter.setSelectedPosition(holder.getItemPosition());

            applyPattern(patternAdapter.getSelectedItem().getPattern(), true);
        }
    }

    /**
     * Colors are read on an I/O thread and handled on the main thread.
     */
    private CompletableSource initPalette(SkuUnit2.Palette palette, boolean scrollToDefault, boolean scrollToMakeup) {
        return Single.fromCallable(() -> loadColors(palette))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(colors -> onPaletteColorsLoaded(palette, scrollToMakeup, scrollToDefault, colors));
    }

    private static List<YMKPrimitiveData.Color> loadColors(SkuUnit2.Palette palette) throws Exception {
        return PanelDataCenter.getColors(palette.getData());
    }

    /**
     * Note the argument swap: scrollToDefault becomes initPattern's updatePreview and
     * scrollToMakeup its keepCategory. An empty color list skips recording the palette and loads
     * patterns without a preview.
     */
    private CompletableSource onPaletteColorsLoaded(SkuUnit2.Palette palette, boolean scrollToMakeup, boolean scrollToDefault,
                                                    List<YMKPrimitiveData.Color> colors) throws Exception {
        if (CollectionUtils.isEmpty(colors)) {
            Log.debug("EyebrowsPanel", "[initPalette]", new Throwable(palette + " color list is empty "));
            return initPattern(false, scrollToMakeup);
        }
        savePaletteGuid(palette.getGuid());
        skuUnit.setPalette(palette);
        Stylist.getInstance().setPalette(palette);
        Stylist.getInstance().setColors(colors);
        return initPattern(scrollToDefault, scrollToMakeup);
    }

    /**
     * The pattern list is read and loaded off the main thread, then selection, saving and any
     * repaint happen on the main thread.
     */
    private CompletableSource initPattern(boolean updatePreview, boolean keepCategory) {
        initPatternList();
        return Single.fromCallable(this::loadPatternItems)
                .flatMap(this::setPatternItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> onPatternItemsLoaded(updatePreview, keepCategory, (List) list))
                .toCompletable();
    }

    /**
     * In the none state the list comes from the palette adapter's texture list; otherwise it is
     * the SKU's patterns.
     */
    private List loadPatternItems() throws Exception {
        return paletteAdapter != null && setupButtons() ? paletteAdapter.getTextureList(skuUnit) : skuUnit.getPatterns();
    }

    private SingleSource setPatternItems(List list) throws Exception {
        return patternAdapter.loadItems(list);
    }

    /**
     * The finally block sets tab and slider visibility even when the pattern lookup fails and the
     * method returns early.
     */
    private void onPatternItemsLoaded(boolean updatePreview, boolean keepCategory, List list) throws Exception {
        try {
            YMKPrimitiveData.Pattern patternData = skuUnit.getPattern().getData();
            selectPatternItem(patternData);
            SkuUnit2.Pattern2 pattern;
            if (patternAdapter.hasSelection()) {
                pattern = patternAdapter.getSelectedItem().getPattern();
            } else {
                pattern = SkuUnit2.Pattern2.EMPTY;
            }
            if (pattern == SkuUnit2.Pattern2.EMPTY) {
                Log.error("EyebrowsPanel", "[initPattern]", new Throwable(pattern + "patternHolder is null!"));
                return;
            }
            savePatternGuid(pattern.getGuid());
            skuUnit.setPattern(pattern);
            Stylist.getInstance().setPattern(pattern);
            // Sliders are restored when a repaint is wanted or on the first load after a template.
            if (updatePreview || firstLoad) {
                restoreSeekBarValues();
            }
            saveMakeupState(pattern.getGuid(), skuUnit.getPalette().getGuid());
            if (updatePreview) {
                updatePreview(true, true);
            }
            pendingReload = false;
            patternData.getEyebrow3d().isEnabled();
            update3dBrowPicker();
            // keepCategory is true during undo of a different SKU, which keeps the user's category
            // in place.
            if (!keepCategory) {
                switchCategory(kaiBrowApplicable ? TabCategory.PATTERN : TabCategory.COLOR);
            }
        } finally {
            saveLookState();
            updateSeekBarVisibility();
        }
    }

    /**
     * Does nothing for a palette without colors or one already in the current setting. Otherwise
     * it records the palette, marks the unit changed and reloads patterns, whose handler
     * re-applies the pattern and repaints.
     */
    private void selectPalette(SkuUnit2.Palette palette) {
        List<YMKPrimitiveData.Color> colorList = PanelDataCenter.getColors(palette.getData());
        if (CollectionUtils.isEmpty(colorList)) {
            return;
        }
        String currentPaletteGuid = getCurrentPaletteGuid();
        if (palette.getData().getGuid().equals(currentPaletteGuid)) {
            return;
        }
        savePaletteGuid(palette.getGuid());
        skuUnit.setPalette(palette);
        skuUnit.setChanged(true);
        Stylist.getInstance().setPalette(palette);
        Stylist.getInstance().setColors(colorList);
        reloadPatternsForPalette();
    }

    /**
     * The first flag chooses the default source and the second rebuilds the palette list; either
     * way, position 0 is then selected without a repaint.
     */
    private void resetToDefault(boolean restoreColorSeekBar, boolean scrollToDefault) {
        SkuUnit2.PatternIndices patternIndices = new SkuUnit2.PatternIndices.Builder()
                .setColorIntensity(defaultColorIntensity(restoreColorSeekBar, isOriginalPattern()))
                .setShapeIntensity(defaultShapeIntensity(restoreColorSeekBar, isOriginalPattern()))
                .build();
        colorSeekBar.setProgressValue(patternIndices.getColorIntensity());
        shapeSeekBar.setProgressValue(patternIndices.getShapeIntensity());

        if (scrollToDefault) {
            initPaletteAdapter(skuUnit.getPalettes());
            colorRecycler.setAdapter(paletteAdapter);
        }
        selectNonePalette(0, false);
    }

    /**
     * The second argument is passed to clearMakeup as updateCompareColor, which decides whether to
     * repaint.
     */
    private void selectNonePalette(int position, boolean scrollToDefault) {
        reloadPatterns(position);
        clearMakeup(scrollToDefault);
    }

    private boolean onPaletteNoneClicked(ItemEventAdapter.BaseViewHolder holder) {
        selectNone(holder);
        return true;
    }

    /**
     * Selecting a new color shows the intensity sliders and starts selectPalette; tapping the
     * selected one does nothing.
     */
    private boolean onPaletteClicked(ItemEventAdapter.BaseViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            clearApplyEvent();
            showIntensitySeekBars();
            paletteAdapter.setSelectedPosition(holder.getItemPosition());
            selectPalette(paletteAdapter.getSelectedItem().getPalette());
        }
        return true;
    }

    /**
     * Shared by the palette and pattern none items; the tapped holder's position becomes the
     * palette position.
     */
    private void selectNone(ItemEventAdapter.BaseViewHolder holder) {
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            clearApplyEvent();
            selectNonePalette(holder.getItemPosition(), true);
            saveLookState();
        }
    }

    /**
     * The stylist flag becomes restorePatternIndices' shouldRestoreColorSeekBar, so true resets
     * intensities to defaults. The finally block updates visibility even when the method returns
     * early.
     */
    private void applyPattern(SkuUnit2.Pattern2 pattern, boolean stylist) {
        try {
            // While a beautifier task is in flight, further pattern changes are ignored.
            // pendingTask is cleared when that task finishes, whether it succeeds or fails.
            if (pendingTask != null) {
                return;
            }
            if (pattern.getData() == null) {
                return;
            }

            savePatternGuid(pattern.getGuid());
            skuUnit.setPattern(pattern);
            Stylist.getInstance().setPattern(pattern);
            // In the none state, palette position 1 is taken so the chosen pattern has colors to
            // render.
            if (setupButtons()) {
                paletteAdapter.setSelectedPosition(1);
                skuUnit.setPalette(paletteAdapter.getSelectedItem().getPalette());

                SkuUnit2.Palette palette = skuUnit.getPalette();
                Stylist.getInstance().setPalette(palette);
                List<YMKPrimitiveData.Color> colorList = PanelDataCenter.getColors(palette.getData());
                if (!CollectionUtils.isEmpty(colorList)) {
                    Stylist.getInstance().setColors(colorList);
                }
            }

            // Saving state and repainting wait until intensities are restored.
            addDisposable(restorePatternIndices(stylist).subscribe(() -> onPatternApplied(pattern)));
        } finally {
            saveLookState();
            updateSeekBarVisibility();
        }
    }

    /**
     * Drops the Stylist cache before repainting so the new pattern is rendered fresh.
     */
    private void onPatternApplied(SkuUnit2.Pattern2 pattern) throws Exception {
        saveMakeupState(pattern.getGuid(), skuUnit.getPalette().getGuid());
        Stylist.getInstance().clearCache();
        updatePreview(true, true);
        pendingReload = false;
    }

    /**
     * Picker colors override the palette's colors when the picker is enabled; otherwise the picker
     * is synced from the setting first. The request carries a copy of the edit center.
     */
    private void updatePreview(boolean skipModelCreation, boolean shouldVerifyKaiBrow) {
        applySkuUnit(skuUnit);
        if (colorPicker.isEnabled()) {
            Stylist.getInstance().setColors(colorPicker.getColors());
        } else {
            syncColorPicker(getEditCenter().getSetting());
        }

        try {
            // shouldVerifyKaiBrow true builds a task with an apply step plus preview; false builds
            // a preview-only task.
            pendingTask = shouldVerifyKaiBrow
                    ? BeautifierTaskInfo.builder().apply().withPreview().withPreview().build()
                    : BeautifierTaskInfo.builder().withPreview().build();
            applyWithCallback(
                    new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), pendingTask)
                            .setStyler(Stylist.getInstance().applyOptions)
                            .setSkipModelCreation(skipModelCreation)
                            .setBusyText((!setupButtons() && isKaiPatternApplied()
                                    ? BusyIndicatorDialog.Text.KAI_EYEBROW
                                    : BusyIndicatorDialog.Text.PROCESSING).stringResId)
                            .build(),
                    new ResultCallback2() {
                        @Override
                        public void onSuccess(Object result) {
                            onTaskFinished((BeautifierTaskInfo) result);
                        }

                        // pendingTask is cleared only if this result is the task still pending, so
                        // an older result cannot clear a newer task.
                        public void onTaskFinished(BeautifierTaskInfo info) {
                            EyebrowsPanel.this.onBeautifierDone(info);
                            EyebrowsPanel.this.kaiBrowApplicable = false;
                            if (EyebrowsPanel.this.isPendingTask(info)) {
                                EyebrowsPanel.this.pendingTask = null;
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.error("EyebrowsPanel", "applyStyle failure", t);
                            EyebrowsPanel.this.pendingTask = null;
                        }

                        @Override
                        public void onComplete() {
                            EyebrowsPanel.this.onApplyComplete();
                        }
                    });
        } catch (Throwable error) {
            // Any error while building or sending the request also clears pendingTask, so later
            // pattern taps still work.
            Log.warn("EyebrowsPanel", "updatePreview", error);
            pendingTask = null;
        }
    }

    /**
     * True only when the template named a known pattern and the session's pattern guid maps to the
     * same constant.
     */
    private boolean isKaiPatternApplied() {
        DataEditCenter.MakeupSetting state = getEditCenter().getSetting();
        if (state == null) return false;

        KaiPattern sessionPattern = KaiPattern.fromId(getEditCenter().getSetting().getPatternGuid());
        return kaiPattern != KaiPattern.NONE && kaiPattern == sessionPattern;
    }

    /**
     * Picks one of five modes (3D, or perfect or SKU crossed with original or art design), builds
     * color and shape indices from the session setting on a first load or from defaults, and
     * adjusts them in SKU modes except on a plain first load.
     */
    private void restoreSeekBarValues() {
        DataEditCenter.MakeupSetting dataEditSetting = firstLoad
                ? StatusManager.getInstance().getImageState(getSessionId()).getSessionState().getDataEditCenter().getSetting()
                : null;

        boolean use3D = skuUnit.getPattern().getData().getEyebrow3d().isEnabled();
        SkuUnit2.PatternIndices indices;
        if (use3D) {
            indices = new SkuUnit2.PatternIndices.Builder()
                    .setColorIntensity((int) (dataEditSetting != null ? dataEditSetting.getColorIntensity() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity()))
                    .setShapeIntensity((dataEditSetting != null ? dataEditSetting.get3dShape() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity()))
                    .build();
            putPatternValues(PatternMode.THREE_D,
                    indices.getColorIntensity(),
                    indices.getShapeIntensity());
        } else if (isOriginalPattern()) {
            if (isPerfectMode()) {
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity((int) (dataEditSetting != null ? dataEditSetting.getColorIntensity() : defaultOriginalPrimary))
                        .setShapeIntensity((dataEditSetting != null ? dataEditSetting.getShapeIntensity() : defaultOriginalSecondary))
                        .build();
                putPatternValues(PatternMode.PERFECT_USER,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            } else {
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity((int) (dataEditSetting != null ? dataEditSetting.getColorIntensity() : defaultOriginalPrimary))
                        .setShapeIntensity((dataEditSetting != null ? dataEditSetting.getShapeIntensity() : defaultOriginalSecondary))
                        .build();
                if (!firstLoad || pendingReload) {
                    indices = skuUnit.adjustIndices(indices);
                }
                putPatternValues(PatternMode.SKU_USER,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            }
        } else {
            if (isPerfectMode()) {
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity((int) (dataEditSetting != null ? dataEditSetting.getColorIntensity() : defaultArtPrimary))
                        .setShapeIntensity((dataEditSetting != null ? dataEditSetting.getShapeIntensity() : defaultArtSecondary))
                        .build();
                putPatternValues(PatternMode.PERFECT_DESIGN,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            } else {
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity((int) (dataEditSetting != null ? dataEditSetting.getColorIntensity() : defaultArtPrimary))
                        .setShapeIntensity((dataEditSetting != null ? dataEditSetting.getShapeIntensity() : defaultArtSecondary))
                        .build();
                if (!firstLoad || pendingReload) {
                    indices = skuUnit.adjustIndices(indices);
                }
                putPatternValues(PatternMode.SKU_DESIGN,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            }
        }
        // Cleared here so later pattern loads use defaults and adjusted indices, not the session
        // setting.
        firstLoad = false;

        colorSeekBar.setProgressValue(indices.getColorIntensity());
        Completable completable;
        // Non-3D sets the shape slider directly; 3D restores all brow values from the setting or
        // loads them asynchronously.
        if (!use3D) {
            shapeSeekBar.setProgressValue(indices.getShapeIntensity());
            completable = Completable.complete();
        } else if (dataEditSetting != null) {
            applyStateValues(dataEditSetting.get3dShape(),
                    dataEditSetting.getArch(),
                    dataEditSetting.getThickness(),
                    dataEditSetting.getLeftRightPosition(),
                    dataEditSetting.getTopBottomPosition(),
                    dataEditSetting.getBrowMode(),
                    dataEditSetting.isColorLocked(),
                    dataEditSetting.isPatternLocked(),
                    dataEditSetting.getBrowLeftRight(),
                    dataEditSetting.getBrowTopBottom());
            completable = Completable.complete();
        } else {
            completable = restore3dBrowValues(false);
        }
        final SkuUnit2.PatternIndices finalIndices = indices;
        // The indices go into patternValues only after the brow restore completes.
        addDisposable(completable.subscribe(() -> savePatternIndices(finalIndices), Functions.ERROR_CONSUMER));
    }

    private void savePatternIndices(SkuUnit2.PatternIndices patternIndices) throws Exception {
        savePatternValues((float) patternIndices.getColorIntensity(), (float) patternIndices.getShapeIntensity());
    }

    /**
     * Uses the same mode choice as restoreSeekBarValues; floats are cut to int, e.g. 42.9 stores
     * 42.
     */
    private void savePatternValues(float colorProgress, float shapeProgress) {
        if (skuUnit.getPattern().getData().getEyebrow3d().isEnabled()) {
            putPatternValues(PatternMode.THREE_D, (int) colorProgress, (int) shapeProgress);
        } else if (isOriginalPattern()) {
            putPatternValues(isPerfectMode() ? PatternMode.PERFECT_USER : PatternMode.SKU_USER,
                    (int) colorProgress, (int) shapeProgress);
        } else {
            putPatternValues(isPerfectMode() ? PatternMode.PERFECT_DESIGN : PatternMode.SKU_DESIGN,
                    (int) colorProgress, (int) shapeProgress);
        }

        ArrayList<Integer> changedSeekbarInfo = new ArrayList<>();
        changedSeekbarInfo.add((int) colorProgress);
    }

    /**
     * Reads the mode's saved indices, or defaults when shouldRestoreColorSeekBar is true or
     * nothing is saved. SKU modes always start from saved values and then adjustIndices. Non-3D
     * sets both sliders; 3D defers to restore3dBrowValues and sets the color slider only in
     * perfect mode with the flag.
     */
    private Completable restorePatternIndices(boolean shouldRestoreColorSeekBar) {
        SkuUnit2.PatternIndices indices;
        PatternValues patternValues;
        boolean use3D = skuUnit.getPattern().getData().getEyebrow3d().isEnabled();
        if (use3D) {
            patternValues = getPatternValues(PatternMode.THREE_D);
            indices = new SkuUnit2.PatternIndices.Builder()
                    .setColorIntensity(!shouldRestoreColorSeekBar && patternValues != null
                            ? patternValues.first
                            : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity())
                    .setShapeIntensity(!shouldRestoreColorSeekBar && patternValues != null
                            ? patternValues.second
                            : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity())
                    .build();
            putPatternValues(PatternMode.THREE_D,
                    indices.getColorIntensity(),
                    indices.getShapeIntensity());
        } else if (isOriginalPattern()) {
            if (isPerfectMode()) {
                patternValues = getPatternValues(PatternMode.PERFECT_USER);
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity(!shouldRestoreColorSeekBar && patternValues != null
                                ? patternValues.first
                                : defaultOriginalPrimary)
                        .setShapeIntensity(!shouldRestoreColorSeekBar && patternValues != null
                                ? patternValues.second
                                : defaultOriginalSecondary)
                        .build();
                putPatternValues(PatternMode.PERFECT_USER,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            } else {
                patternValues = getPatternValues(PatternMode.SKU_USER);
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity(patternValues != null
                                ? patternValues.first
                                : defaultOriginalPrimary)
                        .setShapeIntensity(patternValues != null
                                ? patternValues.second
                                : defaultOriginalSecondary)
                        .build();
                indices = skuUnit.adjustIndices(indices);
                putPatternValues(PatternMode.SKU_USER,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            }
        } else {
            if (isPerfectMode()) {
                patternValues = getPatternValues(PatternMode.PERFECT_DESIGN);
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity(!shouldRestoreColorSeekBar && patternValues != null
                                ? patternValues.first
                                : defaultArtPrimary)
                        .setShapeIntensity(!shouldRestoreColorSeekBar && patternValues != null
                                ? patternValues.second
                                : defaultArtSecondary)
                        .build();
                putPatternValues(PatternMode.PERFECT_DESIGN,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            } else {
                patternValues = getPatternValues(PatternMode.SKU_DESIGN);
                indices = new SkuUnit2.PatternIndices.Builder()
                        .setColorIntensity(patternValues != null
                                ? patternValues.first
                                : defaultArtPrimary)
                        .setShapeIntensity(patternValues != null
                                ? patternValues.second
                                : defaultArtSecondary)
                        .build();
                indices = skuUnit.adjustIndices(indices);
                putPatternValues(PatternMode.SKU_DESIGN,
                        indices.getColorIntensity(),
                        indices.getShapeIntensity());
            }
        }

        if (!use3D) {
            colorSeekBar.setProgressValue(indices.getColorIntensity());
            shapeSeekBar.setProgressValue(indices.getShapeIntensity());
            return Completable.complete();
        } else {
            if (isPerfectMode() && shouldRestoreColorSeekBar) {
                colorSeekBar.setProgressValue(indices.getColorIntensity());
            }
            return restore3dBrowValues(shouldRestoreColorSeekBar);
        }
    }

    /**
     * Tapping the none item runs the none path and any color runs onPaletteClicked; skuPanelHelper
     * adds the SKU actions.
     */
    private void initPaletteAdapter(List<SkuUnit2.Palette> list) {
        paletteAdapter = new EyebrowsPaletteAdapter(getActivity(), list);
        skuPanelHelper.attachActions(paletteAdapter);
        paletteAdapter.setOnTriggerListener(EyebrowsPaletteAdapter.ViewType.NONE.ordinal(), this::onPaletteNoneClicked);
        paletteAdapter.setOnTriggerListener(EyebrowsPaletteAdapter.ViewType.COLOR.ordinal(), this::onPaletteClicked);
    }

    /**
     * The palette position is set first because setupButtons, used later, reads it. Patterns load
     * on the database scheduler, and this subscription is not tracked.
     */
    private void reloadPatterns(int position) {
        paletteAdapter.setSelectedPosition(position);

        initPatternList();
        Single.fromCallable(this::loadPatternsForPalette)
                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                .flatMap(this::updatePatterns)
                .toCompletable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxObservers.onComplete(() -> onPatternsReloaded(position)));
    }

    private List loadPatternsForPalette() throws Exception {
        return skuUnit.getPatterns(); // the whole list, as the panel opens with it: None takes the palette off, not the shapes
    }

    private SingleSource updatePatterns(List list) throws Exception {
        return patternAdapter.loadItems(list);
    }

    /**
     * The first pattern is selected and both lists scroll back to their selections.
     */
    private void onPatternsReloaded(int position) throws Exception {
        patternAdapter.setSelectedPosition(0);
        pendingReload = false;

        RecyclerViewScrollUtils.scrollToPosition(colorRecycler, position);
        RecyclerViewScrollUtils.scrollToPosition(patternRecycler, 0);
    }

    /**
     * Clears the unit's selection, sends the cleared palette and pattern to the Stylist and saves
     * them, which in the none state writes the empty setting. The preview repaints only when
     * asked, and all sliders are then hidden.
     */
    private void clearMakeup(boolean updateCompareColor) {
        skuUnit.clearSelection();
        Stylist.getInstance().setPalette(skuUnit.getPalette());
        Stylist.getInstance().setPattern(skuUnit.getPattern());
        saveMakeupState(skuUnit.getPattern().getGuid(), skuUnit.getPalette().getGuid());
        if (updateCompareColor) {
            Stylist.getInstance().clearCache();
            updatePreview(true, true);
        }

        resetToNone();
    }

    private void resetToNone() {
        hideSeekBars();
        hideIntensitySeekBars();
    }

    /** The shape sliders (arch, thickness) and the placement bars go with the "none" item. */
    private void hideSeekBars() {
        archSeekBar.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        placementView.setVisibility(View.GONE);
    }

    /** The stylist renders the unit's palette and pattern. */
    private void applySkuUnit(SkuUnit2 unit) {
        Stylist.getInstance().setPalette(unit.getPalette());
        Stylist.getInstance().setPattern(unit.getPattern());
    }

    /**
     * INVISIBLE keeps the sliders' space in the layout, unlike the GONE used for the shape
     * sliders.
     */
    private void hideIntensitySeekBars() {
        colorSeekBar.setVisibility(View.INVISIBLE);
        shapeSeekBar.setVisibility(View.INVISIBLE);
    }

    private void showIntensitySeekBars() {
        colorSeekBar.setVisibility(View.VISIBLE);
        shapeSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * The empty pattern hides the intensity sliders; any other pattern lets the unit decide which
     * to show.
     */
    private void updateSeekBarVisibility() {
        if (skuUnit.getPattern() == SkuUnit2.Pattern2.EMPTY) {
            hideIntensitySeekBars();
        } else {
            skuUnit.showSeekBars();
        }
    }

    /**
     * The busy session is taken when the chain is built and closed when it ends, whether it
     * completes or fails.
     */
    private Completable loadPaletteList(boolean scrollToDefault, boolean scrollToMakeup) {
        final BusySession firstLoadUpdatedPreview = getBusySession();
        return Single.fromCallable(this::loadPaletteHolders)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(paletteHolders ->
                        onPalettesLoaded(scrollToDefault, scrollToMakeup, paletteHolders))
                .doFinally(firstLoadUpdatedPreview::close);
    }

    private List<SkuUnit2.Palette> loadPaletteHolders() throws Exception {
        return skuUnit.getPalettes();
    }

    /**
     * The list is rebuilt, the unit's palette selected (or position 0), and loading goes on only
     * when there is at least one item.
     */
    private CompletableSource onPalettesLoaded(boolean scrollToDefault,
                                               boolean scrollToMakeup,
                                               List<SkuUnit2.Palette> paletteHolders) throws Exception {
        initPaletteAdapter(paletteHolders);
        colorRecycler.setAdapter(paletteAdapter);
        selectPaletteItem(skuUnit.getPalette());
        if (paletteAdapter.getItemCount() > 0) {
            return initPalette(paletteAdapter.getSelectedItem().getPalette(), scrollToDefault, scrollToMakeup);
        }
        return Completable.complete();
    }

    /**
     * Reloads the full pattern list for the new palette, then reselects and re-applies the pattern
     * on the main thread.
     */
    private void reloadPatternsForPalette() {
        patternAdapter
                .loadItems(
                        skuUnit.getPatterns())
                .ignoreElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxObservers.onComplete(this::onPatternsUpdated));
    }

    private void onPatternsUpdated() throws Exception {
        selectPatternItem(skuUnit.getPattern().getData());
        applyPattern(skuUnit.getPattern(), false);
    }

    /**
     * Compares by identity, so only the exact task object sent last matches.
     */
    protected boolean isPendingTask(BeautifierTaskInfo info) {
        return pendingTask != null && pendingTask == info;
    }

    /**
     * The none state forces position 0. An unknown guid falls back to position 1, or leaves the
     * selection as it is when the list has at most one item.
     */
    private void selectPatternItem(YMKPrimitiveData.Pattern patternData) {
        if (setupButtons()) {
            patternAdapter.setSelectedPosition(0);
            return;
        }

        String patternGUID = patternData.getGuid();
        int position = patternAdapter.indexOfGuid(patternGUID);
        if (position == -1) {
            if (patternAdapter.getItemCount() <= 1) {
                return;
            }

            position = 1;
        }

        patternAdapter.setSelectedPosition(position);
        scrollPatternIntoView(position);
    }

    /**
     * Scrolls only when the item lies outside the visible range, and posts the scroll so it runs
     * after the pending layout.
     */
    private void scrollPatternIntoView(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) patternRecycler.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (position < firstVisible || position > lastVisible) {
            final int finalPosition = position;
            patternRecycler.post(() -> scrollPatternTo(finalPosition));
        }
    }

    private void scrollPatternTo(int position) {
        patternRecycler.scrollToPosition(position);
    }

    /**
     * A palette not in the list selects position 0.
     */
    private void selectPaletteItem(SkuUnit2.Palette paletteHolder) {
        int paletteSelPosition = paletteAdapter.indexOfPalette(paletteHolder);
        if (paletteSelPosition == -1) paletteSelPosition = 0;
        paletteAdapter.setSelectedPosition(paletteSelPosition);

        scrollPaletteIntoView(paletteSelPosition);
    }

    private void scrollPaletteIntoView(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) colorRecycler.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (position < firstVisible || position > lastVisible) {
            final int finalPosition = position;
            colorRecycler.post(() -> scrollPaletteTo(finalPosition));
        }
    }

    private void scrollPaletteTo(int position) {
        colorRecycler.scrollToPosition(position);
    }

    /**
     * Reads StatusManager's global edit center, not this panel's; an empty string is returned when
     * there is no setting.
     */
    private static String getCurrentPaletteGuid() {
        DataEditCenter.MakeupSetting currentEditSetting = StatusManager.getInstance().getDataEditCenter().getSetting();
        return currentEditSetting != null ? currentEditSetting.getPaletteGuid() : "";
    }

    /**
     * Guards against slider callbacks firing before skuUnit or its selections exist.
     */
    private void saveMakeupStateOnSeekBarChanged() {
        if (skuUnit == null) {
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] SkuUnit is null!");
            return;
        }
        SkuUnit2.Pattern2 patternHolder = skuUnit.getPattern();
        SkuUnit2.Palette paletteHolder = skuUnit.getPalette();
        if (patternHolder == null || paletteHolder == null) {
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] patternHolder: " + patternHolder);
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] paletteHolder: " + paletteHolder);
            return;
        }
        saveMakeupState(patternHolder.getGuid(), paletteHolder.getGuid());
    }

    /**
     * Empty or null guids are refused unless palette position 0 is selected, returning false.
     * Otherwise both guids go to StatusManager before the setting is rebuilt.
     */
    private boolean saveMakeupState(String patternGUID, String paletteGUID) {
        if ((patternGUID == null || paletteGUID == null || patternGUID.isEmpty() || paletteGUID.isEmpty())
                && !setupButtons()) {
            Log.debug("EyebrowsPanel", "[saveMakeupState]",
                    new Throwable("patternGUID or paletteGUID is null. patternGUID: " + patternGUID + ",paletteGUID: " + paletteGUID));
            return false;
        }

        StatusManager.getInstance().setPatternGuid(patternGUID);
        StatusManager.getInstance().setPaletteGuid(paletteGUID);
        persistMakeupState();
        return true;
    }

    /**
     * Builds the setting from slider progress: the palette's first color takes the color slider's
     * intensity, a 3D pattern adds arch, thickness and placement converted to stored values plus
     * the brow fields, and the none state stores an empty setting with intensities -1.
     */
    private void persistMakeupState() {
        int primaryIntensity = colorSeekBar.getProgress();
        int secondaryIntensity = shapeSeekBar.getProgress();

        List<YMKPrimitiveData.Color> intensityColors = PanelDataCenter.getColors(skuUnit.getPalette().getData());
        if (!CollectionUtils.isEmpty(intensityColors)) {
            YMKPrimitiveData.Color color = intensityColors.get(0);
            color.setIntensity(primaryIntensity);
        }
        DataEditCenter setting = getEditCenter();

        DataEditCenter.MakeupSetting eyebrowState;
        boolean use3D = skuUnit.getPattern().getData().getEyebrow3d().isEnabled();
        if (use3D) {
            eyebrowState = new DataEditCenter.MakeupSetting(
                    skuUnit.getPalette().getSkuInfo(),
                    skuUnit.getPattern().getGuid(),
                    skuUnit.getPalette().getGuid(),
                    intensityColors,
                    primaryIntensity,
                    SliderValueConverter.toValue(archSeekBar.getProgress()),
                    SliderValueConverter.toValue(thicknessSeekBar.getProgress()),
                    SliderValueConverter.toValue(leftRightSeekBar.getProgress()),
                    SliderValueConverter.toValue(topBottomSeekBar.getProgress()),
                    secondaryIntensity,
                    eyebrowMode,
                    leftRightEyebrow,
                    topBottomEyebrow,
                    eyebrowColorLocked,
                    eyebrowPatternLocked);
        } else {
            eyebrowState = new DataEditCenter.MakeupSetting(
                    skuUnit.getPalette().getSkuInfo(),
                    skuUnit.getPattern().getGuid(),
                    skuUnit.getPalette().getGuid(),
                    intensityColors,
                    primaryIntensity,
                    secondaryIntensity);
        }

        setting.setSetting(!setupButtons()
                ? eyebrowState
                : new DataEditCenter.MakeupSetting(
                SkuManager2.NO_SKU_METADATA,
                SkuUnit2.Pattern2.EMPTY.getGuid(),
                SkuUnit2.Palette.EMPTY.getGuid(),
                Collections.<YMKPrimitiveData.Color>emptyList(),
                -1.0F,
                -1));
    }

    private static void savePaletteGuid(String paletteGUID) {
        StatusManager.getInstance().setPaletteGuid(paletteGUID);
    }

    private static void savePatternGuid(String patternGUID) {
        StatusManager.getInstance().setPatternGuid(patternGUID);
    }

    /**
     * Delegates to skuUnit, whose perfect mode selects the PERFECT_* pattern modes.
     */
    private boolean isPerfectMode() {
        return skuUnit.isPerfectMode();
    }

    /**
     * Compares the pattern's eyebrow mode number with ORIGINAL's; any other mode counts as art
     * design.
     */
    private boolean isOriginalPattern() {
        return skuUnit.getPattern().getData().getEyebrowMode().getMode()
                ==
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode();
    }

    /**
     * Seeds all five modes. When the applied pattern is "Eyebrow_general", the original modes take
     * the applied intensities and the art modes take defaults, otherwise the reverse; THREE_D
     * takes them only for a 3D setting. For example, intensity 55.7 is stored as 55.
     */
    private void initPatternValues() {
        boolean hasAppliedSetting = getEditCenter().getSetting() != null;
        if (hasAppliedSetting) {
            boolean from3d = "Eyebrow_general".equals(getEditCenter().getSetting().getPatternGuid());
            boolean normalView = getEditCenter().getSetting().is3d();
            int intensityToApply = (int) getEditCenter().getSetting().getColorIntensity();
            int shapeIntensityToApply;
            if (normalView) {
                shapeIntensityToApply = getEditCenter().getSetting().get3dShape();
            } else {
                shapeIntensityToApply = getEditCenter().getSetting().getShapeIntensity();
            }
            PatternValues originalValues = new PatternValues(
                    from3d ? intensityToApply : defaultOriginalPrimary,
                    from3d ? shapeIntensityToApply : defaultOriginalSecondary);
            PatternValues artDesignValues = new PatternValues(
                    from3d ? defaultArtPrimary : intensityToApply,
                    from3d ? defaultArtSecondary : shapeIntensityToApply);

            patternValues.put(PatternMode.PERFECT_USER, originalValues);
            patternValues.put(PatternMode.PERFECT_DESIGN, artDesignValues);
            patternValues.put(PatternMode.SKU_USER, originalValues);
            patternValues.put(PatternMode.SKU_DESIGN, artDesignValues);

            PatternValues threedValues = new PatternValues(
                    normalView ? intensityToApply : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(),
                    normalView ? shapeIntensityToApply : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity());
            patternValues.put(PatternMode.THREE_D, threedValues);
        } else {
            PatternValues originalValues = new PatternValues(defaultOriginalPrimary, defaultOriginalSecondary);
            PatternValues artDesignValues = new PatternValues(defaultArtPrimary, defaultArtSecondary);
            patternValues.put(PatternMode.PERFECT_USER, originalValues);
            patternValues.put(PatternMode.PERFECT_DESIGN, artDesignValues);
            patternValues.put(PatternMode.SKU_USER, originalValues);
            patternValues.put(PatternMode.SKU_DESIGN, artDesignValues);

            PatternValues threedValues = new PatternValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity());
            patternValues.put(PatternMode.THREE_D, threedValues);
        }
    }

    /**
     * The last color and shape intensity per pattern mode; entries come from initPatternValues.
     */
    private final Map<PatternMode, PatternValues> patternValues = new EnumMap<>(PatternMode.class);

    /**
     * Only replaces existing keys, so a mode that was never seeded is never written.
     */
    private void putPatternValues(PatternMode mode, int primaryIntensity, int secondaryIntensity) {
        if (patternValues.containsKey(mode)) {
            patternValues.put(mode, new PatternValues(primaryIntensity, secondaryIntensity));
        }
    }

    /**
     * A missing mode falls back to PERFECT_DESIGN; before seeding this returns null, which
     * restorePatternIndices treats as no saved values.
     */
    private PatternValues getPatternValues(PatternMode mode) {
        if (patternValues.containsKey(mode)) {
            return patternValues.get(mode);
        } else {
            return patternValues.get(PatternMode.PERFECT_DESIGN);
        }
    }

    public enum PatternMode {
        PERFECT_USER, PERFECT_DESIGN, SKU_USER, SKU_DESIGN, THREE_D
    }

    /**
     * first is the color intensity and second the shape intensity.
     */
    public static class PatternValues extends Pair<Integer, Integer> {
        public PatternValues(Integer first, Integer second) {
            super(first, second);
        }
    }
}
