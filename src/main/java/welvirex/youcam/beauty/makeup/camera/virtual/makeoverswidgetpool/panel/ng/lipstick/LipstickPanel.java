/*
 * Runs the lipstick editing panel: the user picks a SKU series, a palette category, a palette and
 * a pattern, and each choice is pushed into the shared Stylist and the panel's DataEditCenter
 * lipstick item before a preview render is requested. Setup starts in onActivityCreated, which
 * builds the seek bar, the SKU unit and the colour picker in that order. It continues in
 * prepareTemplate, which binds the grids and then loads patterns before palettes. Patterns,
 * palettes and colours are fetched on AsyncTaskBase background tasks through SettableFutures, and
 * most results come back through CloseOnCancelCallback, which closes the busy session; every
 * successful pattern load replaces patternAdapter, so bindPatternAdapter follows each one.
 * Undo/redo restores the SKU unit and reselects palette and pattern from the session state, while
 * a colour-picker sub-unit edits custom colours against a snapshot kept in CustomColorStore.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.debug.DebugChecks;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.AsyncTaskBase;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import widget.dialogs.BusyIndicatorDialog;

public class LipstickPanel extends EditingSessionPanel {
    /**
     * Used when a pattern is NONE, has an unknown type or is missing from the pattern list, both
     * to choose the starting pattern in changePaletteInternal and the thumbnail type in
     * refreshColorType.
     */
    private static final YMKPrimitiveData.LipstickType DEFAULT_LIPSTICK_TYPE = YMKPrimitiveData.LipstickType.GLOSS;
    private View paletteCategoryView;
    private TextView paletteCategoryText;
    private ViewFlipper categoryFlipper;
    private TabUnit tabUnit;
    /**
     * Created in saveLookState during onActivityCreated; the SKU unit, the colour picker and most
     * flows below read it without a null check.
     */
    private SeekBarUnit seekBarUnit;
    /**
     * Created in resetToolbarState during onActivityCreated; nearly every method dereferences it
     * directly, so none of them may run before that.
     */
    SkuUnit2 skuUnit;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    /**
     * Rebuilt by setPalettes on every palette load; position 0 is the none entry, so
     * isNoneSelected and selectPalette treat index 0 as no lipstick.
     */
    LipstickPaletteAdapter paletteAdapter;
    /**
     * Replaced by loadPatterns on every successful pattern load, which is why bindPatternAdapter
     * runs after each load to reattach the tap listener and install the new adapter on the grid.
     */
    private LipstickPatternAdapter patternAdapter;
    /**
     * Built in initColorPicker; its enabled flag decides whether updatePreview takes colours from
     * the picker or reloads the picker from the edit item.
     */
    private ColorPickerUnit colorPickerUnit;
    private LinearLayoutManager layoutManager;
    /**
     * Endless cycle over the three categories; each tap on the category selector advances it one
     * step, and syncCategoryIterator realigns it whenever the category is derived from a palette
     * instead.
     */
    private final Iterator<PaletteCategory> categoryIterator = Iterables.cycle(new PaletteCategory[]{PaletteCategory.ONE_COLOR,
            PaletteCategory.OMBRE, PaletteCategory.TWO_COLORS}).iterator();
    /**
     * Consumes ONE_COLOR at construction, so the panel starts in the one-colour category and the
     * first tap on the selector moves to OMBRE.
     */
    private PaletteCategory currentCategory = categoryIterator.next();
    /**
     * Sends the feature page-view event when the SKU panel shows, and hands out skuUnit by reading
     * the field at call time, so it works even though the unit is built after this listener.
     */
    private final SkuPanel.SkuPanelListener skuTaskListener = new SkuTaskListener() {
        @Override
        public void onShow() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }

        @Override
        public SkuUnit2 getSkuUnit() {
            return skuUnit;
        }
    };

    /**
     * The mode also keys the colour snapshot in CustomColorStore, the camera intent's SkuType
     * extra and applyCustomPalette.
     */
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(TemplateItem templateItem) {
        // The find-view steps must come before loadSkuData, which sets the visibility of the tab
        // container and category selector these calls look up, and before any palette or pattern
        // binding.
        initPatternGrid();
        initColorGrid();
        initPaletteCategory();
        initCategoryTabs();
        loadSkuData(false);
        // initSku runs after the views are bound; the category needs the SKU palette, and patterns
        // load before palettes so bindPatternAdapter has an adapter.
        // The session's own lipstick (the panel opened again) is restored (syncIntensity), not picked anew.
        return runTask(skuUnit).map(guiInit -> onSkuInitialized(guiInit && !(templateItem.getSource() instanceof SessionState))).flatMapCompletable(guiInit -> loadPatternsAndPalettes(guiInit));
    }

    /**
     * Re-derives the category from the SKU unit's palette once the unit is ready, so the category
     * label and the later palette query match it; the flag passes through unchanged.
     */
    private Boolean onSkuInitialized(Boolean guiInit) throws Exception {
        refreshCategory();
        return guiInit;
    }

    /**
     * The pattern fetch is awaited on the io scheduler and handled on the main thread, where
     * onPatternsLoaded touches views; the list itself is not used because loadPatterns has already
     * put it into patternAdapter.
     */
    private CompletableSource loadPatternsAndPalettes(Boolean guiInit) throws Exception {
        return Single.fromFuture(loadPatterns()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess((io.reactivex.functions.Consumer<List>) patterns -> onPatternsLoaded(guiInit, patterns)).ignoreElement();
    }

    /**
     * After patterns are in, binds the pattern grid and loads palettes with nothing picked. On
     * finish a fresh pick only sets up buttons, while a restored session first copies its saved
     * intensity to the seek bar and the edit item.
     */
    private void onPatternsLoaded(Boolean guiInit, List patterns) throws Exception {
        colorPickerUnit.setSkuGuid(skuUnit.getSku().getGuid());
        bindPatternAdapter();
        loadPalettes(guiInit, false, false, new FinishListener() {
            @Override
            public void onFinished() {
                LipstickPanel.this.onPaletteGuidChanged("");
                if (!guiInit) {
                    // The restore path waits for runWhenReady before touching intensity, unlike
                    // the fresh-pick path.
                    LipstickPanel.this.runWhenReady(() -> syncAndSetup());
                } else {
                    LipstickPanel.this.setupButtons();
                }
            }

            private void syncAndSetup() {
                LipstickPanel.this.syncIntensity();
                LipstickPanel.this.setupButtons();
            }
        });
    }

    /**
     * Shows the SKU task result, then hides the seek bar and refreshes the editing buttons when
     * the none palette is selected, as there is no colour to weigh.
     */
    private void setupButtons() {
        showFromTaskResult(skuUnit);
        if (isNoneSelected()) {
            hideSeekBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_lipstick, container, false);
    }

    /**
     * shouldShowToolbar creates the seek bar and the SKU unit that takes it, and initColorPicker
     * then wires the picker to that same seek bar, so this order must hold.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        shouldShowToolbar();
        initColorPicker();
    }

    /**
     * Position 0 of the palette list is the none entry; every none check in the panel goes through
     * this index.
     */
    private boolean isNoneSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * The compare handler is shared by onCompareStart and onCompareEnd, which show the snapshot
     * look and then return to the live one.
     */
    private void initColorPicker() {
        ColorPickerUnit.EditCompareHandler compareHelper = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                LipstickPanel.this.updatePreview(true, true);
            }

            @Override
            public io.reactivex.Completable onApply() {
                SkuUnit2.Palette palette = LipstickPanel.this.paletteAdapter.getSelectedItem()
                        .getPalette();
                ColorEventTracker.getInstance().trackApply(palette.getName(), palette.getGuid());
                return saveColors();
            }

            // Copies the picker colours into the selected palette cell and redraws only that cell,
            // skipping when the selection is out of range.
            private void updateSelectedColorItem() {
                if (LipstickPanel.this.paletteAdapter.isValidPosition(LipstickPanel.this.paletteAdapter.getSelectedPosition())) {
                    LipstickPanel.this.paletteAdapter.getSelectedItem()
                            .setColors(LipstickPanel.this.colorPickerUnit.getColors());
                    LipstickPanel.this.paletteAdapter.notifyItemChanged(LipstickPanel.this.paletteAdapter.getSelectedPosition());
                }
            }

            @Override
            public void onOpen() {
                storeOriginalColors();
            }

            @Override
            public void onRefresh() {
                LipstickPanel.this.paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReset() {
                DataEditCenter.LipstickItem original = LipstickPanel.this.getEditCenter().getLipstickItem();
                DataEditCenter.LipstickItem defaultItem = createDefaultEditCenter().getLipstickItem();
                if (original != null && !CollectionUtils.isEmpty(original.getColors()) && defaultItem != null
                        && !CollectionUtils.isEmpty(defaultItem.getColors())) {
                    List<YMKPrimitiveData.Color> colors = defaultItem.getColors();
                    PanelDataSource.PanelDataState.PaletteInfo paletteInfo = defaultItem.getPaletteInfo();
                    LipstickPanel.this.setColorPickerColors(colors, colors.get(0).getIntensity());
                    // The busy session is taken before the chain starts, so doFinally closes that
                    // same session whether the chain succeeds or fails.
                    BusySession busySession = LipstickPanel.this.getBusySession();
                    ColorEventTracker.getInstance().trackReset(defaultItem.getSku().getGuid(), defaultItem.getPaletteGuid());
                    LipstickPanel.this.addDisposable(saveColors()
                            .andThen(PanelDataCenter.updatePaletteInfo(original.getPatternGuid(), original.getPaletteGuid(), paletteInfo))
                            .andThen(applyColorKey(defaultItem.getPatternGuid()))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(busySession::close)
                            .subscribe(() -> reapplyColors(colors), throwable -> logResetError(throwable)));
                }
            }

            private void logResetError(Throwable throwable) {
                Log.e("LipstickPanel", "[onReset] failed.", throwable);
            }

            private void reapplyColors(List<YMKPrimitiveData.Color> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override
            public void onOpenCamera() {
                YMKPrimitiveData.ColorSample colorSample = LipstickPanel.this.paletteAdapter.getSelectedItem()
                        .getPalette().getData();
                YMKPrimitiveData.Pattern patternData = LipstickPanel.this.patternAdapter.getSelectedItem()
                        .getPattern().getData();
                LipstickPanel.this.startActivity(new Intent(LipstickPanel.this.getContext(), CameraActivity.class)
                        .putExtra(LipstickPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", LipstickPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", LipstickPanel.this.skuUnit.getSku().getGuid())
                        .putExtra("SkuItemGuid", colorSample.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid())
                        .putExtra("PaletteGuid", colorSample.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onCompareStart() {
                DataEditCenter center = createDefaultEditCenter();
                DataEditCenter.LipstickItem item = center.getLipstickItem();
                if (item != null) {
                    LipstickPanel.this.colorPickerUnit.setPaletteInfo(item.getPaletteInfo());
                    LipstickPanel.this.setLipstickTypes(item);
                }
                compareHelper.show(LipstickPanel.this.colorPickerUnit, center);
            }

            @Override
            public void onCompareEnd() {
                DataEditCenter.LipstickItem item = LipstickPanel.this.getEditCenter().getLipstickItem();
                if (item != null) {
                    LipstickPanel.this.colorPickerUnit.setPaletteInfo(item.getPaletteInfo());
                    LipstickPanel.this.setLipstickTypes(item);
                }
                compareHelper.hide(LipstickPanel.this.colorPickerUnit);
            }

            // Order matters: the seek bar takes the first picker colour's intensity, the palette
            // cell is updated, and savePanelState rebuilds the edit item from that bar before the
            // custom palette is written with the selected palette, pattern and current look.
            io.reactivex.Completable saveColors() {
                LipstickPanel.this.seekBarUnit.setProgressValue(
                        LipstickPanel.this.colorPickerUnit.getColors().get(0).getIntensity());
                updateSelectedColorItem();
                LipstickPanel.this.savePanelState();
                YMKPrimitiveData.Pattern patternData = LipstickPanel.this.patternAdapter.getSelectedItem()
                        .getPattern().getData();
                return PanelDataCenter.applyCustomPalette(LipstickPanel.this.paletteAdapter.getSelectedItem()
                        .getPalette().getData(), patternData, LipstickPanel.this.getEditCenter().getLook(), LipstickPanel.this.getBeautyMode());
            }

            // Builds the look to compare or reset to. With no lipstick item, or no snapshot stored
            // for its palette guid, it returns a blank DataEditCenter; otherwise it copies the
            // live center and overrides pattern, colours, intensity (from the first colour), gloss
            // and shine with the snapshot's. A snapshot with no colours leaves the copy as the
            // live look.
            DataEditCenter createDefaultEditCenter() {
                DataEditCenter.LipstickItem item = LipstickPanel.this.getEditCenter().getLipstickItem();
                if (item == null) {
                    return new DataEditCenter();
                }
                CustomColorStore.Entry entry = CustomColorStore.getInstance().getEntry(item.getPaletteGuid());
                if (entry == null) {
                    return new DataEditCenter();
                }
                DataEditCenter center = new DataEditCenter(LipstickPanel.this.getEditCenter());
                List<YMKPrimitiveData.Color> colors = entry.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    PanelDataSource.PanelDataState.PaletteInfo paletteInfo = entry.getPaletteInfo();
                    DataEditCenter.LipstickItem newItem = center.getLipstickItem();
                    newItem.setPatternGuid(entry.getPatternGuid());
                    newItem.setColors(colors);
                    newItem.setIntensity(colors.get(0).getIntensity());
                    newItem.setGlossLevel(paletteInfo.getGloss());
                    newItem.setShineSettings(new DataEditCenter.ShineSettings(paletteInfo.getShimmerIntensity(),
                            paletteInfo.getShimmerGranularity(), paletteInfo.getShimmerDensity(), paletteInfo.getShimmerColor()));
                    center.setLipstickItem(newItem);
                }
                return center;
            }

            @Override
            public io.reactivex.Completable applyShimmer(int shineIntensity, int normalIntensity, int flatIntensity,
                    int metallicIntensity, int specialIntensity, int glossPatternIndex, int paletteIndex) {
                DataEditCenter.LipstickItem item = LipstickPanel.this.getEditCenter().getLipstickItem();
                if (item == null) {
                    return io.reactivex.Completable.complete();
                }
                return PanelDataCenter.updatePaletteInfo(item.getPatternGuid(), item.getPaletteGuid(),
                        toPaletteInfo(shineIntensity, normalIntensity, flatIntensity, metallicIntensity, specialIntensity,
                                glossPatternIndex, paletteIndex))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> applyHolographicSelection(item)));
            }

            private void applyHolographicSelection(DataEditCenter.DataEditItem item) {
                if (YMKPrimitiveData.LipstickType.fromName(item.getPatternGuid()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    LipstickPanel.this.paletteAdapter.refreshEntry(item.getPaletteGuid());
                }
            }

            @Override
            public io.reactivex.Completable applyPattern(ColorPickerAdjuster.Pattern2 typeItem) {
                return applyColorKey(typeItem.key);
            }

            // Changes the stored pattern for the live pattern/palette pair, then re-runs
            // changePaletteInternal for the selected palette so the pattern list is reloaded, and
            // only then looks up the new key in that list. A key that yields an invalid position
            // fails the Completable with IndexOutOfBoundsException. Completes at once without a
            // lipstick item.
            private io.reactivex.Completable applyColorKey(String colorKey) {
                DataEditCenter.LipstickItem item = LipstickPanel.this.getEditCenter().getLipstickItem();
                if (item == null) {
                    return io.reactivex.Completable.complete();
                }
                return PanelDataCenter.changePattern(item.getPatternGuid(), item.getPaletteGuid(), colorKey)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(Single.create((SingleOnSubscribe<Integer>) indexEmitter -> subscribeColorKey(colorKey, indexEmitter))
                                .flatMapCompletable(position -> updatePattern(colorKey, position)));
            }

            // The index is emitted only from changePaletteInternal's finish callback, after the
            // reloaded pattern adapter is bound, so indexOfGuid searches the new list.
            private void subscribeColorKey(String colorKey, SingleEmitter indexEmitter) throws Exception {
                ColorListAdapter.ColorItem colorItem = LipstickPanel.this.paletteAdapter.getSelectedItem();
                LipstickPanel.this.changePaletteInternal(colorItem.getPalette(), false, () -> emitPatternIndex(indexEmitter, colorKey));
            }

            private void emitPatternIndex(SingleEmitter indexEmitter, String colorKey) {
                indexEmitter.onSuccess(LipstickPanel.this.patternAdapter.indexOfGuid(colorKey));
            }

            // Makes the pattern at that position current in the SKU unit, the stylist and the
            // status manager.
            private CompletableSource updatePattern(String colorKey, Integer position) throws Exception {
                if (!LipstickPanel.this.patternAdapter.isValidPosition(position)) {
                    throw new IndexOutOfBoundsException("updatePattern to a wrong position");
                }
                SkuUnit2.Pattern2 pattern = LipstickPanel.this.patternAdapter.getItem(position)
                        .getPattern();
                LipstickPanel.this.skuUnit.setPattern(pattern);
                LipstickPanel.applyPatternToStylist(pattern);
                StatusManager.getInstance().setPatternGuid(colorKey);
                return io.reactivex.Completable.complete();
            }

            private PanelDataSource.PanelDataState.PaletteInfo toPaletteInfo(int shineIntensity, int normalIntensity,
                    int flatIntensity, int metallicIntensity, int specialIntensity, int glossPatternIndex, int paletteIndex) {
                return DataEditCenter.DataEditItem.createPaletteInfo(shineIntensity, normalIntensity, flatIntensity,
                        metallicIntensity, specialIntensity, glossPatternIndex, paletteIndex);
            }

            // Saves a snapshot only if none exists yet for the palette guid, so repeated opens
            // keep the first one. Each colour first takes the item's intensity, and the palette
            // info comes from setupQuickLaunch for the SKU unit's current pattern and palette.
            void storeOriginalColors() {
                DataEditCenter.LipstickItem item = LipstickPanel.this.getEditCenter().getLipstickItem();
                if (item == null) {
                    return;
                }
                if (CustomColorStore.getInstance().getEntry(item.getPaletteGuid()) == null) {
                    List<YMKPrimitiveData.Color> colors = item.getColors();
                    for (YMKPrimitiveData.Color colorSwatch : colors) {
                        colorSwatch.setIntensity(item.getIntensity());
                    }
                    CustomColorStore.Entry entry = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(LipstickPanel.this.getBeautyMode()).setPaletteGuid(item.getPaletteGuid())
                            .setPatternGuid(item.getPatternGuid()).setColors(colors)
                            .setPaletteInfo(LipstickPanel.this.setupQuickLaunch()).build();
                    // The snapshot is stored under the palette guid;
                    // createDefaultEditCenter reads it back by palette guid only.
                    CustomColorStore.getInstance().save(entry);
                }
            }
        });
        // The picker drives the panel seek bar as its only bar.
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{seekBarUnit});
        setupColorPickerButton();
    }

    /**
     * Loads the picker from the edit item: colours at the item's intensity, the type list, and the
     * palette info read on the database query scheduler and applied on the main thread. With no
     * item the picker is disabled.
     */
    private void setupColorPickerButton() {
        DataEditCenter.LipstickItem item = getEditCenter().getLipstickItem();
        if (item != null) {
            setColorPickerColors(item.getColors(), item.getIntensity());
            setLipstickTypes(item);
            Single.fromCallable((Callable<PanelDataSource.PanelDataState.PaletteInfo>) () -> queryPaletteInfo(item))
                    .subscribeOn(YmkDatabaseHelper.queryScheduler).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(RxObservers.from(paletteInfo -> applyPaletteInfo(paletteInfo)));
        } else {
            setColorPickerColors(Collections.emptyList(), -1);
        }
    }

    private static PanelDataSource.PanelDataState.PaletteInfo queryPaletteInfo(DataEditCenter.DataEditItem item)
            throws Exception {
        return PanelDataCenter.getPaletteInfo(item.getPatternGuid(), item.getPaletteGuid());
    }

    private void applyPaletteInfo(PanelDataSource.PanelDataState.PaletteInfo paletteInfo) throws Exception {
        colorPickerUnit.setPaletteInfo(paletteInfo);
    }

    /**
     * Lists every LipstickType except NONE in enum order and preselects the one whose name equals
     * the item's pattern guid. For example, if that guid names the third listed type, initialIndex
     * is 2. If no type matches, an undefined entry is appended and selected, so the index always
     * points at a real list element.
     */
    private void setLipstickTypes(DataEditCenter.DataEditItem item) {
        List<ColorPickerAdjuster.Pattern2> typeItems = new LinkedList<>();
        YMKPrimitiveData.LipstickType[] lipstickTypes = YMKPrimitiveData.LipstickType.values();
        int initialIndex = -1;
        for (YMKPrimitiveData.LipstickType type : lipstickTypes) {
            if (YMKPrimitiveData.LipstickType.NONE != type) {
                if (type.getName().equals(item.getPatternGuid())) {
                    initialIndex = typeItems.size();
                }
                typeItems.add(new ColorPickerAdjuster.Pattern2(type.getName(), type.getTypeName(), type.hasShimmer(),
                        type.hasGloss(), type.hasTransparency()));
            }
        }
        if (initialIndex == -1) {
            initialIndex = typeItems.size();
            typeItems.add(new ColorPickerAdjuster.Pattern2("undefined", "undefined", false, false, false));
        }
        colorPickerUnit.setPatterns(typeItems, initialIndex);
    }

    /**
     * Reads the stored palette info for the SKU unit's current pattern and palette.
     */
    private PanelDataSource.PanelDataState.PaletteInfo setupQuickLaunch() {
        return PanelDataCenter.getPaletteInfo(skuUnit.getPattern().getGuid(), skuUnit.getPalette().getGuid());
    }

    /**
     * Stamps the given intensity onto every colour before handing them to the picker; an empty
     * list disables the picker instead.
     */
    private void setColorPickerColors(List<YMKPrimitiveData.Color> colors, int defaultIntensity) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.Color colorSwatch : colors) {
                colorSwatch.setIntensity(defaultIntensity);
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    @Override
    public void updateStylist(ImageStateChangedEvent event) {
        super.updateStylist(event);
        SessionState state = event.getSessionState();
        if (!event.isUndoRedo()) {
            return;
        }
        String skuGuid = skuUnit.getSku().getGuid();
        addDisposable(skuUnit.restoreState(state).subscribe(() -> onSessionStateChanged(skuGuid, state),
                MainScheduler.ERROR_CONSUMER));
    }

    /**
     * Chooses how to reselect after a restore. With no lipstick item in the state the panel falls
     * back to the none entry, reloading the list only if the SKU changed. Otherwise the seek bar
     * takes the restored intensity, and then: the same built-in SKU with a listed palette selects
     * it directly; the same built-in SKU with an unlisted palette recomputes the category and
     * reloads palettes; the same non-built-in SKU selects directly; a different SKU reloads
     * palettes, and for a built-in one also patterns.
     */
    private void onSessionStateChanged(String skuGuid, SessionState state) throws Exception {
        boolean sameSkuAsPanel = skuUnit.getSku().getGuid().equals(skuGuid);
        // Sets tab and category visibility from the restored SKU and returns to the colour tab.
        onPaletteGuidChanged(skuGuid);
        if (!hasStyleState(state)) {
            loadPalettesAndSelect(!sameSkuAsPanel);
            return;
        }
        int intensity = initEditCenter(state);
        seekBarUnit.setProgressValue(intensity);
        SkuUnit2.Palette palette = skuUnit.getPalette();
        SkuUnit2.Pattern2 pattern = skuUnit.getPattern();
        YMKPrimitiveData.ColorSample colorSample = palette.getData();
        YMKPrimitiveData.Pattern patternData = pattern.getData();
        boolean unknownPalette = isUnknownPalette(colorSample);
        if (sameSkuAsPanel) {
            if (skuUnit.isBuiltin()) {
                // Built-in SKUs first select their restored pattern in the grid so palette
                // thumbnails follow it.
                updatePatternFromPalette(patternData);
                if (unknownPalette) {
                    Log.d("LipstickPanel", "changed palette to one or two color");
                    refreshCategory();
                    loadPalettes(false, false, false, new FinishListener() {
                        @Override
                        public void onFinished() {
                            LipstickPanel.this.showFromTaskResult(LipstickPanel.this.skuUnit);
                        }
                    });
                } else {
                    Log.d("LipstickPanel", "go directly to palette");
                    selectPalette(palette, false);
                    showFromTaskResult(skuUnit);
                }
            } else {
                Log.d("LipstickPanel", "not a built-in sku, directly go to palette");
                selectPalette(palette, false);
                showFromTaskResult(skuUnit);
            }
        } else {
            Log.d("LipstickPanel", "different sku unit");
            refreshCategory();
            loadPalettes(false, false, false, new FinishListener() {
                @Override
                public void onFinished() {
                    if (LipstickPanel.this.skuUnit.isBuiltin()) {
                        Log.d("LipstickPanel", "different sku unit with built-in sku");
                        LipstickPanel.this.loadSkusThen(new DoneListener() {
                            @Override
                            public void onFinished() {
                                LipstickPanel.this.showFromTaskResult(LipstickPanel.this.skuUnit);
                            }
                        });
                    } else {
                        LipstickPanel.this.showFromTaskResult(LipstickPanel.this.skuUnit);
                    }
                }
            });
        }
    }

    @Override
    public void onItemIndexChanged(SkuUnit2 unit, int index) {
        super.onItemIndexChanged(unit, index);
        // The manual editing button is hidden for the first SKU and keeps its layout space.
        int visibility = index == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewGroupUtils.findViews(getView(), R.id.editingManualButton).setVisibility(visibility);
    }

    /**
     * Returns the restored lipstick intensity; callers must check hasStyleState first, as both
     * getters are dereferenced.
     */
    private static int initEditCenter(SessionState state) {
        return state.getDataEditCenter().getLipstickItem().getIntensity();
    }

    private static boolean hasStyleState(SessionState state) {
        return state.getDataEditCenter() != null && state.getDataEditCenter().getLipstickItem() != null;
    }

    /**
     * True when the palette guid is absent from the palette list currently in the adapter.
     */
    private boolean isUnknownPalette(YMKPrimitiveData.ColorSample colorSample) {
        String colorItemGuid = colorSample.getGuid();
        int index = paletteAdapter.indexOfGuid(colorItemGuid);
        Log.d("LipstickPanel", "paletteIndex: " + index);
        return index == -1;
    }

    /**
     * Copies the edit item's intensity, or 50 when there is no item, to the seek bar and back into
     * the edit item if one exists.
     */
    private void syncIntensity() {
        DataEditCenter.LipstickItem item = getEditCenter().getLipstickItem();
        int intensity;
        if (item != null) {
            intensity = item.getIntensity();
        } else {
            intensity = 50;
        }
        seekBarUnit.setProgressValue(intensity);
        setIntensity(intensity);
    }

    /**
     * saveLookState creates the seek bar that resetToolbarState passes to the SKU unit builder, so
     * they run in this order.
     */
    private void shouldShowToolbar() {
        saveLookState();
        resetToolbarState();
    }

    private void saveLookState() {
        // Only user moves act: each marks an apply, stores the intensity in the edit item and
        // previews. While the thumb is being tracked the preview skips history; the final change
        // outside tracking records it with a full update.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromTracking) {
                if (!fromUser) {
                    return;
                }
                LipstickPanel.trackApply();
                LipstickPanel.this.onIntensityChanged(progress);
                LipstickPanel.this.updatePreview(false, !fromTracking);
            }
        };
        seekBarUnit.setStopListener(UnitFactory.forEditView(this).setBusyType(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // Bar and stylist both start at 50 until a restore or palette choice changes them.
        seekBarUnit.setProgressValue(50);
        setStylistIntensity(50);
    }

    /**
     * Sets stylist intensity from the seek bar, then, if the picker is enabled, overrides colours
     * and intensity with the picker's, where the first colour decides intensity. A disabled picker
     * is reloaded from the edit item instead. The style request works on a copy of the edit
     * center; useSavedState adds history and a full update, otherwise only a preview runs.
     */
    private void updatePreview(boolean force, boolean useSavedState) {
        setStylistIntensity(seekBarUnit.getProgress());
        if (colorPickerUnit.isEnabled()) {
            Stylist.getInstance().setColors(colorPickerUnit.getColors());
            setStylistIntensity(colorPickerUnit.getColors().get(0).getIntensity());
        } else {
            setupColorPickerButton();
        }
        // Any failure while building or applying the request is logged at wtf level and not
        // rethrown.
        try {
            // The picker's colours go into the panel's own lipstick edit, which the request copies.
            Stylist.getInstance().updateParams(colorPickerUnit.isEnabled() ? getEditCenter().getLipstickItem() : null);
            BeautifierTaskInfo info = useSavedState
                    ? BeautifierTaskInfo.builder().withHistory().withPreview().withFullUpdate().build()
                    : BeautifierTaskInfo.builder().withPreview().build();
            applyStyle(new Stylist.StyleRequest.Builder(new DataEditCenter(getEditCenter()), info)
                    .setCallback(Stylist.getInstance().defaultCallback).setForceApply(force).build());
        } catch (Throwable e) {
            Log.wtf("LipstickPanel", "updatePreview", e);
        }
    }

    /**
     * Both tabs flip the category flipper to the tab's position, so the flipper's children must
     * follow the colour-then-texture tab order; the colour tab is selected first.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        tabUnit = new TabUnit(getView()) {
            @Override
            void onColorTabSelected(View view, int position, boolean reselected) {
                LipstickPanel.this.categoryFlipper.setDisplayedChild(position);
            }

            @Override
            void onTextureTabSelected(View view, int position, boolean reselected) {
                LipstickPanel.this.categoryFlipper.setDisplayedChild(position);
            }
        };
        tabUnit.bindTabClicks();
        tabUnit.selectTab(tabUnit.colorTab);
    }

    private void resetToolbarState() {
        // On a series change the panel redraws task results, reloads category and palettes for the
        // new SKU, and points the picker at the new SKU guid. The seek bar is registered at index
        // 0.
        skuUnit = new SkuUnit2.SkuUnitBuilder(this).setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 unit, SkuMetadata sku, boolean changed) {
                LipstickPanel.this.showFromTaskResult(unit);
                LipstickPanel.this.resetEngineState();
                LipstickPanel.this.colorPickerUnit.setSkuGuid(sku.getGuid());
            }
        }).setSeekBar(0, seekBarUnit).enableSeriesMenu().build();
    }

    /**
     * Tabs and category show only for built-in SKUs; the category follows the current palette, and
     * loadPalettes applies the selected palette with jumpToSeekBar set, which gives a built-in SKU
     * the intensity 50 once changePaletteInternal runs. Ends on the colour tab.
     */
    private void resetEngineState() {
        loadSkuData(skuUnit.isBuiltin());
        YMKPrimitiveData.ColorSample sample = skuUnit.getPalette().getData();
        refreshCategory();
        loadPalettes(true, true, false, new FinishListener() {
            @Override
            public void onFinished() {
                LipstickPanel.this.tabUnit.selectTab(LipstickPanel.this.tabUnit.colorTab);
            }
        });
    }

    /**
     * Non-built-in SKUs hide the tabs and category selector; built-in SKUs always show them,
     * whatever guid is passed.
     */
    private void onPaletteGuidChanged(String skuGuid) {
        DebugChecks.check(skuGuid);
        if (!skuUnit.isBuiltin()) {
            loadSkuData(false);
        } else if (!skuGuid.equalsIgnoreCase(skuUnit.getSku().getGuid()) || skuUnit.isBuiltin()) {
            loadSkuData(true);
        }
        tabUnit.selectTab(tabUnit.colorTab);
    }

    private void loadSkuData(boolean visible) {
        // The tabs and category selector only take up space for built-in SKUs.
        tabUnit.setContainerVisibility(visible ? View.VISIBLE : View.GONE);
        setCategoryVisible(visible);
    }

    /**
     * With no item animator, notifyItemChanged calls from picker edits and refreshEntry redraw
     * cells without animation.
     */
    private void initColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
    }

    /**
     * Tap listeners go onto the raw adapter before SkuUnit.attachActions returns the adapter kept
     * in the field and set on the grid. refreshColorType then reads patternAdapter, so a pattern
     * load must already have finished.
     */
    private void setPalettes(List<SkuUnit2.Palette> paletteList) {
        paletteAdapter = new LipstickPaletteAdapter(getActivity(), paletteList);
        initPaletteTriggers();
        paletteAdapter = new SkuUnit(skuUnit.getPanel()).attachActions(paletteAdapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorGridView.setLayoutManager(layoutManager);
        colorGridView.setAdapter(paletteAdapter);
        refreshColorType();
    }

    /**
     * Tapping the none cell clears the palette through selectPaletteAt with a preview; tapping a
     * colour cell selects it and runs the full colour change without the 50 default. Tapping the
     * already selected cell does nothing, though both listeners still return true.
     */
    private void initPaletteTriggers() {
        paletteAdapter.setOnTriggerListener(LipstickPaletteAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
                if (LipstickPanel.this.paletteAdapter.getSelectedPosition() != viewHolder.getAdapterPosition()) {
                    LipstickPanel.trackApply();
                    LipstickPanel.this.selectPaletteAt(viewHolder.getAdapterPosition(), true);
                }
                return true;
            }
        });
        paletteAdapter.setOnTriggerListener(LipstickPaletteAdapter.ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
                if (LipstickPanel.this.paletteAdapter.getSelectedPosition() != viewHolder.getAdapterPosition()) {
                    LipstickPanel.trackApply();
                    LipstickPanel.this.paletteAdapter.setSelectedPosition(viewHolder.getAdapterPosition());
                    ColorListAdapter.ColorItem colorItem = LipstickPanel.this.paletteAdapter.getSelectedItem();
                    LipstickPanel.this.selectColorItem(colorItem, false, FinishListener.EMPTY);
                }
                return true;
            }
        });
    }

    /**
     * Reuses the current list when reload is false and a list exists, else loads palettes for the
     * current category first; either way the none entry at position 0 is selected.
     */
    private void loadPalettesAndSelect(boolean reload) {
        syncIntensity();
        if (!reload && paletteAdapter != null) {
            selectPaletteAt(0, false);
        } else {
            AsyncHelper.addCallback(loadPaletteList(), new CloseOnCancelCallback(getBusySession()) {
                @Override
                public void onSuccess(Object result) {
                    handleLoaded((List) result);
                }

                public void handleLoaded(List<SkuUnit2.Palette> paletteList) {
                    LipstickPanel.this.setPalettes(paletteList);
                    LipstickPanel.this.selectPaletteAt(0, false);
                }
            });
        }
    }

    /**
     * Sets the SKU unit's palette to NONE before selecting the cell, then reloads patterns,
     * rebinds the grid and clears the pattern selection before applying. With firstPaletteSelected
     * the result is also previewed.
     */
    private void selectPaletteAt(int position, boolean firstPaletteSelected) {
        skuUnit.setPalette(SkuUnit2.Palette.NONE);
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, position);
        AsyncHelper.addCallback(loadPatterns(), new CloseOnCancelCallback(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                handleLoaded((List) result);
            }

            public void handleLoaded(List<SkuUnit2.Pattern2> patternList) {
                LipstickPanel.this.bindPatternAdapter();
                LipstickPanel.this.patternAdapter.clearSelection();
                LipstickPanel.this.applyPalette(firstPaletteSelected);
            }
        });
    }

    /**
     * Applies the SKU unit's palette colours, then its pattern to the stylist, saves the edit
     * item, optionally previews, and hides the seek bar.
     */
    private void applyPalette(boolean firstPaletteSelected) {
        applyPaletteColors(skuUnit.getPalette(), new FinishCallback() {
            @Override
            public void onFinished() {
                LipstickPanel.applyPatternToStylist(LipstickPanel.this.skuUnit.getPattern());
                LipstickPanel.this.savePanelState();
                if (firstPaletteSelected) {
                    LipstickPanel.this.updatePreview(true, true);
                }
                LipstickPanel.this.hideSeekBar();
            }
        });
    }

    private void hideSeekBar() {
        getEditViewActivity().refreshEditingButtons();
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    private void showSeekBar() {
        seekBarUnit.setVisibility(View.VISIBLE);
    }

    private void initPaletteCategory() {
        paletteCategoryView = findView(R.id.paletteCategory);
        paletteCategoryText = (TextView) findView(R.id.paletteCategoryText);
        // The click handler is wrapped by the panel's click handler and guarded by the activity
        // permission checker.
        paletteCategoryView.setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(getActivity()),
                getClickHandler().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap selects PERFECT_SKU_METADATA and moves to the next category in the
                // cycle, ONE_COLOR to OMBRE to TWO_COLORS and back to ONE_COLOR.
                LipstickPanel.this.skuUnit.selectSku(SkuManager2.PERFECT_SKU_METADATA);
                LipstickPanel.this.setCurrentCategory(LipstickPanel.this.categoryIterator.next());
                LipstickPanel.this.setCategoryVisibleRes(LipstickPanel.this.currentCategory.stringId);
                // Loads the new category's palettes with a palette picked and
                // retainPatternIntensity set, so for a built-in SKU selectPalette lands on
                // position 1, the first real palette, and changePalette reapplies it. The seek bar
                // shows afterwards unless the palette is NONE.
                LipstickPanel.this.loadPalettes(true, false, true, new FinishListener() {
                    @Override
                    public void onFinished() {
                        if (LipstickPanel.this.isPaletteNone()) {
                            LipstickPanel.this.hideSeekBar();
                        } else {
                            LipstickPanel.this.showFromTaskResult(LipstickPanel.this.skuUnit);
                            LipstickPanel.this.showSeekBar();
                        }
                    }
                });
            }
        })));
    }

    private boolean isPaletteNone() {
        return skuUnit.getPalette() == SkuUnit2.Palette.NONE;
    }

    /**
     * Derives the category from the palette, realigns the cycle and shows its label. Example: a
     * two-colour palette with an upper/lower style gives TWO_COLORS, after which the next tap
     * yields ONE_COLOR.
     */
    private void refreshCategory() {
        setCurrentCategory(categoryOf(skuUnit.getPalette()));
        syncCategoryIterator();
        setCategoryVisibleRes(currentCategory.stringId);
    }

    // Advances the cycling iterator until it points past the current category.
    private void syncCategoryIterator() {
        // Ends within three steps, since the cycle passes each of the three categories in turn.
        while (currentCategory != categoryIterator.next()) {}
    }

    private void setCategoryVisible(boolean visible) {
        paletteCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCurrentCategory(PaletteCategory category) {
        this.currentCategory = category;
    }

    private void setCategoryVisibleRes(int stringRes) {
        paletteCategoryText.setText(stringRes);
    }

    /**
     * Zero or one colour means ONE_COLOR; two or more colours give TWO_COLORS when the palette's
     * lipstick style is upper/lower, and OMBRE otherwise, including when no style is stored.
     */
    private static PaletteCategory categoryOf(SkuUnit2.Palette palette) {
        if (palette.getData().getColorCount() <= 1) {
            return PaletteCategory.ONE_COLOR;
        }
        YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getGuid());
        return style != null && style.getStyle().isUpperLower() ? PaletteCategory.TWO_COLORS : PaletteCategory.OMBRE;
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    /**
     * The listener must be set on each new adapter loadPatterns creates. A tap on an unselected
     * pattern marks an apply, stores the pattern in the SKU unit, applies it and refreshes the
     * palette thumbnails for the new type.
     */
    private void bindPatternAdapter() {
        patternAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
                if (LipstickPanel.this.patternAdapter.getSelectedPosition() != viewHolder.getAdapterPosition()) {
                    LipstickPanel.trackApply();
                    LipstickPanel.this.patternAdapter.setSelectedPosition(viewHolder.getAdapterPosition());
                    PatternItemSource.PatternItem patternItem = (PatternItemSource.PatternItem) LipstickPanel.this.patternAdapter.getSelectedItem();
                    LipstickPanel.this.skuUnit.setPattern(patternItem.getPattern());
                    LipstickPanel.this.onPatternSelected(patternItem);
                    LipstickPanel.this.refreshColorType();
                }
                return true;
            }
        });
        patternGridView.setAdapter(patternAdapter);
    }

    /**
     * Skips work when the guid matches the saved pattern. If the none palette is selected, the
     * cell at position 1 is chosen and its colours applied before the pattern goes through
     * applyPattern.
     */
    private void onPatternSelected(PatternItemSource.PatternItem patternItem) {
        SkuUnit2.Pattern2 pattern = patternItem.getPattern();
        String guid = pattern.getData().getGuid();
        if (guid.equals(getSavedPatternGuid())) {
            return;
        }
        StatusManager.getInstance().setPatternGuid(guid);
        skuUnit.setPattern(pattern);
        applyPatternToStylist(pattern);
        if (isNoneSelected()) {
            paletteAdapter.setSelectedPosition(1);
            skuUnit.setPalette(paletteAdapter.getSelectedItem().getPalette());
            applyPaletteColors(skuUnit.getPalette(), new FinishCallback() {
                @Override
                public void onFinished() {
                    LipstickPanel.this.applyPattern(guid);
                }
            });
        } else {
            applyPattern(guid);
        }
    }

    /**
     * Picks the seek bar value: palettes with alpha data use the first intensity stored for this
     * pattern/palette pair, if any; others take the stylist's intensity as adjusted by the SKU
     * unit. It then reselects the palette, saves and previews.
     */
    private void applyPattern(String guid) {
        SkuUnit2.Palette palette = skuUnit.getPalette();
        YMKPrimitiveData.ColorSample colorSample = palette.getData();
        String paletteGuid = colorSample.getGuid();
        if (colorSample.getAlphas() != null) {
            List intensities = PanelDataCenter.getIntensities(guid, paletteGuid);
            if (intensities != null && !intensities.isEmpty()) {
                Log.d("LipstickPanel", "pattern seek bar progress: " + intensities.get(0));
                seekBarUnit.setProgressValue((Integer) intensities.get(0));
            }
        } else {
            seekBarUnit.setProgressValue(getIntensityFor(false, Stylist.getInstance()));
        }
        selectPalette(palette, false);
        savePanelState();
        updatePreview(true, true);
    }

    /**
     * Writes the intensity only when the SKU unit has both a pattern and a palette.
     */
    private void onIntensityChanged(int progress) {
        SkuUnit2 unit = this.skuUnit;
        if (unit == null) {
            return;
        }
        SkuUnit2.Pattern2 pattern = unit.getPattern();
        SkuUnit2.Palette palette = this.skuUnit.getPalette();
        if (pattern != null && palette != null) {
            setIntensity(progress);
        }
    }

    /**
     * Does nothing without a lipstick item; the item is set back so the edit center holds the
     * change.
     */
    private void setIntensity(int progress) {
        Log.d("LipstickPanel", "setMakeupStateIntensity: " + progress);
        DataEditCenter.LipstickItem item = getEditCenter().getLipstickItem();
        if (item != null) {
            item.setIntensity(progress);
            getEditCenter().setLipstickItem(item);
        }
    }

    /**
     * Rebuilds the lipstick item from the SKU unit's pattern and palette, their stored palette
     * info and the seek bar. The none entry stores NO_SKU_METADATA instead of the SKU. The
     * lipstick style is looked up only when the palette differs from the saved one. Returns true
     * only when both guids are non-empty.
     */
    private boolean savePanelState() {
        String patternGuid = skuUnit.getPattern().getGuid();
        String paletteGuid = skuUnit.getPalette().getGuid();
        PanelDataSource.PanelDataState.PaletteInfo paletteInfo = PanelDataCenter.getPaletteInfo(patternGuid, paletteGuid);
        DataEditCenter editCenter = getEditCenter();
        DataEditCenter.LipstickItem newDataItem = new DataEditCenter.LipstickItem(!isNoneSelected()
                ? skuUnit.getSku() : SkuManager2.NO_SKU_METADATA, patternGuid, paletteGuid, null,
                PanelDataCenter.getColors(skuUnit.getPalette().getData()),
                0, YMKPrimitiveData.LipstickType.fromIndex(paletteInfo.getLipstickType()).getTypeName(), null);
        newDataItem.setIntensity(seekBarUnit.getProgress());
        newDataItem.setGlossLevel(paletteInfo.getGloss());
        newDataItem.setShineSettings(new DataEditCenter.ShineSettings(paletteInfo.getShimmerIntensity(),
                paletteInfo.getShimmerGranularity(), paletteInfo.getShimmerDensity(), paletteInfo.getShimmerColor()));
        if (!getSavedPaletteGuid().equals(paletteGuid)) {
            YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(paletteGuid);
            newDataItem.setLipstickStyle(style != null ? style.getGuid() : null);
        }
        editCenter.setLipstickItem(newDataItem);
        return !TextUtils.isEmpty(patternGuid) && !TextUtils.isEmpty(paletteGuid);
    }

    /**
     * Reloads patterns, then makes the SKU unit's pattern current in the stylist and the grid
     * before calling the listener.
     */
    private void loadSkusThen(DoneListener doneListener) {
        AsyncHelper.addCallback(loadPatterns(), new CloseOnCancelCallback(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                handleLoaded((List) result);
            }

            public void handleLoaded(List<SkuUnit2.Pattern2> patterns) {
                LipstickPanel.this.bindPatternAdapter();
                YMKPrimitiveData.Pattern patternData = LipstickPanel.this.skuUnit.getPattern().getData();
                LipstickPanel.applyPatternToStylist(LipstickPanel.this.skuUnit.getPattern());
                LipstickPanel.this.updatePatternFromPalette(patternData);
                doneListener.onFinished();
            }
        });
    }

    /**
     * The adapter and none flag are captured on the calling thread before the background task
     * starts. Quick launch always uses the SKU unit's patterns; otherwise a none selection uses
     * the palette adapter's texture list. Success builds a new Generic pattern adapter before
     * completing the future; failure logs and fails it.
     */
    private ListenableFuture<List<SkuUnit2.Pattern2>> loadPatterns() {
        SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        LipstickPaletteAdapter palettes = paletteAdapter;
        boolean noneSelected = palettes != null && isNoneSelected();
        new AsyncTaskBase<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackground(Void... params) throws Throwable {
                List<SkuUnit2.Pattern2> patterns;
                if (QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
                    patterns = LipstickPanel.this.skuUnit.getPatterns();
                } else if (noneSelected) {
                    patterns = palettes.getTextureList(LipstickPanel.this.skuUnit);
                } else {
                    patterns = LipstickPanel.this.skuUnit.getPatterns();
                }
                return patterns;
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> patterns) {
                LipstickPanel.this.patternAdapter = new LipstickPatternAdapter.Generic(LipstickPanel.this,
                        LipstickPanel.this.patternGridView, patterns);
                future.set(patterns);
            }

            @Override
            public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Pattern2>> task, Throwable exception) throws Throwable {
                Log.e("LipstickPanel", "getPatterns", exception);
                future.setException(exception);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Fetches palettes for the current category, rebuilds the adapter, applies the SKU unit's
     * current palette colours and selects that palette, then either runs the colour change on the
     * selected cell when palettePicked is set or finishes directly. jumpToSeekBar and
     * retainPatternIntensity pass through to that change and to selectPalette.
     */
    private void loadPalettes(boolean palettePicked, boolean jumpToSeekBar, boolean retainPatternIntensity,
            FinishListener listener) {
        AsyncHelper.addCallback(loadPaletteList(), new CloseOnCancelCallback(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                handleLoaded((List) result);
            }

            public void handleLoaded(List<SkuUnit2.Palette> paletteList) {
                LipstickPanel.this.setPalettes(paletteList);
                SkuUnit2.Palette palette = LipstickPanel.this.skuUnit.getPalette();
                LipstickPanel.this.applyPaletteColors(palette, new FinishCallback() {
                    @Override
                    public void onFinished() {
                        LipstickPanel.this.selectPalette(palette, retainPatternIntensity);
                        if (palettePicked && LipstickPanel.this.paletteAdapter.hasSelection()) {
                            LipstickPanel.this.changeColorItem(LipstickPanel.this.paletteAdapter.getSelectedItem(),
                                    jumpToSeekBar, listener, true);
                        } else {
                            listener.onFinished();
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries palettes matching the current category's colour count and lipstick style; errors are
     * logged and set on the future.
     */
    private ListenableFuture<List<SkuUnit2.Palette>> loadPaletteList() {
        SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();
        new AsyncTaskBase<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackground(Void... params) throws Throwable {
                return LipstickPanel.this.skuUnit.getPalettes(LipstickPanel.this.currentCategory.colorCount,
                        LipstickPanel.this.currentCategory.style);
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> palettes) {
                future.set(palettes);
            }

            @Override
            public void onError(AsyncTaskBase<?, ?, List<SkuUnit2.Palette>> task, Throwable exception) throws Throwable {
                Log.e("LipstickPanel", "getPalettes", exception);
                future.setException(exception);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * The SKU unit takes the palette first; changePalette runs only once the palette's colours are
     * loaded into the stylist.
     */
    private void changeColorItem(ColorListAdapter.ColorItem colorItem, boolean jumpToSeekBar, FinishListener listener,
            boolean retainPatternIntensity) {
        skuUnit.setPalette(colorItem.getPalette());
        applyPaletteColors(colorItem.getPalette(),
                () -> onColorItemApplied(colorItem, jumpToSeekBar, listener, retainPatternIntensity));
    }

    private void onColorItemApplied(ColorListAdapter.ColorItem colorItem, boolean jumpToSeekBar,
            FinishListener listener, boolean retainPatternIntensity) {
        changePalette(colorItem.getPalette(), jumpToSeekBar, listener, retainPatternIntensity);
    }

    private void selectColorItem(ColorListAdapter.ColorItem colorItem, boolean jumpToSeekBar, FinishListener listener) {
        changeColorItem(colorItem, jumpToSeekBar, listener, false);
    }

    /**
     * Start index is 1 with retainPatternIntensity and 0 otherwise. For a built-in SKU the
     * palette's own index is dropped when retaining, or when the palette belongs to another
     * category. Example: built-in, not retaining, palette found at 4 in the same category selects
     * 4; the same palette under another category selects 0. An empty list leaves the selection
     * untouched. Ending on 0 also clears the pattern and hides the seek bar.
     */
    private void selectPalette(SkuUnit2.Palette palette, boolean retainPatternIntensity) {
        int position = retainPatternIntensity ? 1 : 0;
        int paletteIndex = paletteAdapter.indexOfPalette(palette);
        if (skuUnit.isBuiltin() && (position != 0 || paletteIndex != -1 && currentCategory != categoryOf(palette))) {
            paletteIndex = -1;
        }
        if (paletteIndex == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
        } else {
            position = paletteIndex;
        }
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, position);
        if (isNoneSelected()) {
            patternAdapter.clearSelection();
            hideSeekBar();
        }
    }

    /**
     * Selects the grid pattern matching the guid and refreshes the palette thumbnails for it.
     */
    private void updatePatternFromPalette(YMKPrimitiveData.Pattern patternData) {
        selectPatternByName(patternData.getGuid());
        refreshColorType();
    }

    /**
     * An unknown guid sets position -1 and skips scrolling.
     */
    private void selectPatternByName(String selectedPatternName) {
        if (patternGridView != null && patternAdapter != null) {
            int selectedPatternIndex = patternAdapter.indexOfGuid(selectedPatternName);
            patternAdapter.setSelectedPosition(selectedPatternIndex);
            if (selectedPatternIndex != -1) {
                RecyclerViewScrollUtils.scrollToPosition(patternGridView, selectedPatternIndex);
            }
        }
    }

    /**
     * A palette without colours ends without applying; for a built-in SKU with none selected it
     * first reloads and rebinds patterns so the grid shows the palette adapter's texture list.
     * Reselecting the saved palette also ends early unless retainPatternIntensity forces a
     * reapply.
     */
    private void changePalette(SkuUnit2.Palette palette, boolean useSavedState, FinishListener listener,
            boolean retainPatternIntensity) {
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors(palette.getData()))) {
            if (skuUnit.isBuiltin() && isNoneSelected()) {
                AsyncHelper.addCallback(loadPatterns(), new CloseOnCancelCallback(getBusySession()) {
                    @Override
                    public void onSuccess(Object result) {
                        handleLoaded((List) result);
                    }

                    public void handleLoaded(List<SkuUnit2.Pattern2> patterns) {
                        LipstickPanel.this.bindPatternAdapter();
                        listener.onFinished();
                    }
                });
            } else {
                listener.onFinished();
            }
            return;
        }
        String savedPaletteGuid = getSavedPaletteGuid();
        if (palette.getData().getGuid().equals(savedPaletteGuid) && !retainPatternIntensity) {
            listener.onFinished();
            return;
        }
        BeautyMode beautyMode = getBeautyMode();
        com.pf.common.utility.Log.debug("LipstickPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = "
                + (beautyMode == null ? "null" : beautyMode) + " , palette = "
                + (palette.getGuid() != null ? palette.getGuid() : "null"));
        changePaletteInternal(palette, useSavedState, listener);
    }

    /**
     * After patterns reload, picks the pattern to keep: the SKU unit's pattern for built-in SKUs,
     * its base pattern otherwise, with NONE mapped to the GLOSS name and an unlisted guid to index
     * 0. Example: a non-built-in SKU whose base pattern is NONE selects the GLOSS entry if listed,
     * else entry 0. An empty pattern list finishes without applying anything.
     */
    private void changePaletteInternal(SkuUnit2.Palette palette, boolean jumpToSeekBar, FinishListener listener) {
        showFromTaskResult(skuUnit);
        YMKPrimitiveData.ColorSample colorSample = palette.getData();
        Stylist stylist = Stylist.getInstance();
        String paletteGuid = colorSample.getGuid();
        StatusManager.getInstance().setPaletteGuid(paletteGuid);
        AsyncHelper.addCallback(loadPatterns(), new CloseOnCancelCallback(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                handleLoaded((List) result);
            }

            public void handleLoaded(List<SkuUnit2.Pattern2> patterns) {
                LipstickPanel.this.bindPatternAdapter();
                if (LipstickPanel.this.patternAdapter.getItemCount() <= 0) {
                    listener.onFinished();
                    return;
                }
                String patternGuid = (LipstickPanel.this.skuUnit.isBuiltin() ? LipstickPanel.this.skuUnit.getPattern()
                        : LipstickPanel.this.skuUnit.getBasePattern()).getGuid();
                int index = LipstickPanel.this.patternAdapter.indexOfGuid(SkuUnit2.Pattern2.NONE.getGuid().equals(patternGuid)
                        ? LipstickPanel.DEFAULT_LIPSTICK_TYPE.getName() : patternGuid);
                if (index == -1) {
                    index = 0;
                }
                LipstickPanel.this.skuUnit.setPattern(LipstickPanel.this.patternAdapter.getItemCount() > 0
                        ? LipstickPanel.this.patternAdapter.getItem(index).getPattern()
                        : SkuUnit2.Pattern2.NONE);
                // jumpToSeekBar set on a built-in SKU gives 50; otherwise the stylist's current
                // intensity is kept. The value is set before the colours load and reapplied to the
                // stylist after them.
                int progressValue = LipstickPanel.this.getIntensityFor(jumpToSeekBar, stylist);
                LipstickPanel.this.seekBarUnit.setProgressValue(progressValue);
                LipstickPanel.this.patternAdapter.setSelectedPosition(index);
                SkuUnit2.Pattern2 pattern = LipstickPanel.this.patternAdapter.getSelectedItem()
                        .getPattern();
                YMKPrimitiveData.Pattern patternData = pattern.getData();
                LipstickPanel.this.updatePatternFromPalette(patternData);
                LipstickPanel.applyPatternToStylist(pattern);
                LipstickPanel.this.applyPaletteColors(palette, new FinishCallback() {
                    @Override
                    public void onFinished() {
                        LipstickPanel.this.setStylistIntensity(progressValue);
                        LipstickPanel.this.savePanelState();
                        LipstickPanel.this.updatePreview(true, true);
                        // The picked colour's intensity slider (set to progressValue above) shows.
                        LipstickPanel.this.showSeekBar();
                        listener.onFinished();
                    }
                });
            }
        });
    }

    /**
     * Wraps the chosen intensity in PatternIndices and returns the colour intensity the SKU unit's
     * adjustIndices gives back.
     */
    private int getIntensityFor(boolean useIntensity, Stylist stylist) {
        int intensity = skuUnit.isBuiltin() && useIntensity ? 50 : stylist.getIntensity();
        SkuUnit2.PatternIndices indices = new SkuUnit2.PatternIndices.Builder().setColorIntensity(intensity).build();
        return skuUnit.adjustIndices(indices).getColorIntensity();
    }

    /**
     * Resolves the lipstick type for the palette thumbnails: a selected pattern's guid wins;
     * otherwise the SKU unit's pattern type, with a NONE pattern or NONE type replaced by GLOSS.
     * The thumbnail path and selected guid go to the palette adapter.
     */
    private void refreshColorType() {
        YMKPrimitiveData.LipstickType patternType;
        if (skuUnit.getPattern() != SkuUnit2.Pattern2.NONE) {
            patternType = YMKPrimitiveData.LipstickType.fromName(skuUnit.getPattern().getGuid());
        } else {
            patternType = DEFAULT_LIPSTICK_TYPE;
        }
        YMKPrimitiveData.LipstickType knownType = patternType == YMKPrimitiveData.LipstickType.NONE
                ? DEFAULT_LIPSTICK_TYPE : patternType;
        YMKPrimitiveData.LipstickType colorType = patternAdapter.hasSelection()
                ? YMKPrimitiveData.LipstickType.fromName(patternAdapter.getSelectedItem().getGuid())
                : knownType;
        paletteAdapter.setSelection(colorType.getThumbnailPath(), patternAdapter.hasSelection()
                ? patternAdapter.getSelectedItem().getGuid() : "");
    }

    private String getSavedPaletteGuid() {
        DataEditCenter.LipstickItem item = getEditCenter().getLipstickItem();
        return item != null ? item.getPaletteGuid() : "";
    }

    private String getSavedPatternGuid() {
        DataEditCenter.LipstickItem item = getEditCenter().getLipstickItem();
        return item != null ? item.getPatternGuid() : "";
    }

    /**
     * The stylist gets the palette at once and the colours after a background load; intensity is
     * then read from the seek bar before the callback, so callers that change the bar must do it
     * first.
     */
    private void applyPaletteColors(SkuUnit2.Palette palette, FinishCallback callback) {
        Stylist stylist = Stylist.getInstance();
        stylist.setPalette(palette);
        AsyncHelper.addCallback(loadMakeupColorsAsync(palette.getData()),
                new CloseOnCancelCallback(getBusySession()) {
            @Override
            public void onSuccess(Object result) {
                handleLoaded((List) result);
            }

            public void handleLoaded(List<YMKPrimitiveData.Color> colors) {
                stylist.setColors(colors);
                LipstickPanel.this.setStylistIntensity(LipstickPanel.this.seekBarUnit.getProgress());
                callback.onFinished();
            }
        });
    }

    private ListenableFuture<List<YMKPrimitiveData.Color>> loadMakeupColorsAsync(YMKPrimitiveData.ColorSample colorSample) {
        SettableFuture<List<YMKPrimitiveData.Color>> future = SettableFuture.create();
        new AsyncTaskBase<Void, Void, List<YMKPrimitiveData.Color>>() {
            @Override
            protected List<YMKPrimitiveData.Color> doInBackground(Void... params) throws Throwable {
                return PanelDataCenter.getColors(colorSample);
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<YMKPrimitiveData.Color>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<YMKPrimitiveData.Color>> task,
                    List<YMKPrimitiveData.Color> colors) {
                future.set(colors);
            }

            @Override
            public void onError(AsyncTaskBase<?, ?, List<YMKPrimitiveData.Color>> task, Throwable exception)
                    throws Throwable {
                Log.e("LipstickPanel", "getMakeupColors", exception);
                future.setException(exception);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Keeps the stylist's overall intensity and its one-element colour intensity list equal.
     */
    private void setStylistIntensity(int intensity) {
        Stylist stylist = Stylist.getInstance();
        Stylist.getInstance().setIntensity(intensity);
        List<Integer> intensities = new ArrayList<>();
        intensities.add(intensity);
        stylist.setColorIntensities(intensities);
    }

    private static void applyPatternToStylist(SkuUnit2.Pattern2 pattern) {
        Stylist.getInstance().setPattern(pattern);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuTaskListener;
    }

    private static void trackApply() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Holds the busy session handed in and closes it from onComplete; subclasses only handle the
     * result in onSuccess.
     */
    abstract static class CloseOnCancelCallback<Result> extends ResultCallback2<Result> {
        final BusySession busySession;

        CloseOnCancelCallback(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }

    /**
     * Colour and texture tabs over the shared tab container; tab selection is forwarded to the two
     * abstract hooks, and loadSkuData sets the container's visibility.
     */
    private abstract static class TabUnit extends FeatureTabUnit {
        private final View containerView;
        private final FeatureTabUnit.ColorTab colorTab;
        private final TabUnit.TextureTab textureTab;
        private final List<FeatureTabUnit.Tab> tabs;

        TabUnit(View hostView) {
            super(hostView);
            containerView = hostView.findViewById(R.id.tabContainerView);
            colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View view, int position, boolean reselected) {
                    TabUnit.this.onColorTabSelected(view, position, reselected);
                }
            };
            textureTab = new TabUnit.TextureTab() {
                @Override
                public void onTabSelected(View view, int position, boolean reselected) {
                    TabUnit.this.onTextureTabSelected(view, position, reselected);
                }
            };
            // This order is what getTabs reports and what the category flipper's child indices
            // follow.
            tabs = Arrays.asList(new FeatureTabUnit.Tab[]{colorTab, textureTab});
        }

        @Override
        protected List<FeatureTabUnit.Tab> getTabs() {
            return tabs;
        }

        final void setContainerVisibility(int visibility) {
            containerView.setVisibility(visibility);
        }

        abstract void onColorTabSelected(View view, int position, boolean reselected);

        abstract void onTextureTabSelected(View view, int position, boolean reselected);

        /**
         * Texture tab bound to the room texture tab id and reported under the name texture.
         */
        private abstract static class TextureTab extends FeatureTabUnit.Tab {
            protected TextureTab() {
                super(R.id.room_tab_texture);
            }

            @Override
            protected String getFeatureTabName() {
                return "texture";
            }
        }
    }

    /**
     * Called once palette colours are loaded into the stylist.
     */
    interface FinishCallback {
        FinishCallback EMPTY = new FinishCallback() {
            @Override
            public void onFinished() {}
        };

        void onFinished();
    }

    /**
     * Called once loadSkusThen has rebound patterns and applied the SKU unit's pattern.
     */
    private interface DoneListener {
        DoneListener EMPTY = new DoneListener() {
            @Override
            public void onFinished() {}
        };

        void onFinished();
    }

    /**
     * Called when a palette or pattern change flow is done; EMPTY serves callers that need no
     * follow-up.
     */
    interface FinishListener {
        FinishListener EMPTY = new FinishListener() {
            @Override
            public void onFinished() {}
        };

        void onFinished();
    }

    /**
     * Each category gives the label resource plus the colour count and lipstick style passed to
     * SkuUnit2.getPalettes; the selector cycles in this same order.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.lipstick_category_one_color, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int stringId;
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        PaletteCategory(int stringId, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }
}
