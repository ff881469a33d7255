/*
 * Drives the blush panel of the live camera. It builds an effect task from the selected palette,
 * the selected pattern and one default color, records the live setting, and applies the task
 * through the camera's effect controller. A color picker unit is created after the activity is
 * created. Its callback keeps custom colors in CustomColorStore, writes them back into panel data,
 * and swaps the live blush in and out for comparison. The panel and the callback share the
 * adapters, cameraHost and makeupCtrl from the superclass, so the picker must exist before
 * applyEffect or any picker method runs.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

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

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;

public final class BlushPanel extends CameraPatternPalettePanel {
    /**
     * Created in setupVideoConsultationColors, called from onActivityCreated. Every method that
     * fills, shows or disables the picker reads this field, and it stays null until then.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass setup, so the picker is created once the fragment's activity
        // exists. applyColors, hideColorPicker and the apply callback all dereference the unit it
        // creates.
        this.setupVideoConsultationColors();
    }

    @NonNull
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        // Both adapters must have a selection here; the getGuid calls assume a selected
        // item of the matching type.
        final String paletteId = this.paletteAdapter.getSelectedItem().getGuid();
        String patternId = this.patternAdapter.getSelectedItem().getGuid();
        // getDefaultColorItem picks one color for the selected palette. A null result fails the
        // apply at once with a failed future, instead of building an effect with no color.
        final YMKPrimitiveData.Color color = getDefaultColorItem(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        if (color == null) {
            onApplyEffectFailed();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // The effect carries exactly one color, wrapped as a singleton list, along with the
        // selected pattern and palette guids and the makeup control's config options.
        ApplyEffectCtrl.EffectBuilder effectBuilder = this.cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(this.getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(paletteId).setColors(Collections.singletonList(color)).setOptions(this.makeupCtrl.getConfig());
        // The setting built with index 0 is stored as the live blush setting before the task is
        // handed to the controller.
        PanelDataCenter.setLiveSetting(this.getBeautyMode(), effectBuilder.buildSetting(0));
        ApplyEffectCtrl.EffectTask result = effectBuilder.build();
        ListenableFuture future = this.cameraHost.getApplyEffectCtrl().apply(result);
        // When the apply completes, on the main thread, the picker is refilled with the applied
        // color only if it is hidden. An open picker therefore keeps the colors being edited.
        AsyncHelper.addCallback(future, new ResultCallback2<ApplyEffectCtrl.EffectTask>() {
            @Override
            public void onComplete() {
                if (!BlushPanel.this.colorPickerUnit.isVisible()) {
                    BlushPanel.this.applyColors(Collections.singletonList(color), color.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    /**
     * Writes the one intensity onto every color in the list, changing the given objects, then
     * hands the list to the picker and enables it. A null or empty list disables the picker
     * instead. For example, two colors at intensities 30 and 50 with intensity 40 both end at 40.
     */
    private void applyColors(List<YMKPrimitiveData.Color> colors, int intensity) {
        if (!CollectionUtils.isEmpty(colors)) {
            Iterator iterator = colors.iterator();
            while (iterator.hasNext()) {
                YMKPrimitiveData.Color colorInfo = (YMKPrimitiveData.Color) iterator.next();
                colorInfo.setIntensity(intensity);
            }
            this.colorPickerUnit.setColors(colors);
            this.colorPickerUnit.setEnabled(true);
        } else {
            this.colorPickerUnit.setEnabled(false);
        }
    }

    private void setupVideoConsultationColors() {
        // This callback handles the picker's lifecycle. onOpen snapshots the live blush into
        // CustomColorStore, and onColorsChanged reapplies the effect. onApply and onReset write
        // custom palettes into panel data, and onCompareStart and onCompareEnd swap between the
        // edited blush and the earlier one.
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // Holds the blush data captured at the last onCompareStart; onCompareEnd takes it
            // once and clears it, so a second restore does nothing.
            private AtomicReference<DataEditCenter.DataEditItem> pendingItem = new AtomicReference<>();

            // Rebuilds palette info from a stored entry's colors and writes it under that entry's
            // pattern and palette guids.
            private CompletableSource toPanelCompletable(@NonNull CustomColorStore.Entry entry) throws Exception {
                return PanelDataCenter.updatePaletteInfo(entry.getPatternGuid(), entry.getPaletteGuid(), PanelDataCenter.createPaletteInfo(entry.getColors()));
            }

            @Override
            public void onColorsChanged(@NonNull List<YMKPrimitiveData.Color> colors) {
                // The given list is not used here; the panel's reapplyEffect is asked to run
                // again.
                BlushPanel.this.reapplyEffect();
            }

            @Override
            public Completable onApply() {
                ColorListAdapter.ColorItem colorItem = BlushPanel.this.getPaletteAdapter().getSelectedItem();
                SkuUnit2.Palette palette = colorItem.getPalette();
                // Records the apply against the selected palette's sku guid and palette guid
                // before the custom palette is written.
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid());
                return createPanelCompletable();
            }

            @Override
            public void onOpen() {
                saveDataEditItem();
            }

            @Override
            public void onColorChanged() {
                // Only redraws the palette list's items so the swatches show the changed color.
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                ColorListAdapter.ColorItem colorItem = BlushPanel.this.getPaletteAdapter().getSelectedItem();
                SkuUnit2.Palette palette = colorItem.getPalette();
                SkuUnit2.Pattern2 pattern2 = BlushPanel.this.getPatternAdapter().getSelectedItem().getPattern();
                // The edit center merges the current live makeup with any custom colors stored for
                // the selected palette and pattern. Its blush item supplies the colors that the
                // reset applies.
                DataEditCenter dataEditCenter = buildDataEditCenter();
                DataEditCenter.DataEditItem dataEditItem = dataEditCenter.getItem(BlushPanel.this.getBeautyMode());
                List<YMKPrimitiveData.Color> colors = dataEditItem.getColors();
                // Taken before the chain starts and closed in doFinally, so the session ends on
                // completion, error or disposal alike.
                final BusySession busySession = BlushPanel.this.getBusySession();
                ColorEventTracker.getInstance().trackReset(palette.getSkuGuid(), palette.getGuid());
                // apply the edited colors, then restore the colors saved when editing started
                BlushPanel.this.addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyColorsAndPatterns(colors, dataEditItem, palette, pattern2))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> loadPanelCompletable(palette)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> storeSelectedColor(palette), MainScheduler.ERROR_CONSUMER));
            }

            @NonNull
            private CompletableSource applyColorsAndPatterns(List<YMKPrimitiveData.Color> colors, DataEditCenter.DataEditItem dataEditItem, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern2) {
                // With no colors this step completes at once and writes nothing. Otherwise the
                // picker is refilled at the item's intensity, the custom palette is written, and
                // the state update runs on the main thread after that write.
                if (!CollectionUtils.isEmpty(colors)) {
                    applyColors(colors, dataEditItem.getIntensity());
                    return createPanelCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable((Runnable) () -> applyColorsToState(colors, palette, pattern2)));
                }
                return Completable.complete();
            }

            private void applyColorsToState(List<YMKPrimitiveData.Color> colors, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern2) {
                // Triggers a reapply of the effect, then marks this palette and pattern pair as
                // applied in the store.
                onColorsChanged(colors);
                CustomColorStore.getInstance().markApplied(palette.getGuid(), pattern2.getGuid());
            }

            private CompletableSource loadPanelCompletable(SkuUnit2.Palette palette) throws Exception {
                // Panel data is restored only when the store still holds an entry for this palette
                // guid. With no entry the step just completes.
                CustomColorStore.Entry entry = CustomColorStore.getInstance().getEntry(palette.getGuid());
                return entry != null ? toPanelCompletable(entry) : Completable.complete();
            }

            private void storeSelectedColor(SkuUnit2.Palette palette) throws Exception {
                // Runs on the main thread only after the whole reset chain succeeds, and deletes
                // the store's entries for this palette guid.
                CustomColorStore.getInstance().removeEntries(palette.getGuid());
            }

            @NonNull
            private Completable createPanelCompletable() {
                // Copies the picker's colors into the selected swatch and redraws that row. This
                // happens before the custom palette is built from the selection.
                if (paletteAdapter.hasSelection()) {
                    ColorListAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
                    colorItem.setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                // Palette and pattern data come from the current selections. They are applied as a
                // custom palette to the current live look in blush mode.
                YMKPrimitiveData.ColorSample colorSample = BlushPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData();
                YMKPrimitiveData.Pattern patternSample = BlushPanel.this.getPatternAdapter().getSelectedItem().getPattern().getData();
                return PanelDataCenter.applyCustomPalette(colorSample, patternSample, LiveLookManager.getInstance().getCurrentLook(), getBeautyMode());
            }

            @Override
            public void onCompareStart() {
                // The live blush is saved and swapped only when the merged edit center has a blush
                // item. Otherwise nothing changes, and onCompareEnd finds no pending item.
                DataEditCenter dataEditCenter = buildDataEditCenter();
                DataEditCenter.DataEditItem item = dataEditCenter.getItem(BlushPanel.this.getBeautyMode());
                if (item != null) {
                    // Keeps the blush data from before this apply, so onCompareEnd can apply
                    // it again.
                    pendingItem.set(LiveMakeupDataProvider.getBlushData());
                    BlushPanel.this.trackApplyFuture(applyDataEditItem(item));
                }
            }

            @Override
            public void onCompareEnd() {
                DataEditCenter.DataEditItem editItem = pendingItem.getAndSet(null);
                if (editItem != null) {
                    // The blush saved at compare start goes back through the same apply path as
                    // the edited item, and its future is tracked rather than awaited.
                    BlushPanel.this.trackApplyFuture(applyDataEditItem(editItem));
                }
            }

            // Called when the picker opens. It saves a store entry for the live blush's palette
            // and pattern only if the store has none for that pair, so reopening keeps earlier
            // edits.
            protected void saveDataEditItem() {
                DataEditCenter.DataEditItem dataEditItem = LiveMakeupDataProvider.getBlushData();
                if (!CustomColorStore.getInstance().contains(dataEditItem.getPaletteGuid(), dataEditItem.getPatternGuid())) {
                    CustomColorStore.Entry colorPickerData = CustomColorStore.getInstance().getEntry(dataEditItem.getPaletteGuid());
                    CustomColorStore.Entry newData;
                    List<YMKPrimitiveData.Color> colors;
                    // Colors already stored for the palette are reused only when their count
                    // matches the live blush's count. For example, a stored entry of 2 colors
                    // against a live blush of 3 is ignored, and the 3 live colors are copied.
                    if (colorPickerData != null && colorPickerData.getColors().size() == dataEditItem.getColors().size()) {
                        colors = colorPickerData.getColors();
                    } else {
                        colors = dataEditItem.getColors();
                    }

                    ImmutableList.Builder<YMKPrimitiveData.Color> colorsBuilder = new ImmutableList.Builder<>();
                    int i = 0;

                    // Each color is copied, not changed in place, and given the live blush's
                    // single intensity. The loop ends by building an immutable list and saving the
                    // entry with blush mode and both guids.
                    while (true) {
                        if (i >= colors.size()) {
                            newData = (new CustomColorStore.Entry.Builder()).setBeautyMode(getBeautyMode()).setPaletteGuid(dataEditItem.getPaletteGuid()).setPatternGuid(dataEditItem.getPatternGuid()).setColors(colorsBuilder.build()).build();
                            CustomColorStore.getInstance().save(newData);
                            break;
                        }

                        YMKPrimitiveData.Color colorInfo = new YMKPrimitiveData.Color(colors.get(i));
                        colorInfo.setIntensity(dataEditItem.getIntensity());
                        colorsBuilder.add(colorInfo);
                        ++i;
                    }
                }
            }

            @NonNull
            private ListenableFuture<ApplyEffectCtrl.EffectTask> applyDataEditItem(DataEditCenter.DataEditItem item) {
                List<YMKPrimitiveData.Color> colorInfos = item.getColors();
                // A null or empty list is rejected, since get(0) below needs a first color.
                if (CollectionUtils.isEmpty(colorInfos)) {
                    onApplyEffectFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    // The picker gives every color the first color's intensity. The effect is then
                    // built from the item's own pattern and palette guids, not from the current
                    // selection.
                    applyColors(colorInfos, colorInfos.get(0).getIntensity());
                    ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(item.getPatternGuid()).setPaletteGuid(item.getPaletteGuid()).setColors(colorInfos).setOptions(makeupCtrl.getConfig());
                    PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
                    ApplyEffectCtrl.EffectTask result = builder.build();
                    return cameraHost.getApplyEffectCtrl().apply(result);
                }
            }

            // Starts from the current live makeup data and fills a missing blush with the live
            // blush data. When the store holds colors for the selected palette and pattern, those
            // replace the blush colors, and the first color's intensity becomes the blush
            // intensity.
            DataEditCenter buildDataEditCenter() {
                YMKPrimitiveData.ColorSample colorSample = paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.Pattern patternSample = patternAdapter.getSelectedItem().getPattern().getData();
                DataEditCenter dataEditCenter = LiveMakeupDataProvider.getCurrentMakeupData();
                dataEditCenter.setBlush(dataEditCenter.getBlush() != null ? dataEditCenter.getBlush() : LiveMakeupDataProvider.getBlushData());
                List<YMKPrimitiveData.Color> colorInfos = CustomColorStore.getInstance().getColors(colorSample.getGuid(), patternSample.getGuid());
                if (!CollectionUtils.isEmpty(colorInfos)) {
                    DataEditCenter.DataEditItem editItem = dataEditCenter.getBlush();
                    editItem.setColors(colorInfos);
                    editItem.setIntensity(colorInfos.get(0).getIntensity());
                    dataEditCenter.setBlush(editItem);
                }

                return dataEditCenter;
            }

            @Override
            public void onRefresh() {
                // A picker refresh is passed to the panel's onColorPickerClosed.
                BlushPanel.this.onColorPickerClosed();
            }
        });
    }

    /**
     * The tryout listener returned by getSkuPanelType, built with this panel as its enclosing
     * instance.
     */
    SkuPanel.SkuPanelListener skuListener = new BlushPanelListener(this);

    @Override
    void onSkuSelected(@NonNull SkuMetadata skuMetadata) {
        // Keeps the picker's sku guid in step with each selected sku.
        this.colorPickerUnit.setSkuGuid(skuMetadata.getGuid());
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView patternView, boolean isEnabled) {
        // The pattern adapter is given the panel itself, while the palette adapter below is given
        // the activity. Both get the caller's enabled flag.
        return new CameraPatternAdapter.LivePatternExAdapter(this, patternView, isEnabled);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isEnabled) {
        return new CameraPaletteAdapter.LivePaletteExAdapter(this.getActivity(), isEnabled);
    }

    @NonNull
    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        // Edit data comes from the live blush rather than from the picker's store.
        return LiveMakeupDataProvider.getBlushData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return this.skuListener;
    }

    @Override
    protected void hideColorPicker() {
        // Hiding only disables the picker; the colors already set on it stay.
        this.colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        List<YMKPrimitiveData.Color> colors;
        // While the color picker sku download is still running, the list comes from
        // getColorListWithDefaults; otherwise it comes from fillDefaultColors.
        if (SkuDownloader.ColorPickerSkuDownloader.isDownloading()) {
            colors = getColorListWithDefaults(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        } else {
            colors = fillDefaultColors(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        }
        // Every color gets the first color's intensity, so the list must hold at least one color,
        // because get(0) runs before any empty check.
        this.applyColors(colors, colors.get(0).getIntensity());
    }
}
