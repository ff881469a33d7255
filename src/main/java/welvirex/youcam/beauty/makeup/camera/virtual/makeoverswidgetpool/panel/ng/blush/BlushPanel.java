/*
 * Drives the blush editing panel: it builds the intensity bar, an SKU controller and selector, a
 * palette grid and a pattern grid behind two tabs, and a color picker, then keeps the edit
 * center's blush item in step with what is selected. Palette, pattern and color lists are read on
 * background tasks that complete SettableFutures, and each completion callback closes a busy
 * session. Those callbacks rebuild adapters, select the entries matching the SKU controller, and
 * write palette, pattern, color and intensity into the blush item, always as a copy.
 * loadPanelState then sends a copy of the edit center to Stylist for a preview render.
 * onActivityCreated must run before prepareTemplate, undo/redo handling or any click, because
 * those paths read the views and units it creates.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.blush;

import com.pf.common.rx.MainScheduler;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AbstractFutureCallback;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.AsyncTaskBase;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorSample;
import com.pf.ymk.model.YMKPrimitiveData.Pattern;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UnitFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Pattern2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewAnimationUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;

import widget.BarrierView;
import widget.dialogs.BusyIndicatorDialog;

public final class BlushPanel extends EditingSessionPanel {
    /**
     * Primary color used by selectPalette when the palette yields no colors.
     */
    private static final YMKPrimitiveData.Color DEFAULT_COLOR = new YMKPrimitiveData.Color(Color.parseColor("#fc288f"));

    /**
     * Built once per panel so getSkuPanelMode always returns the same instance.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BlushPanelSkuListener(this);

    /**
     * Wraps the SKU controller's panel; it decorates the palette adapter with actions and the
     * pattern adapter with a touch callback.
     */
    private SkuUnit skuSelector;

    /**
     * Shows the color grid or the pattern grid, using the selected tab's index as the child index.
     */
    private ViewFlipper categoryFlipper;

    /**
     * Replaced by a new adapter on every successful fetchPatterns and then wrapped and installed
     * by clearPatternWhiteList, so a reference held across a fetch goes stale.
     */
    private BlushPatternAdapter patternAdapter;
    private RecyclerView patternGridView;

    /* Color picker */
    private RecyclerView colorGridView;
    /**
     * Rebuilt by setPalettes; position 0 is read as the none entry by isNoneSelected, and the
     * adapter may report -1 for no selection.
     */
    private BlushPaletteAdapter paletteAdapter;
    /**
     * Looked up by id in initViews; only onItemIndexChanged changes its visibility.
     */
    private ViewGroupUtils manualButton;
    /**
     * Created in setupColorPicker; its enabled flag decides whether loadPanelState takes the
     * picker's first color or reseeds the picker from the blush item.
     */
    private ColorPickerUnit colorPickerUnit;

    /**
     * Its progress is the intensity this panel writes into the blush item; 35 is the fallback when
     * none is stored or the stored value is negative.
     */
    private SeekBarUnit intensitySeekBar;
    /**
     * Package-private so BlushPanelSkuListener can hand it to the SKU panel.
     */
    SkuUnit2 skuController;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected Completable prepareTemplate(TemplateItem template) {
        // The Boolean emitted by the inherited runTask is passed to applyTemplate and becomes
        // reloadPanel's flag.
        return runTask(skuController).flatMapCompletable(this::applyTemplate);
    }

    /**
     * Needs colorPickerUnit and the intensity bar to exist, so it only works after
     * onActivityCreated has run.
     */
    private CompletableSource applyTemplate(Boolean value) throws Exception {
        colorPickerUnit.setSkuGuid(skuController.getSku().getGuid());
        reloadPanel(value);
        return Completable.complete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_blush, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews runs first because setupColorPicker attaches the intensity bar and seeds the
        // picker from the edit center.
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupColorPicker();
    }

    /**
     * Only position 0 counts as none; a position of -1 returns false, and it dereferences
     * paletteAdapter, so it needs setPalettes to have run.
     */
    private boolean isNoneSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * The flag goes to loadPalettes as focusPattern; fetchAndApply then receives either that flag
     * or true from applyColors and picks how much to reload.
     */
    private void reloadPanel(final boolean isLockIntensity) {
        initColorGrid();
        initPatternGrid();
        loadPalettes(isLockIntensity, false, this::fetchAndApply);
    }

    /**
     * Each async step creates one of these with a fresh getBusySession(), so the indicator shown
     * for that step is closed in onComplete once the future finishes.
     */
    private static abstract class ClosingCallback<Result> extends AbstractFutureCallback<Result> {
        final BusySession busyIndicator;
        ClosingCallback(BusySession busyIndicator) {
            this.busyIndicator = busyIndicator;
        }
        @Override
        public void onComplete() {
            busyIndicator.close();
        }
    }

    /**
     * Receives the flag reported when palette loading ends; IGNORE is passed where no follow-up
     * work is wanted.
     */
    private static interface FetchCallback {
        // Callback that does nothing with the result.
        FetchCallback IGNORE = FetchCallback::ignore;

        static void ignore(boolean hasHistory) {}

        void onFetchFinished(boolean hasHistory);
    }

    /**
     * On success the palette grid is rebuilt, the controller's palette is selected, and either its
     * colors are loaded and applied or, when focusPattern is false or nothing is selected, the
     * palette is only written to the blush item and the listener gets focusPattern. A failed fetch
     * never calls onSuccess, so the listener is not called then.
     */
    private void loadPalettes(final boolean focusPattern, final boolean isNavigate, final FetchCallback listener) {
        AsyncHelper.addCallback(fetchPalettes(), new ClosingCallback<List<Palette>>(getBusySession()) {
            @Override
            public void onSuccess(List<Palette> palettes) {
                setPalettes(palettes);

                Palette palette = skuController.getPalette();
                selectPaletteItem(palette);

                // A selected position of -1 means nothing is selected, so there is no item to apply.
                if (focusPattern && paletteAdapter.getSelectedPosition() != -1) {
                    applyPatternColor(paletteAdapter.getSelectedItem(), isNavigate, listener);
                } else {
                    selectPalette(skuController.getPalette());
                    listener.onFetchFinished(focusPattern);
                }
            }
        });
    }

    private void applyPatternColor(ColorListAdapter.ColorItem colorItem, final boolean isNavigate, final FetchCallback listener) {
        // Stored in the controller before the colors load, so later reads of
        // skuController.getPalette() in applyColors already see this palette.
        skuController.setPalette(colorItem.getPalette());

        final Palette palette = colorItem.getPalette();

        AsyncHelper.addCallback(
                loadColors(palette.getData()),
                new ClosingCallback<List<YMKPrimitiveData.Color>>(getBusySession()) {
                    @Override
                    public void onSuccess(List<YMKPrimitiveData.Color> colors) {
                        applyColors(colors, palette, isNavigate, listener);
                    }
                }
        );
    }

    /**
     * Empty colors: intensity is set and saved, palette and pattern are written, patterns reloaded
     * and the controller's pattern reselected. Non-empty: if the blush item already holds this
     * palette nothing changes; otherwise the resolved pattern and this palette are written and a
     * preview with history is rendered. Both paths report true to the listener.
     */
    private void applyColors(
            Collection<YMKPrimitiveData.Color> colors, Palette palette, boolean isNavigate, FetchCallback listener) {
        if (CollectionUtils.isEmpty(colors)) {
            // Example: with isNavigate true and shouldResetIntensity true the request is 35;
            // otherwise it is currentIntensity, e.g. a stored 60 stays 60. The value still passes
            // through adjustIndices before it reaches the bar.
            setIntensityValue(isNavigate && skuController.shouldResetIntensity() ? 35 : currentIntensity());

            // Reads the bar back rather than using the requested number, so the saved intensity is
            // whatever adjustIndices let through.
            saveIntensity(intensitySeekBar.getProgress());
            selectPalette(skuController.getPalette());
            selectPattern(skuController.getPattern());

            AsyncHelper.addCallback(
                    fetchPatterns(), new ClosingCallback<List<Pattern2>>(getBusySession()) {
                        @Override
                        public void onSuccess(List<Pattern2> patterns) {
                            clearPatternWhiteList();

                            applyPatternSetting(skuController.getPattern().getData());

                            listener.onFetchFinished(true);
                        }
                    });
        } else {
            // currentPaletteGuid returns "" for a missing guid, so this comparison fails and the
            // palette is applied rather than skipped.
            String palImgId = currentPaletteGuid();
            if (palette.getData().getGuid().equals(palImgId)) {
                listener.onFetchFinished(true);
                return;
            }

            Object beautyMode = getBeautyMode();
            Log.debug("BlushPanel",
                    "MultiColorToolPanelMenu " + "changePalette, BeautyMode = " +
                            (beautyMode == null ? "null" : beautyMode) + " , palette = " +
                            (palette.getGuid() != null ? palette.getGuid() : "null"));

            // Resolved before the async fetch so the pattern written in the callback is fixed now,
            // not read again later.
            final Pattern2 pattern = skuController.resolvePattern(true);
            final Pattern patternSetting = pattern.getData();

            setIntensityValue(isNavigate && skuController.shouldResetIntensity() ? 35 : currentIntensity());
            saveIntensity(intensitySeekBar.getProgress());

            AsyncHelper.addCallback(fetchPatterns(), new ClosingCallback<List<Pattern2>>(getBusySession()) {
                @Override
                public void onSuccess(List<Pattern2> patterns) {
                    clearPatternWhiteList();

                    applyPatternSetting(patternSetting);
                    selectPattern(pattern);
                    selectPalette(palette);
                    // Animated preview render that also records history.
                    loadPanelState(true, true);

                    listener.onFetchFinished(true);
                }
            });
        }
    }

    /**
     * Invoked once undo/redo restoration has reselected the grid entries.
     */
    private interface HistoryListener {
        void onPostHistoryChanged();
    }

    /**
     * With focusPattern false the pattern grid is reloaded, the controller's pattern selected and
     * the stored intensity pushed to the bar before refreshing; with true only the refresh runs.
     */
    private void fetchAndApply(boolean focusPattern) {
        if (!focusPattern) {
            AsyncHelper.addCallback(fetchPatterns(), new ClosingCallback<List<Pattern2>>(getBusySession()) {
                @Override
                public void onSuccess(List<Pattern2> patterns) {
                    clearPatternWhiteList();

                    Pattern patternSetting = skuController.getPattern().getData();

                    selectPattern(skuController.getPattern());
                    applyPatternSetting(patternSetting);
                    // Moves the blush item's intensity, or 35 when negative, onto the bar and
                    // saves it back.
                    setIntensityAndPalette();

                    refreshAll();
                }
            });
        } else {
            refreshAll();
        }
    }

    /**
     * After the inherited showFromTask, the none palette also pauses the panel and hides the
     * intensity bar.
     */
    private void refreshAll() {
        showFromTask(skuController);
        if (isNoneSelected()) {
            hideControlsAndUpdate();
        }
    }

    /**
     * Reads the palette's colors off the main thread and exposes them as a ListenableFuture;
     * errors are logged and set on the future, so a caller's onSuccess does not run.
     */
    private static ListenableFuture<List<YMKPrimitiveData.Color>> loadColors(final ColorSample item) {
        final SettableFuture<List<YMKPrimitiveData.Color>> future = SettableFuture.create();
        new AsyncTaskBase<Void, Void, List<YMKPrimitiveData.Color>>() {
            @Override
            protected List<YMKPrimitiveData.Color> doInBackground(final Void... args) {
                return PanelDataCenter.getColors(item);
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<YMKPrimitiveData.Color>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<YMKPrimitiveData.Color>> task, List<YMKPrimitiveData.Color> r) {
                future.set(r);
            }
            @Override
            public void onError(AsyncTaskBase<?, ?, List<YMKPrimitiveData.Color>> task, Throwable e) {
                Log.error("BlushPanel", "getColors", e);
                future.setException(e);
            }
        }, new Void[0]);
        return future;
    }


    /**
     * With the none palette selected the list comes from the palette adapter's textures, otherwise
     * from the controller; the null check lets it fall back to the controller before any palette
     * list exists.
     */
    private ListenableFuture<List<Pattern2>> fetchPatterns() {
        final SettableFuture<List<Pattern2>> future = SettableFuture.create();
        new AsyncTaskBase<Void, Void, List<Pattern2>>() {
            @Override
            protected List<Pattern2> doInBackground(Void... args) {
                List<Pattern2> list;
                if (paletteAdapter != null && isNoneSelected()) {
                    list = paletteAdapter.getTextureList(skuController);
                } else {
                    list = skuController.getPatterns();
                }
                return list;
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<Pattern2>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<Pattern2>> task, List<Pattern2> r) {
                // The adapter is swapped before the future completes, so each caller's onSuccess
                // finds the new adapter; every caller here then runs clearPatternWhiteList to wire
                // and install it.
                patternAdapter = new BlushPatternAdapter(BlushPanel.this, patternGridView, r);
                future.set(r);
            }
            @Override
            public void onError(AsyncTaskBase<?, ?, List<Pattern2>> task, Throwable e) {
                Log.error("BlushPanel", "getPatterns", e);
                future.setException(e);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Same future bridge as fetchPatterns; only the data source differs and no adapter is touched
     * here.
     */
    private ListenableFuture<List<Palette>> fetchPalettes() {
        final SettableFuture<List<Palette>> future = SettableFuture.create();
        new AsyncTaskBase<Void, Void, List<Palette>>() {
            @Override
            protected List<Palette> doInBackground(Void... args) {
                return skuController.getPalettes();
            }
        }.execute(new AsyncTaskBase.AsyncTaskListener<List<Palette>>() {
            @Override
            public void onSuccess(AsyncTaskBase<?, ?, List<Palette>> task, List<Palette> r) {
                future.set(r);
            }
            @Override
            public void onError(AsyncTaskBase<?, ?, List<Palette>> task, Throwable e) {
                Log.error("BlushPanel", "getPalettes", e);
                future.setException(e);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * The callback object handles apply, reset, compare and camera actions against the selected
     * palette and pattern; the picker is then linked to the intensity bar and seeded from the
     * current blush item.
     */
    private void setupColorPicker() {
        ColorPickerUnit.EditCompareHandler colorPickerConfig =
                new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this,
                new ColorPickerHost.Callback() {
                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                        // Renders an animated preview with history after the picker's colors
                        // change.
                        loadPanelState(true, true);
                    }

                    @Override
                    public Completable onApply() {
                        // Assumes a palette is selected; the tracked guids come from it before the
                        // colors are applied.
                        final Palette pal = paletteAdapter.getSelectedItem().getPalette();

                        ColorEventTracker.getInstance().trackApply(pal.getSkuGuid(), pal.getGuid());

                        return applyCurrentColors();
                    }

                    @Override
                    public void onOpen() {
                        // Snapshots the current blush colors into CustomColorStore when the picker
                        // opens, which onReset later reads back.
                        storeCurrentColors();
                    }

                    @Override
                    public void onRefresh() {
                        paletteAdapter.notifyItemsChanged();
                    }

                    @Override
                    public void onReset() {
                        // Palette, pattern and preview colors are captured now; the deferred steps
                        // then run in order: apply any saved colors, write the stored palette
                        // entry back, switch to the main thread, close the busy session on success
                        // or error, and drop the saved entries on success.
                        Palette pal = paletteAdapter.getSelectedItem().getPalette();
                        Pattern2 pt = patternAdapter.getSelectedItem().getPattern();
                        DataEditItem editItem = createPreviewSetting().getBlush();
                        final List<YMKPrimitiveData.Color> colors = editItem.getColors();
                        final BusySession busySession = getBusySession();

                        ColorEventTracker.getInstance().trackReset(pal.getSkuGuid(), pal.getGuid());

                        addDisposable(Completable.defer((Callable<CompletableSource>) () -> applySavedColors(colors, editItem, pal, pt))
                                .andThen(Completable.defer((Callable<CompletableSource>) () -> restoreColors(pal)))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(busySession::close)
                                .subscribe(() -> removeSavedColors(pal), MainScheduler.ERROR_CONSUMER));
                    }

                    private CompletableSource applySavedColors(List<YMKPrimitiveData.Color> colors, DataEditItem item, Palette pal,
                            Pattern2 pt) throws Exception {
                        // No saved colors: the step completes without changing anything.
                        if (!CollectionUtils.isEmpty(colors)) {
                            applyDataEditItem(item);

                            return applyCurrentColors().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> {
                                showSavedColors(colors, pal, pt);
                            }));
                        }
                        return Completable.complete();
                    }

                    private void showSavedColors(List<YMKPrimitiveData.Color> colors, Palette pal, Pattern2 pt) {
                        // The first color becomes the primary color, then onColorsChanged renders
                        // a preview with history before the entry is marked applied.
                        applyColorSample(colors.get(0));
                        onColorsChanged(colors);

                        CustomColorStore.getInstance().markApplied(pal.getGuid(), pt.getGuid());
                    }

                    private CompletableSource restoreColors(Palette pal) throws Exception {
                        // Maybe.fromCallable completes empty when getEntry returns null, so
                        // flatMapCompletable skips the write and the chain still completes.
                        return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance().getEntry(pal.getGuid()))
                                .flatMapCompletable(data -> applyColorData(data));
                    }

                    private CompletableSource applyColorData(CustomColorStore.Entry data) throws Exception {
                        // Writes the entry's colors back as palette info for its pattern and
                        // palette guids.
                        return PanelDataCenter.updatePaletteInfo(data.getPatternGuid(), data.getPaletteGuid(),
                                PanelDataCenter.createPaletteInfo(data.getColors()));
                    }

                    private void removeSavedColors(Palette pal) throws Exception {
                        CustomColorStore.getInstance().removeEntries(pal.getGuid());
                    }

                    @Override
                    public void onOpenCamera() {
                        final ColorSample pal = paletteAdapter.getSelectedItem()
                                .getPalette().getData();
                        final Pattern pt = patternAdapter.getSelectedItem()
                                .getPattern().getData();

                        // Opens CameraActivity with the current SKU, palette sample and pattern
                        // guids; the sample guid is sent as both SkuItemGuid and PaletteGuid.
                        startActivity(new Intent(getContext(), CameraActivity.class)
                                .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", skuController.getSku().getGuid())
                                .putExtra("SkuItemGuid", pal.getGuid())
                                .putExtra("PatternGuid", pt.getGuid())
                                .putExtra("PaletteGuid", pal.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                    }

                    @Override
                    public void onCompareStart() {
                        // Shows the comparison using a preview copy of the edit center that
                        // carries any saved custom colors.
                        colorPickerConfig.show(colorPickerUnit, createPreviewSetting());
                    }

                    @Override
                    public void onCompareEnd() {
                        colorPickerConfig.hide(colorPickerUnit);
                    }

                    // Intensity comes from the picker's selected color; the picker's colors are
                    // copied into the selected palette item and its row redrawn, then the custom
                    // palette is applied to the current look.
                    Completable applyCurrentColors() {
                        applyIntensity(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                        if (paletteAdapter.hasSelection()) {
                            paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                            paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                        }
                        return PanelDataCenter.applyCustomPalette(
                                paletteAdapter.getSelectedItem().getPalette().getData(),
                                patternAdapter.getSelectedItem().getPattern().getData(),
                                getEditCenter().getLook(),
                                getBeautyMode());
                    }

                    // Works on a copy of the edit center. Example: saved colors [c1 with intensity
                    // 60, c2] give a blush item with colors [c1, c2] and intensity 60; with no
                    // saved colors the copy is returned unchanged.
                    DataEditCenter createPreviewSetting() {
                        Palette pal = paletteAdapter.getSelectedItem().getPalette();
                        Pattern2 pt = patternAdapter.getSelectedItem().getPattern();

                        DataEditCenter checkoutManager = new DataEditCenter(getEditCenter());
                        List<YMKPrimitiveData.Color> ymkColors = CustomColorStore.getInstance()
                                .getColors(pal.getData().getGuid(), pt.getData().getGuid());

                        if (!CollectionUtils.isEmpty(ymkColors)) {
                            DataEditItem item = checkoutManager.getBlush();
                            item.setColors(ymkColors);
                            item.setIntensity(ymkColors.get(0).getIntensity());

                            checkoutManager.setBlush(item);
                        }
                        return checkoutManager;
                    }

                    // Skipped when there is no blush item or the store already holds this palette
                    // and pattern. Example: the item has 2 colors at intensity 40 and a stored
                    // palette entry has 2 colors, so those 2 are copied at 40; with 3 stored
                    // colors the item's own 2 are used.
                    void storeCurrentColors() {
                        DataEditItem editItem = getEditCenter().getBlush();
                        if (editItem == null) {
                            return;
                        }

                        if (!CustomColorStore.getInstance()
                                .contains(editItem.getPaletteGuid(), editItem.getPatternGuid())) {
                            CustomColorStore.Entry temp = CustomColorStore.getInstance()
                                    .getEntry(editItem.getPaletteGuid());

                            ImmutableList.Builder<YMKPrimitiveData.Color> nestedColors =
                                    ImmutableList.builder();
                            List<YMKPrimitiveData.Color> ymkColors;
                            if (temp != null && temp.getColors().size() == editItem.getColors().size()) {
                                ymkColors = temp.getColors();
                            } else {
                                ymkColors = editItem.getColors();
                            }
                            for (int i = 0; i < ymkColors.size(); i++) {
                                YMKPrimitiveData.Color nestedColor = new YMKPrimitiveData.Color(ymkColors.get(i));
                                nestedColor.setIntensity(editItem.getIntensity());
                                nestedColors.add(nestedColor);
                            }

                            CustomColorStore.Entry data = new CustomColorStore.Entry.Builder()
                                    .setBeautyMode(getBeautyMode()).setPaletteGuid(
                                            editItem.getPaletteGuid()).setPatternGuid(editItem.getPatternGuid()).setColors(
                                            nestedColors.build()).build();
                            CustomColorStore.getInstance().save(data);
                        }
                    }
                });
        // The bar is linked before seeding so the picker sees it when applyDataEditItem enables
        // it.
        colorPickerUnit.setSeekBars(new SeekBarUnit[] {intensitySeekBar});
        applyDataEditItem(getEditItemCopy());
    }

    /**
     * Disables the picker for an item with no colors or the NONE palette; otherwise each color
     * object in the item's list gets the item's intensity before the list goes to the picker.
     */
    private void applyDataEditItem(DataEditItem item) {
        List<YMKPrimitiveData.Color> colors = item.getColors();
        if ((CollectionUtils.isEmpty(colors)
                || Palette.NONE.getGuid().equals(item.getPaletteGuid()))) {
            colorPickerUnit.setEnabled(false);
        } else {
            for (YMKPrimitiveData.Color color : colors) {
                color.setIntensity(item.getIntensity());
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setEnabled(true);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();
        // Only undo and redo are handled here; other changes stop after the inherited handling.
        if (!event.isUndoRedo()) {
            return;
        }

        // Captured before restoring so onStateChanged can tell whether the restore switched SKU.
        final String skuGuid = skuController.getSku().getGuid();
        addDisposable(skuController.restoreState(state)
                .subscribe(() -> onStateChanged(skuGuid, state), MainScheduler.ERROR_CONSUMER));
    }

    /**
     * update is true when the SKU is unchanged. With no blush data the panel falls back to palette
     * 0, reloading the list only after an SKU change; otherwise the intensity is reapplied and
     * either the grids are reselected directly or palettes and patterns are reloaded before
     * onHistoryRefresh.
     */
    private void onStateChanged(final String skuGuid, final SessionState state) throws Exception {
        final boolean update = skuController.getSku().getGuid().equals(skuGuid);
        if (!hasEditData(state)) {
            fetchPaletteList(!update);
            return;
        }

        setIntensityAndPalette();

        final HistoryListener listener = this::onHistoryRefresh;
        if (update) {
            selectPaletteItem(skuController.getPalette());
            applyPatternSetting(skuController.getPattern().getData());
            listener.onPostHistoryChanged();
        } else {
            applyHistory(false, false, listener);
        }
    }

    /**
     * Writes the controller's palette, pattern and the bar's intensity into the blush item, then
     * refreshes the controller views.
     */
    private void onHistoryRefresh() {
        selectPalette(skuController.getPalette());
        selectPattern(skuController.getPattern());
        saveIntensity(intensitySeekBar.getProgress());
        showFromTask(skuController);
    }

    /**
     * Null-checks both levels because a state may lack an edit center or a blush item.
     */
    private static boolean hasEditData(SessionState state) {
        return state.getDataEditCenter() != null && state.getDataEditCenter().getBlush() != null;
    }

    /**
     * hasHistory is not used; patterns are always reloaded next.
     */
    private void onPalettesFetched(final HistoryListener listener, boolean hasHistory) {
        refreshPatterns(listener);
    }

    /**
     * Chains palette loading, then pattern reloading, then the given listener.
     */
    private void applyHistory(boolean focusPattern, boolean isNavigate, final HistoryListener listener) {
        loadPalettes(focusPattern, isNavigate, hasHistory -> onPalettesFetched(listener, hasHistory));
    }

    private void refreshPatterns(final HistoryListener listener) {
        AsyncHelper.addCallback(fetchPatterns(), new ClosingCallback<List<Pattern2>>(getBusySession()) {
            @Override
            public void onSuccess(List<Pattern2> patterns) {
                clearPatternWhiteList();

                Pattern patternSetting = skuController.getPattern().getData();

                selectPattern(skuController.getPattern());
                applyPatternSetting(patternSetting);
                listener.onPostHistoryChanged();
            }
        });
    }

    /**
     * true rebuilds the palette list first; both paths select index 0 without a preview render.
     */
    private void fetchPaletteList(final boolean focusPattern) {
        if (focusPattern) {
            AsyncHelper.addCallback(fetchPalettes(), new ClosingCallback<List<Palette>>(getBusySession()) {
                public void onSuccess(List<Palette> palettes) {
                    setPalettes(palettes);
                    selectPaletteIndex(0, false);
                }
            });
        } else {
            selectPaletteIndex(0, false);
        }
    }

    /**
     * Selects and scrolls to the index, reloads patterns (the texture list at index 0), clears the
     * pattern selection and resets the controller to defaults; focusPattern true adds a preview
     * render with history, and the controls are hidden either way.
     */
    private void selectPaletteIndex(int palIdx, final boolean focusPattern) {
        paletteAdapter.setSelectedPosition(palIdx);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, palIdx);

        AsyncHelper.addCallback(fetchPatterns(), new ClosingCallback<List<Pattern2>>(getBusySession()) {
            public void onSuccess(List<Pattern2> patterns) {
                clearPatternWhiteList();
                patternAdapter.clearSelection();
                selectSkuItemFromUnit(focusPattern);
            }
        });
    }

    /**
     * The controller's adjustIndices may change the value, and the bar shows what it returns;
     * nothing is saved here.
     */
    private void setIntensityValue(int intensity) {
        SkuUnit2.PatternIndices config = new SkuUnit2.PatternIndices.Builder()
                .setColorIntensity(intensity)
                .build();
        applyIntensity(skuController.adjustIndices(config).getColorIntensity());
    }

    private void setIntensityAndPalette() {
        // Uses the stored intensity, or 35 when negative, for both the bar and the blush item.
        final int intensity = currentIntensity();
        applyIntensity(intensity);
        saveIntensity(intensity);
    }

    /**
     * Only moves the bar; saveIntensity is what writes the blush item.
     */
    private void applyIntensity(int intensity) {
        intensitySeekBar.setProgressValue(intensity);
    }

    private void initViews() {
        // The bar must exist before initSkuController registers it, and the controller before
        // initSkuSelector reads its panel.
        initIntensity();
        initSkuController();
        initSkuSelector();
        initCategoryFlipper();
        manualButton =
                ViewGroupUtils.findViews(getView(), R.id.editingManualButton);
    }

    private void initIntensity() {
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean fromUser, boolean fromAnimate) {
                Log.debug("BlushPanel", "fromUser: " + fromUser);
                // Changes not made by the user return here, so only user drags mark an action,
                // save the value and render.
                if (!fromUser) {
                    return;
                }

                onUserAction();
                saveIntensity(value);
                // No animation; history is recorded only when the change did not come from an
                // animation.
                loadPanelState(false, !fromAnimate);
            }
        };
        intensitySeekBar.setStopListener(UnitFactory.forEditView(this).setBusyType(
                BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        initIntensityValue();
    }

    private void initIntensityValue() {
        DataEditItem item = getEditCenter().getBlush();
        // 35 is used when the edit center has no blush item yet.
        applyIntensity(item != null ? item.getIntensity() : 35);
    }

    /**
     * Order matters: the bar's intensity is saved first, but an enabled picker's first color then
     * replaces it with that color's own intensity. update adds history and Stylist's default
     * callback to the render; otherwise only a preview is built.
     */
    private void loadPanelState(final boolean isAnimate, final boolean update) {
        showFromTask(skuController);
        saveIntensity(intensitySeekBar.getProgress());
        if (colorPickerUnit.isEnabled()) {
            applyColorSample(colorPickerUnit.getColors().get(0));
        } else {
            applyDataEditItem(getEditItemCopy());
        }

        BeautifierTaskInfo taskInfo = update ? BeautifierTaskInfo.builder().withHistory().withPreview().build() :
                BeautifierTaskInfo.builder().withPreview().build();
        applyStyle(new Stylist.StyleRequest.Builder(
                new DataEditCenter(getEditCenter()), taskInfo)
                .setCallback(update ? Stylist.getInstance().defaultCallback : null)
                .setAnimate(isAnimate)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
    }

    /**
     * Tab index picks the flipper child, and selecting a tab scrolls its grid to the selected
     * item; the color tab is chosen first.
     */
    private void initCategoryFlipper() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        FeatureTabUnit.Tab colorTabListener
                = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int index, boolean byUser) {
                categoryFlipper.setDisplayedChild(index);
                // colorGridView stays null until reloadPanel runs, so the scroll is skipped before
                // then.
                if (null != colorGridView) {
                    RecyclerViewScrollUtils.scrollToPosition(
                            colorGridView,
                            ((ItemEventAdapter) colorGridView
                                    .getAdapter()).getSelectedPosition());
                }
            }
        };

        FeatureTabUnit.Tab patternTabListener =
                new FeatureTabUnit.PatternTab() {

                    @Override
                    public void onTabSelected(View view, int index, boolean byUser) {
                        categoryFlipper.setDisplayedChild(index);
                        if (null != patternGridView) {
                            RecyclerViewScrollUtils.scrollToPosition(
                                    patternGridView,
                                    ((ItemEventAdapter) patternGridView
                                            .getAdapter()).getSelectedPosition());
                        }
                    }
                };

        FeatureTabUnit tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(colorTabListener, patternTabListener);
            }
        };
        tabUnit.bindTabClicks();
        tabUnit.selectTab(colorTabListener);
    }

    private void initSkuController() {
        // Series changes go to onSkuChanged, and the intensity bar is registered as seek bar 0.
        skuController = new SkuUnit2.SkuUnitBuilder(this)
                .setSeriesChangeListener(this::onSkuChanged)
                .setSeekBar(0, intensitySeekBar)
                .withDefaults()
                .build();
    }

    /**
     * Reloads palettes with focus and navigate set, so intensity can be reset to 35 when the
     * controller asks for it.
     */
    private void onSkuChanged(SkuUnit2 unit, SkuMetadata sku, boolean hasDefaultItem) {
        showFromTask(unit);
        setIntensityLocked();
        colorPickerUnit.setSkuGuid(sku.getGuid());
    }

    private void initSkuSelector() {
        // A refresh-driven deletion reapplies the currently selected pattern.
        skuSelector = new SkuUnit(skuController.getPanel()) {
            @Override
            protected void onItemDeleted(boolean isFromRefresh, String newPatternGuid) {
                if (isFromRefresh) {
                    selectPatternSetting(patternAdapter.getSelectedItem());
                }
            }
        };
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        // A null animator disables RecyclerView item change animations for the color grid.
        colorGridView.setItemAnimator(null);
    }

    private void setPalettes(List<Palette> palettes) {
        // Listeners are bound before attachActions, whose returned adapter replaces the field and
        // is installed on the grid.
        paletteAdapter = new BlushPaletteAdapter(getActivity(), palettes);
        bindPaletteCallbacks();
        paletteAdapter = skuSelector.attachActions(paletteAdapter);
        colorGridView.setAdapter(paletteAdapter);
    }

    private void bindPaletteCallbacks() {
        // Click listeners are keyed by view type ordinal, so the none entry and color entries take
        // different paths.
        paletteAdapter.setOnTriggerListener(BlushPaletteAdapter.ViewType.NONE.ordinal(), this::onNoneClick);
        paletteAdapter.setOnTriggerListener(BlushPaletteAdapter.ViewType.COLOR.ordinal(), this::onColorClick);
    }

    private boolean onNoneClick(ItemEventAdapter.BaseViewHolder holder) {
        // Returns true whether or not anything changed; a new position goes to selectPaletteIndex
        // with a preview render.
        boolean changed = paletteAdapter.getSelectedPosition() != holder.getItemPosition();
        if (changed) {
            onUserAction();
            selectPaletteIndex(holder.getItemPosition(), true);
        }
        return true;
    }

    private boolean onColorClick(ItemEventAdapter.BaseViewHolder holder) {
        boolean changed = paletteAdapter.getSelectedPosition() != holder.getItemPosition();
        if (changed) {
            onUserAction();
            showControls();
            paletteAdapter.setSelectedPosition(holder.getItemPosition());
            // isNavigate false keeps the current intensity instead of resetting to 35, and IGNORE
            // means no follow-up once colors are applied.
            applyPatternColor(paletteAdapter.getSelectedItem(), false,
                    BlushPanel.FetchCallback.IGNORE);
        }
        return true;
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    private void clearPatternWhiteList() {
        // Needs the fresh adapter from fetchPatterns; the touch callback shows a barrier over the
        // pattern grid while the edit activity reports one shown.
        patternAdapter.setOnTriggerListener(this::onPatternClick);
        patternAdapter = skuSelector.attachTouchCallback(patternAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isActive() {
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void onTouch(BarrierView.OnBarrierTouchListener patternVisible) {
                showBarrier(patternGridView, patternVisible);
            }

            @Override
            public void onRelease() {
                hideBarrier();
            }
        });
        patternGridView.setAdapter(patternAdapter);
    }

    private boolean onPatternClick(ItemEventAdapter.BaseViewHolder holder) {
        // Returns true even when the same pattern is tapped again; only a new position applies a
        // pattern.
        boolean changed = patternAdapter.getSelectedPosition() != holder.getItemPosition();
        if (changed) {
            onUserAction();
            showControls();
            patternAdapter.setSelectedPosition(holder.getItemPosition());
            selectPatternSetting(patternAdapter.getSelectedItem());
        }
        return true;
    }

    /**
     * Writes a modified copy rather than changing the blush item in place.
     */
    private void selectPattern(Pattern2 pattern) {
        DataEditItem temp = getEditItemCopy();
        temp.setPatternGuid(pattern.getGuid());
        getEditCenter().setBlush(temp);
    }

    /**
     * A real palette rebuilds the item with its SKU info, the none entry with NO_SKU_METADATA; the
     * primary color is the palette's first color or DEFAULT_COLOR, and intensity comes from the
     * bar. The color lookup runs on the calling thread.
     */
    private void selectPalette(Palette palette) {
        DataEditItem editItem = copyEditItem(getEditItemCopy(),
                !isNoneSelected() ? palette.getSkuInfo() : SkuMetadata.NO_SKU_METADATA);
        editItem.setPaletteGuid(palette.getGuid());
        List<YMKPrimitiveData.Color> colors = PanelDataCenter
                .getColors(palette.getData());
        editItem.setColor(!CollectionUtils.isEmpty(colors)
                ? colors.get(0) : DEFAULT_COLOR);
        editItem.setIntensity(intensitySeekBar.getProgress());
        getEditCenter().setBlush(editItem);
    }

    /**
     * The color's own intensity replaces the item's intensity.
     */
    @Deprecated
    private void applyColorSample(YMKPrimitiveData.Color color) {
        DataEditItem editItem = getEditItemCopy();
        editItem.setColor(color);
        editItem.setIntensity(color.getIntensity());
        getEditCenter().setBlush(editItem);
    }

    private void saveIntensity(int intensity) {
        DataEditItem editItem = getEditItemCopy();
        editItem.setIntensity(intensity);
        getEditCenter().setBlush(editItem);
    }

    /**
     * Never returns null: a new empty item stands in when no blush item is stored.
     */
    private DataEditItem getEditItemCopy() {
        DataEditItem editItem = getEditCenter().getBlush();
        return editItem == null ? new DataEditItem() :
                new DataEditItem(editItem);
    }

    /**
     * Copies only palette, pattern, primary color and intensity into an item built for the given
     * SKU; other fields of src are not carried over.
     */
    private static DataEditItem copyEditItem(DataEditItem src, SkuMetadata sku) {
        DataEditItem dest = new DataEditItem(sku);
        dest.setPaletteGuid(src.getPaletteGuid());
        dest.setPatternGuid(src.getPatternGuid());
        dest.setColor(src.getPrimaryColor());
        dest.setIntensity(src.getIntensity());
        return dest;
    }

    private void setIntensityLocked() {
        loadPalettes(true, true, FetchCallback.IGNORE);
    }

    /**
     * Tapping the pattern already in the blush item does nothing. With the none palette selected,
     * position 1 is selected and given to the controller before the pattern and palette are
     * written and a preview with history is rendered.
     */
    private void selectPatternSetting(BlushPatternAdapter.PatternItem holder) {
        Pattern2 pattern = holder.getPattern();
        if (pattern.getData()
                .getGuid().equals(currentPatternGuid())) {
            return;
        }

        skuController.setPattern(pattern);
        if (isNoneSelected()) {
            paletteAdapter.setSelectedPosition(1);
            skuController.setPalette(paletteAdapter.getSelectedItem().getPalette());
        }
        Palette palette = skuController.getPalette();

        setIntensityValue(intensitySeekBar.getProgress());
        saveIntensity(intensitySeekBar.getProgress());

        selectPattern(pattern);
        selectPalette(palette);
        loadPanelState(true, true);
    }

    /**
     * Panel is paused before the bar is hidden.
     */
    private void hideControlsAndUpdate() {
        pausePanel();
        // The bar keeps its layout space while hidden.
        intensitySeekBar.setVisibility(View.INVISIBLE);
    }

    private void selectSkuItemFromUnit(boolean isRefresh) {
        // Controller defaults are written into the blush item before the optional render.
        skuController.resetToDefault();
        selectPalette(skuController.getPalette());
        selectPattern(skuController.getPattern());
        if (isRefresh) {
            loadPanelState(true, true);
        }

        hideControlsAndUpdate();
    }

    private void showControls() {
        intensitySeekBar.setVisibility(View.VISIBLE);
    }

    private void applyPatternSetting(Pattern setting) {
        selectPatternGuid(setting.getGuid());
    }

    /**
     * An unknown guid clears the pattern selection instead of leaving a stale one.
     */
    private void selectPatternGuid(String patternGuid) {
        int position = patternAdapter.indexOfGuid(patternGuid);
        if (position == -1) {
            patternAdapter.clearSelection();
            return;
        }

        patternAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(patternGridView, position);
    }

    private void selectPaletteItem(Palette palette) {
        int position;
        // Example: a palette missing from a 5-item list selects and scrolls to 0; an empty list
        // leaves the selection untouched.
        position = paletteAdapter.indexOfPalette(palette);
        if (position == -1) {
            // Fall back to the first item when the palette is not in the list.
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            position = 0;
        }
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(colorGridView, position);
    }

    private String currentPaletteGuid() {
        String guid = getEditItemCopy().getPaletteGuid();
        // Returns "" instead of null so guid comparisons with equals stay valid.
        return guid == null ? "" : guid;
    }

    private String currentPatternGuid() {
        String guid = getEditItemCopy().getPatternGuid();
        return guid == null ? "" : guid;
    }

    private int currentIntensity() {
        int intensity = getEditItemCopy().getIntensity();
        // Example: a stored -1 becomes 35; 0 and above pass through.
        if (intensity < 0) {
            intensity = 35;
        }
        return intensity;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelMode() {
        return skuPanelListener;
    }

    private static void onUserAction() {
        // Marks the apply event for every user-driven change handled by this panel.
        YMKApplyBaseEvent.markApplied();
    }

    @Override
    public void onItemIndexChanged(SkuUnit2 unit, int position) {
        super.onItemIndexChanged(unit, position);
        // The manual button is hidden, keeping its space, for item 0.
        manualButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
