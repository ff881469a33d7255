/*
 * Drives the skin toner palette panel of the live camera, tying the palette list, the camera
 * effect pipeline and a ColorPickerUnit together. applyEffect turns the selected palette and its
 * default color into an effect task, records it as the live setting, sends it to the camera host's
 * ApplyEffectCtrl, then copies the color into the picker. The picker's callback keeps custom
 * colors in CustomColorStore. Opening stores the current colors, apply and reset write the picker
 * colors back to the selected palette and save them through PanelDataCenter, and compare swaps to
 * the edited colors and back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FlurryEvent;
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.concurrent.ResultCallback2;

public final class SkinTonerPanel extends CameraPatternPalettePanel {
    /**
     * Assigned only in onActivityCreated; onSkuSelected, hideColorPicker and applyColors
     * dereference it, so they need that to have run first.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupVideoConsultationColors();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        // getSelectedItem is used directly, so this needs a selected palette item; areItemsReady
        // reports exactly that condition.
        String id = paletteAdapter.getSelectedItem().getGuid();

        // A null default color means there is nothing to apply, so the panel's failure hook runs
        // and a failed future is returned instead of an effect task.
        YMKPrimitiveData.Color makeupColor = getDefaultColorItem(skuUnit, getBeautyMode(), paletteAdapter);
        if (makeupColor == null) {
            onApplyEffectFailed();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        // The effect is built from a single-element color list together with the palette guid and
        // the makeup control's options.
        ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(id).setColors(Collections.singletonList(makeupColor)).setOptions(makeupCtrl.getConfig());

        // buildSetting(0) is stored as the live setting before the task is built and applied, both
        // coming from the same builder.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
        ApplyEffectCtrl.EffectTask applyEffectRequest = builder.build();

        final ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffectRequestFuture = cameraHost.getApplyEffectCtrl().apply(applyEffectRequest);
        // The callback is registered for the main thread. Colors reach the picker only while the
        // picker is hidden, so an open picker keeps the colors being edited.
        AsyncHelper.addCallback(applyEffectRequestFuture, new ResultCallback2<ApplyEffectCtrl.EffectTask>() {
            @Override
            public void onComplete() {
                if (!colorPickerUnit.isVisible()) {
                    // applyColors sets each color's intensity to this level in place; with one
                    // color the level is its own intensity.
                    applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);

        return applyEffectRequestFuture;
    }

    private void setupVideoConsultationColors() {
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // Edit data that was active before the color picker opened, restored when it closes.
            private AtomicReference<DataEditCenter.ColorEditItem> pendingEditData = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                // The passed colors are not used; the effect is rebuilt from the panel's current
                // selection.
                SkinTonerPanel.this.reapplyEffect();
            }

            @Override
            public Completable onApply() {
                // Tracking uses the SKU guid and item guid of the selected palette before the save
                // starts.
                SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getItemGuid());

                return this.buildSaveCompletable();
            }

            @Override
            public void onOpen() {
                // When the picker opens, the current skin toner colors are kept as a session so that
                // a reset shows them again.
                this.persistColors();
            }

            @Override
            public void onColorChanged() {
                // Only the palette rows are redrawn; no effect is applied here.
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                // Reset reads the stored session colors through buildEditData. With no session or
                // an empty color list nothing is applied, saved or tracked.
                DataEditCenter.ColorEditItem colorEditItem = this.buildEditData().getColorItem();
                final List<YMKPrimitiveData.Color> list = colorEditItem != null ? colorEditItem.getColors() : null;
                if (!CollectionUtils.isEmpty(list)) {
                    applyColors(list, colorEditItem.getIntensity());
                    // The busy session is closed in doFinally, so it ends whether the save
                    // succeeds or fails.
                    final BusySession session = getBusySession();
                    ColorEventTracker.getInstance().trackReset(palette.getSkuGuid(), palette.getItemGuid());
                    addDisposable(this.buildSaveCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> {
                        // After a successful save the effect is reapplied; onColorsChanged ignores
                        // the list itself.
                        reapplyColors(list);
                    }, e -> {
                        logResetFailure(e);
                    }));
                }

            }

            private void reapplyColors(final List<YMKPrimitiveData.Color> list) throws Exception {
                this.onColorsChanged(list);
            }

            private static void logResetFailure(final Throwable e) throws Exception {
                Log.error("CameraFoundationPanel", "[onReset] failed.", e);
            }

            @Override
            public void onCompareStart() {
                // The earlier skin toner data is stored only when there is edit data to apply.
                // Otherwise the end of the compare has nothing to restore.
                DataEditCenter.ColorEditItem colorEditItem = this.buildEditData().getColorItem();
                if (colorEditItem != null) {
                    this.pendingEditData.set(LiveMakeupDataProvider.getSkinTonerData());
                    SkinTonerPanel.this.trackApplyFuture(this.applyEditItem(colorEditItem));
                }
            }

            @Override
            public void onCompareEnd() {
                // getAndSet(null) makes the restore happen at most once per compare, even if the
                // end is reported twice.
                DataEditCenter.ColorEditItem editItem = this.pendingEditData.getAndSet(null);
                if (editItem != null) {
                    SkinTonerPanel.this.trackApplyFuture(this.applyEditItem(editItem));
                }

            }

            @Override
            public void onRefresh() {
                SkinTonerPanel.this.onColorPickerClosed();
            }

            // Writes the picker colors into the selected palette item and redraws that row, then
            // returns the save of the selected palette's color sample under the current look guid.
            Completable buildSaveCompletable() {
                if (paletteAdapter.hasSelection()) {
                    ColorListAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
                    colorItem.setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyColorSample(getPaletteAdapter().getSelectedItem().getPalette().getData(), LiveLookManager.getInstance().getLookGuid(), getBeautyMode());
            }

            DataEditCenter buildEditData() {
                YMKPrimitiveData.ColorSample colorData = getPaletteAdapter().getSelectedItem().getPalette().getData();
                CustomColorStore.Entry colorSession = CustomColorStore.getInstance().getEntry(colorData.getGuid());
                // Without a stored session for this color sample an empty DataEditCenter is
                // returned, and the live data is not read.
                if (colorSession == null) {
                    return new DataEditCenter();
                } else {
                    // Starts from the live makeup data, falling back to the skin toner item when
                    // there is no color item, and then lets the session colors replace its colors.
                    // The first color sets the intensity; for example, session colors at 55 and 30
                    // give an item intensity of 55.
                    DataEditCenter dataEditCenter = LiveMakeupDataProvider.getCurrentMakeupData();
                    dataEditCenter.setColorItem(dataEditCenter.getColorItem() != null ? dataEditCenter.getColorItem() : LiveMakeupDataProvider.getSkinTonerData());
                    List<YMKPrimitiveData.Color> colors = colorSession.getColors();
                    if (!CollectionUtils.isEmpty(colors)) {
                        DataEditCenter.ColorEditItem colorEditItem = dataEditCenter.getColorItem();
                        colorEditItem.setColors(colors);
                        colorEditItem.setIntensity(colors.get(0).getIntensity());
                        dataEditCenter.setColorItem(colorEditItem);
                    }

                    return dataEditCenter;
                }
            }

            // Stores the current skin toner colors as a session unless one already exists for the palette.
            void persistColors() {
                DataEditCenter.ColorEditItem colorEditItem = LiveMakeupDataProvider.getSkinTonerData();
                if (!CustomColorStore.getInstance().contains(colorEditItem.getPaletteGuid(), YMKPrimitiveData.Pattern.DEFAULT.getGuid())) {
                    CustomColorStore.Entry colorSession = CustomColorStore.getInstance().getEntry(colorEditItem.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.Color> newColors = ImmutableList.builder();
                    List<YMKPrimitiveData.Color> colors;
                    // Session colors for the palette are reused only when their count matches the
                    // live item's, otherwise the live colors are taken. For example, 2 live colors
                    // against a 3-color session uses the 2 live ones.
                    if (colorSession != null && colorSession.getColors().size() == colorEditItem.getColors().size()) {
                        colors = colorSession.getColors();
                    } else {
                        colors = colorEditItem.getColors();
                    }

                    for (int i = 0; i < colors.size(); ++i) {
                        // Each color is copied before its intensity changes, so the source list
                        // keeps its values; every copy gets the live item's intensity.
                        YMKPrimitiveData.Color ymkColor = new YMKPrimitiveData.Color(colors.get(i));
                        ymkColor.setIntensity(colorEditItem.getIntensity());
                        newColors.add(ymkColor);
                    }

                    // Saved under the default pattern, the same key checked above, so a later open
                    // does not overwrite this entry.
                    CustomColorStore.Entry newColorSession = (new CustomColorStore.Entry.Builder()).setBeautyMode(getBeautyMode()).setPaletteGuid(colorEditItem.getPaletteGuid()).setPatternGuid(YMKPrimitiveData.Pattern.DEFAULT.getGuid()).setColors(newColors.build()).build();
                    CustomColorStore.getInstance().save(newColorSession);
                }

            }

            private ListenableFuture<ApplyEffectCtrl.EffectTask> applyEditItem(DataEditCenter.DataEditItem editItem) {
                List<YMKPrimitiveData.Color> list = editItem.getColors();
                // Only a null or empty list takes the error path. The first color's intensity then sets the
                // level for all of them.
                if (CollectionUtils.isEmpty(list)) {
                    onApplyEffectFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    applyColors(list, list.get(0).getIntensity());
                    // The palette guid comes from the edit item rather than from the current
                    // selection.
                    ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(editItem.getPaletteGuid()).setColors(list).setOptions(makeupCtrl.getConfig());
                    PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));
                    ApplyEffectCtrl.EffectTask applyEffectRequest = builder.build();
                    return cameraHost.getApplyEffectCtrl().apply(applyEffectRequest);
                }
            }
        });
    }

    @Override
    void onSkuSelected(SkuMetadata metadata) {
        // Keeps the picker's SKU in step with the SKU chosen in the panel.
        this.colorPickerUnit.setSkuGuid(metadata.getGuid());
    }

    @Override
    boolean areItemsReady() {
        // Ready once the palette adapter has a selection, which applyEffect needs.
        return this.paletteAdapter.hasSelection();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean animate) {
        return new CameraPaletteAdapter.LivePaletteAdapter(this.getActivity(), animate);
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        // The panel edits the skin toner item of the live makeup data.
        return LiveMakeupDataProvider.getSkinTonerData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return this.skuPanelListener;
    }

    @Override
    protected void hideColorPicker() {
        // The picker is disabled, not removed; applyColors enables it again when it receives
        // colors.
        this.colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        List<YMKPrimitiveData.Color> colors;

        // While the color picker SKU download is running, the list comes from
        // getColorListWithDefaults; otherwise fillDefaultColors supplies it.
        if (SkuDownloader.ColorPickerSkuDownloader.isDownloading()) {
            colors = getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colors = fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter);
        }

        // The first color's intensity becomes the level for the whole list, so the picker starts
        // with one shared intensity.
        applyColors(colors, colors.get(0).getIntensity());
    }

    /**
     * Mutates the given colors: every intensity is set to level before the list goes to the
     * picker. For example, intensities 40 and 70 with level 40 both become 40. A null or empty
     * list disables the picker instead.
     */
    private void applyColors(List<YMKPrimitiveData.Color> colors, int level) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.Color ymkColor : colors) {
                ymkColor.setIntensity(level);
            }

            this.colorPickerUnit.setColors(colors);
            this.colorPickerUnit.setEnabled(true);
        } else {
            this.colorPickerUnit.setEnabled(false);
        }

    }

    /**
     * Created with the panel and returned by getSkuPanelType; when the SKU panel is ready it sends
     * an analytics event named from the Foundation feature.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            (new FlurryEvent(YMKFeatures.EventFeature.Foundation.getName())).send();
        }
    };

}
