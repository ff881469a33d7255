/*
 * Drives the live-camera eye-liner panel by applying the selected pattern and palette through the
 * camera's effect controller and keeping a color picker in step with the applied colors. The
 * picker is built after the superclass setup in onActivityCreated. Its callback reads the panel's
 * palette and pattern adapters at call time, so every picker action works on whatever is selected
 * at that moment. Opening the picker saves a copy of the current colors to CustomColorStore,
 * applying or resetting pushes custom colors to PanelDataCenter, and compare start and end switch
 * between the stored edit and the live eye-liner data. applyColors stamps a serial onto colors
 * before handing them to the picker, and enables the picker only for a non-empty list.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.Color;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Pattern2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel.SkuPanelListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.PatternAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

public final class EyeLinerPanel extends CameraPatternPalettePanel {

    /**
     * Stays null until onActivityCreated runs setupVideoConsultationColors, and the methods below
     * use it without a check, so they must run only after that.
     */
    private ColorPickerUnit colorPicker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the superclass setup, so the picker callback can rely on the adapters the
        // base panel prepares.
        setupVideoConsultationColors();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        final String colId = paletteAdapter.getSelectedItem().getGuid();
        final String patternId = patternAdapter.getSelectedItem().getGuid();

        // Uses the single default color for the selected palette; when there is none, the panel
        // reports the failure and returns an already-failed future instead of throwing.
        final Color sample = getDefaultColorItem(skuUnit, getBeautyMode(), paletteAdapter);
        if (sample == null) {
            onApplyEffectFailed();

            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.EffectBuilder req = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setPaletteGuid(colId)
                .setColors(Collections.singletonList(sample))
                .setOptions(makeupCtrl.getConfig());

        // The live setting is stored before the effect is applied, so PanelDataCenter holds this
        // request even if applying it later fails.
        PanelDataCenter.setLiveSetting(getBeautyMode(), req.buildSetting(0));

        ApplyEffectCtrl.EffectTask request = req.build();
        ListenableFuture<ApplyEffectCtrl.EffectTask> future = cameraHost.getApplyEffectCtrl().apply(request);

        // When the apply future settles, on the main thread, the picker gets the applied color
        // only while it is hidden, so colors being edited in an open picker are not replaced.
        AsyncHelper.addCallback(future, new ResultCallback2<ApplyEffectCtrl.EffectTask>() {
            @Override
            public void onComplete() {
                if (!colorPicker.isVisible()) {
                    applyColors(Collections.singletonList(sample), sample.getSerial());
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    @Override
    protected List<Pattern2> getPatterns() {
        // Built-in SKUs take their pattern IDs from PatternAdapter.getPatternIds, one Pattern2 per ID, in the
        // provider's order.
        if (skuUnit.isBuiltin()) {
            List<Pattern2> patterns = new ArrayList<>();

            for (String patternId : PatternAdapter.getPatternIds(getBeautyMode())) {
                patterns.add(new Pattern2(skuUnit.getSkuGuid(), patternId));
            }

            return patterns;
        } else {
            return super.getPatterns();
        }
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean showTryout) {
        // showTryout is passed straight to the live palette adapter.
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), showTryout);
    }

    @Override
    protected DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeLinesData();
    }

    @Override
    public SkuPanelListener getSkuPanelType() {
        return skuPanelListener4;
    }

    /**
     * Built during field initialization with this panel as the listener's enclosing instance.
     */
    SkuPanelListener skuPanelListener4 = new EyeLinerTryoutListener(this);

    private void setupVideoConsultationColors() {
        // The anonymous callback reads the panel's adapters and colorPicker when each event
        // arrives instead of capturing them here.
        colorPicker = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // Holds the eye-liner data captured when a compare starts so onCompareEnd can reapply it
            // once; getAndSet(null) keeps a second compare from reapplying.
            private AtomicReference<DataEditItem> pendingEdit = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<Color> colors) {
                // Any color change from the picker reruns the panel's effect, and persistColors
                // also routes through here after a reset.
                reapplyEffect();
            }

            @Override
            public Completable onApply() {
                // Records the apply against the selected palette's SKU and GUID. buildUpdate then
                // copies the picker's colors into the adapter immediately, while the returned
                // Completable is left for the picker to subscribe.
                Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                return buildUpdate();
            }

            @Override
            public void onOpen() {
                // Saves the colors as they are before the user edits them, unless an entry for
                // this palette and pattern already exists.
                saveState();
            }

            @Override
            public void onColorChanged() {
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // The selections, edit item and busy session are captured up front, so the chain
                // below works on what was selected when reset was pressed even if the selection
                // changes meanwhile.
                Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                Pattern2 pattern2 = getPatternAdapter().getSelectedItem().getPattern();
                DataEditCenter edits = buildEditCenter();
                DataEditItem item = edits.getCurrentItem();
                List<Color> colors = item.getColors();
                BusySession session = getBusySession();

                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                // Steps run in order: first the stored colors go to the picker and engine, then
                // the palette's saved entry is reloaded into PanelDataCenter. Results are observed
                // on the main thread, and the busy session closes on success, error or disposal.
                Completable applyAndUpdate = Completable.defer(() ->
                        applyColorsAndUpdate(colors, item, palette, pattern2))
                        .andThen(Completable.defer(() -> loadAndUpdate(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close);
                // The palette's stored entries are removed only after the whole chain succeeds.
                // Errors go to the shared main-scheduler error consumer, and the subscription is
                // tracked through addDisposable.
                addDisposable(applyAndUpdate.subscribe(() -> clearPalette(palette), MainScheduler.ERROR_CONSUMER));
            }

            private CompletableSource applyColorsAndUpdate(List<Color> colors,
                    DataEditItem item,
                    Palette palette,
                    Pattern2 pattern) throws Exception {
                Completable updateEngine;
                // With no colors, the picker and engine are left alone and the reset moves
                // straight on to reloading the saved entry.
                if (!CollectionUtils.isEmpty(colors)) {
                    applyColors(colors, item.getSerial());
                    // The custom palette is applied first, and persistence then runs on the main
                    // thread, so the effect is reapplied only after the palette update completes.
                    updateEngine = buildUpdate()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> persistColors(colors, palette, pattern)));
                } else {
                    updateEngine = Completable.complete();
                }
                return updateEngine;
            }

            private void persistColors(List<Color> colors, Palette palette, Pattern2 pattern) {
                onColorsChanged(colors);

                // Marks the palette and pattern pair as applied only after the effect has been
                // reapplied.
                CustomColorStore.getInstance().markApplied(palette.getGuid(), pattern.getGuid());
            }

            private static CompletableSource loadAndUpdate(Palette palette) throws Exception {
                // If the store has no entry for the palette, the callable returns null and the
                // Maybe completes empty, so no palette info is written.
                return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance().getEntry(palette.getGuid()))
                        .flatMapCompletable(state -> applySavedState(state));
            }

            private static CompletableSource applySavedState(CustomColorStore.Entry state) throws Exception {
                // Rebuilds palette info from the saved colors and writes it under the entry's own
                // pattern and palette IDs, not the current selection.
                return PanelDataCenter.updatePaletteInfo(state.getPatternGuid(), state.getPaletteGuid(),
                        PanelDataCenter.createPaletteInfo(state.getColors()));
            }

            private static void clearPalette(Palette palette) throws Exception {
                CustomColorStore.getInstance().removeEntries(palette.getGuid());
            }

            @Override
            public void onCompareStart() {
                // buildEditCenter supplies the item, so stored custom colors for the selected
                // palette and pattern replace the item's colors before it is applied.
                DataEditCenter edits = buildEditCenter();
                DataEditItem item = edits.getCurrentItem();
                if (item != null) {
                    // The live eye-liner data is saved just before the compare edit is applied,
                    // and only when there is an item, so otherwise onCompareEnd has nothing to
                    // restore.
                    pendingEdit.set(LiveMakeupDataProvider.getEyeLinesData());
                    trackApplyFuture(applyEdit(item));
                }
            }

            @Override
            public void onCompareEnd() {
                DataEditItem previous = pendingEdit.getAndSet(null);
                if (previous != null) {
                    trackApplyFuture(applyEdit(previous));
                }
            }

            @Override
            public void onRefresh() {
                // Closing through refresh defers to the panel's own handling for a closed color
                // picker.
                EyeLinerPanel.this.onColorPickerClosed();
            }

            Completable buildUpdate() {
                // The picker's colors are copied into the palette only when one is selected, but
                // the custom palette below reads the selected palette and pattern items directly.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPicker.getColors());
                    //refresh the palette
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyCustomPalette(
                        getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        getPatternAdapter().getSelectedItem().getPattern().getData(),
                        LiveLookManager.getInstance().getCurrentLook(),
                        getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                YMKPrimitiveData.ColorSample colorSample = paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.Pattern pattern = patternAdapter.getSelectedItem().getPattern().getData();


                DataEditCenter edits = LiveMakeupDataProvider.getCurrentMakeupData();
                // Reuses the current makeup data, installing the live eye-liner data as the
                // current item when there is none, so the code below always finds an item.
                edits.setCurrentItem( edits.getCurrentItem() != null ? edits.getCurrentItem() : LiveMakeupDataProvider.getEyeLinesData() );

                final List<Color> colors =
                        CustomColorStore.getInstance().getColors(colorSample.getGuid(), pattern.getGuid());
                // Stored custom colors for this palette and pattern override the item's colors,
                // and the item takes its serial from the first of them; for example, two stored
                // colors with serial 7 give the item serial 7.
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditItem colorItem = edits.getCurrentItem();
                    colorItem.setColors(colors);
                    colorItem.setSerial(colors.get(0).getSerial());
                    edits.setCurrentItem(colorItem);
                }
                return edits;
            }

            void saveState() {
                DataEditItem colorItem = LiveMakeupDataProvider.getEyeLinesData();
                // Runs only when no entry exists for this palette and pattern, so reopening the
                // picker keeps edits that are already saved.
                if (!CustomColorStore.getInstance().contains(colorItem.getPaletteGuid(), colorItem.getPatternGuid())) {
                    CustomColorStore.Entry rawState = CustomColorStore.getInstance().getEntry(colorItem.getPaletteGuid());
                    ImmutableList.Builder<Color> colorListBuilder = ImmutableList.builder();
                    // The palette's stored colors are reused only when their count matches the
                    // item's samples; otherwise the item's own samples are copied.
                    List<Color> rawColors = rawState != null
                            && rawState.getColors().size() == colorItem.getColors().size()
                            ? rawState.getColors() : colorItem.getColors();
                    // Each color is copied before its serial changes, so the source list's colors
                    // stay as they were. Every copy gets the item's serial; for example, serials
                    // 1, 2 and 3 with item serial 5 become three copies with serial 5.
                    for (int i = 0; i < rawColors.size(); i++) {
                        Color
                                cur = new Color( rawColors.get(i) );
                        cur.setSerial(colorItem.getSerial());
                        colorListBuilder.add(cur);
                    }

                    // The entry is keyed by the item's pattern and palette IDs and tagged with
                    // this panel's beauty mode.
                    CustomColorStore.Entry colorPickerState = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPatternGuid(colorItem.getPatternGuid())
                            .setPaletteGuid(colorItem.getPaletteGuid())
                            .setColors(colorListBuilder.build())
                            .build();
                    CustomColorStore.getInstance().save(colorPickerState);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectTask> applyEdit(DataEditItem item) {
                List<Color> colors = item.getColors();
                // A null or empty list is rejected, since colors.get(0) below needs a first color.
                if (CollectionUtils.isEmpty(colors)) {
                    onApplyEffectFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // The picker is synced to the item's colors, all restamped with the first color's
                // serial, before the effect is built.
                applyColors(colors, colors.get(0).getSerial());
                // The item's pattern ID is given as the pattern ID and the item's palette ID as
                // the palette ID.
                ApplyEffectCtrl.EffectBuilder reqBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(item.getPatternGuid())
                        .setPaletteGuid(item.getPaletteGuid())
                        .setColors(colors)
                        .setOptions(makeupCtrl.getConfig());

                // As in applyEffect, the live setting is recorded before the apply call.
                PanelDataCenter.setLiveSetting(getBeautyMode(), reqBuilder.buildSetting(0));

                ApplyEffectCtrl.EffectTask request = reqBuilder.build();
                return cameraHost.getApplyEffectCtrl().apply(request);
            }
        });
    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        // Keeps the picker pointed at the SKU that was just chosen.
        colorPicker.setSkuGuid(sku.getGuid());
    }

    @Override
    protected void hideColorPicker() {
        colorPicker.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        List<Color> colorSamples;
        // While the color-picker SKU download is running, the samples come from
        // getColorListWithDefaults; otherwise they come from fillDefaultColors.
        if (SkuDownloader.ColorPickerSkuDownloader.isDownloading()) {
            colorSamples = getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colorSamples = fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter);
        }

        // The first sample's serial is stamped on every sample, so this expects a non-empty list.
        applyColors(colorSamples, colorSamples.get(0).getSerial());
    }

    /**
     * Changes the given colors in place by giving each one compositeId as its serial; for example,
     * serials 3 and 4 with compositeId 9 both become 9. A null or empty list disables the picker
     * and leaves its colors as they were.
     */
    private void applyColors(List<Color> colorSamples, int compositeId) {
        if (!CollectionUtils.isEmpty(colorSamples)) {
            for (Color sample : colorSamples) {
                sample.setSerial(compositeId);
            }
            colorPicker.setColors(colorSamples);
            colorPicker.setEnabled(true);
        } else {
            colorPicker.setEnabled(false);
        }
    }
}
