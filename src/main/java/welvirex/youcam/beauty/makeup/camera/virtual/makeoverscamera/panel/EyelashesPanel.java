/*
 * Camera panel for eyelashes that applies a live effect from the selected palette and pattern and
 * keeps a color picker in step with it. applyEffect reads the selected guids and a default color,
 * records the live setting in PanelDataCenter, then submits the task to the camera host's
 * ApplyEffectCtrl; on success it syncs the picker unless the picker is visible. The picker
 * callback stores per palette-and-pattern colors in CustomColorStore, re-applies the effect when
 * colors change, and during compare swaps in the stored item, then restores the remembered live
 * item. setupColorPicker runs in onActivityCreated, and every method that touches colorPickerUnit
 * depends on that having happened first.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AbstractFutureCallback;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.PatternAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;

/**
 * Eyelashes variant of the pattern and palette camera panel; paletteAdapter, patternAdapter,
 * skuUnit, cameraHost and makeupCtrl are inherited from CameraPatternPalettePanel.
 */
public final class EyelashesPanel extends CameraPatternPalettePanel {
    /**
     * Created in setupColorPicker during onActivityCreated and null before then.
     */
    private ColorPickerUnit colorPickerUnit;
    /**
     * Built when the field is initialized, so each panel has its own listener bound to it;
     * getSkuPanelType returns this same instance.
     */
    SkuPanel.SkuPanelListener skuListener = new CameraEyelashesPanelSkuListener(this);

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupColorPicker();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        // Both adapters must have a selection here; the getGuid calls fail otherwise.
        final String mode = paletteAdapter.getSelectedItem().getGuid();
        final String pattern = patternAdapter.getSelectedItem().getGuid();

        // A null color ends in resetEffect and a failed future rather than an effect without a
        // color.
        final Color makeupColor = getDefaultColorItem(skuUnit, getBeautyMode(), paletteAdapter);

        if (makeupColor == null) {
            resetEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        final ApplyEffectCtrl.EffectBuilder ctrlBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(pattern)
                .setPaletteGuid(mode)
                .setColors(Collections.singletonList(makeupColor))
                .setOptions(makeupCtrl.getConfig());

        PanelDataCenter.setLiveSetting(getBeautyMode(), ctrlBuilder.buildSetting(0));

        final ApplyEffectCtrl.EffectTask ctrl = ctrlBuilder.build();

        // The same future is returned to the caller and observed by the callback below.
        final ListenableFuture<ApplyEffectCtrl.EffectTask> future = cameraHost.getApplyEffectCtrl().apply(ctrl);

        // The callback runs on the main thread because it updates the picker widget.
        AsyncHelper.addCallback(future, new AbstractFutureCallback<ApplyEffectCtrl.EffectTask>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectTask result) {
                // Leave the picker's colors alone while the user is editing them.
                if (colorPickerUnit.isVisible()) {
                    return;
                }

                // The picker gets the single applied color; passing its own intensity leaves that
                // intensity unchanged.
                setColorPickerColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
            }
        }, CallingThread.MAIN);

        return future;
    }

    @Override
    void updatePatternVisibility() {
        // The pattern row is shown only with at least two patterns; with zero or one there is
        // nothing to choose.
        setPatternVisible(getPatternAdapter().getItemCount() > 1);
    }

    @Override
    protected List<SkuUnit2.Pattern2> getPatterns() {
        // In live mode the patterns are the ids PatternAdapter lists for EYE_LASHES, each paired
        // with the current sku guid and kept in that order; otherwise the base class supplies
        // them.
        if (skuUnit.isLiveMode()) {
            final List<SkuUnit2.Pattern2> patterns = new ArrayList<>();

            for (final String p : PatternAdapter.getPatternIds(getBeautyMode())) {
                patterns.add(new SkuUnit2.Pattern2(skuUnit.getSkuGuid(), p));
            }

            return patterns;
        } else {
            return super.getPatterns();
        }
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean shouldShowColorPicker) {
        // The sku's sub type picks the adapter: EYELASHES gets EyelashesAdapter, and any other sub
        // type gets the live palette adapter. Both receive shouldShowColorPicker.
        if (ItemSubType.fromName(getBeautyMode(), skuUnit.getSku().getSubType()) == ItemSubType.EYELASHES) {
            return new CameraPaletteAdapter.EyelashesAdapter(getActivity(), shouldShowColorPicker);
        } else {
            return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), shouldShowColorPicker);
        }
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }

    private void setupColorPicker() {

        // The callback reaches back into this panel for its adapters, the picker unit and the
        // effect helpers; pendingItem is its only state of its own.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {

            // Live item replaced by a preview, restored when the preview ends.
            private AtomicReference<DataEditCenter.DataEditItem> pendingItem = new AtomicReference<>();

            @Override
            public Completable onApply() {
                // The apply is tracked against the selected palette's sku guid and guid, then the
                // save Completable, built from the picker's current colors, is returned to the
                // caller.
                final SkuUnit2.Palette uColor = getPaletteAdapter().getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(uColor.getSkuGuid(), uColor.getGuid());

                return buildSaveCompletable();
            }

            @Override
            public void onColorsChanged(List<Color> selectedColors) {
                // The passed list is not used here; the effect is re-applied through
                // reapplyEffect.
                reapplyEffect();
            }

            @Override
            public void onOpen() {
                // Before the picker opens, the live eyelashes colors are stored for their palette
                // and pattern, but only if nothing is stored for that pair yet.
                savePalette();
            }

            @Override
            public void onColorChanged() {
                // This only redraws the palette list; the effect is not re-applied here.
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // currentItem merges stored custom colors into the eyelashes item, so a reset uses
                // those colors; with no colors there is nothing to reset.
                final DataEditCenter.DataEditItem item = currentItem().getEyeLashes();
                final List<Color> itemColors = item.getColors();

                if (CollectionUtils.isEmpty(itemColors)) {
                    return;
                }

                setColorPickerColors(itemColors, item.getIntensity());

                // The busy session is captured now and closed in doFinally, whether the save
                // succeeds or fails.
                final BusySession capture = getBusySession();

                ColorEventTracker.getInstance().trackReset(item.getSku().getGuid(), item.getPaletteGuid());

                // The save runs with the restored colors in the picker; on the main thread the
                // effect is then re-applied, and the subscription is handed to addDisposable.
                addDisposable(buildSaveCompletable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(capture::close)
                                .subscribe(() -> notifyColorsChanged(itemColors), this::logResetFailure)
                );
            }

            // These wrappers declare throws Exception to fit the Action and Consumer method
            // references used in subscribe.
            private void notifyColorsChanged(final List<Color> itemColors) throws Exception {
                onColorsChanged(itemColors);
            }

            private void logResetFailure(Throwable t) throws Exception {
                Log.error("CameraEyelashesPanel", "[onReset] failed.", t);
            }

            @Override
            public void onCompareStart() {
                // The live item is remembered before the stored colors are applied, so the end of
                // the compare can put it back.
                DataEditCenter.DataEditItem item = currentItem().getEyeLashes();
                // With no eyelashes item nothing is remembered, so the matching onCompareEnd also
                // does nothing.
                if (item != null) {
                    pendingItem.set(LiveMakeupDataProvider.getEyeLashesData());
                    trackApplyFuture(applyItem(item));
                }
            }

            @Override
            public void onCompareEnd() {
                // getAndSet(null) consumes the remembered item, so a second end without a new
                // start applies nothing.
                DataEditCenter.DataEditItem item = pendingItem.getAndSet(null);
                if (item != null) {
                    trackApplyFuture(applyItem(item));
                }
            }

            @Override
            public void onRefresh() {
                onColorPickerClosed();
            }

            // Returns the current makeup data with its eyelashes item filled from the provider
            // when it is missing. Both a palette and a pattern must be selected, or the
            // getSelectedItem chains fail.
            DataEditCenter currentItem() {
                final ColorListAdapter.ColorItem colorRow = paletteAdapter.getSelectedItem();
                final YMKPrimitiveData.ColorSample color = colorRow.getPalette().getData();
                final YMKPrimitiveData.Pattern matte =
                        patternAdapter.getSelectedItem().getPattern().getData();
                DataEditCenter editData = LiveMakeupDataProvider.getCurrentMakeupData();
                editData.setEyeLashes(editData.getEyeLashes() != null ? editData.getEyeLashes() : LiveMakeupDataProvider.getEyeLashesData());

                // Colors the user stored for this palette and pattern take precedence.
                List<Color> makeupColors = CustomColorStore.getInstance().getColors(color.getGuid(), matte.getGuid());
                if (!CollectionUtils.isEmpty(makeupColors)) {
                    DataEditCenter.DataEditItem item = editData.getEyeLashes();
                    item.setColors(makeupColors);
                    // Intensity comes from the first stored color; the list is known to be
                    // non-empty here.
                    item.setIntensity(makeupColors.get(0).getIntensity());
                    editData.setEyeLashes(item);
                }
                return editData;
            }

            ListenableFuture<ApplyEffectCtrl.EffectTask> applyItem(DataEditCenter.DataEditItem item) {
                final List<Color> makeupColors = item.getColors();

                // A null or empty list is rejected, since get(0) below needs a first color.
                if (CollectionUtils.isEmpty(makeupColors)) {
                    resetEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // These are the same Color objects passed to the builder, so every applied color
                // carries the first color's intensity. For example, intensities 60 and 40 both
                // become 60.
                setColorPickerColors(makeupColors, makeupColors.get(0).getIntensity());

                final ApplyEffectCtrl.EffectBuilder ctrlBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(item.getPatternGuid())
                        .setPaletteGuid(item.getPaletteGuid())
                        .setColors(makeupColors)
                        .setOptions(makeupCtrl.getConfig());

                // The live setting is recorded before the task is applied, as in applyEffect.
                PanelDataCenter.setLiveSetting(getBeautyMode(), ctrlBuilder.buildSetting(0));

                final ApplyEffectCtrl.EffectTask ctrl = ctrlBuilder.build();

                return cameraHost.getApplyEffectCtrl().apply(ctrl);
            }

            void savePalette() {
                DataEditCenter.DataEditItem currentItem = LiveMakeupDataProvider.getEyeLashesData();
                // Nothing is saved when an entry for this palette and pattern exists, so an
                // earlier custom color set is not overwritten.
                if (!CustomColorStore.getInstance().contains(currentItem.getPaletteGuid(), currentItem.getPatternGuid())) {
                    // This lookup uses the palette guid alone, so an entry saved under another
                    // pattern of the same palette can supply the color order.
                    CustomColorStore.Entry existed = CustomColorStore.getInstance().getEntry(currentItem.getPaletteGuid());
                    ImmutableList.Builder<Color> listBuilder = ImmutableList.builder();
                    List<Color> fixedOrderColors;
                    // An entry stored under the same palette keeps its color order when it has as
                    // many colors as the current item; the colors are copied and each gets the
                    // item's intensity.
                    if (existed != null && existed.getColors().size() == currentItem.getColors().size()) {
                        // use the existed sort to save.
                        fixedOrderColors = existed.getColors();
                    } else {
                        fixedOrderColors = currentItem.getColors();
                    }
                    // Each stored color is a new Color built from the source, and only the new one
                    // gets the item's intensity. For example, two colors with an item intensity of
                    // 70 are stored as two colors at 70.
                    for (int i = 0; i < fixedOrderColors.size(); i++) {
                        Color color = new Color(fixedOrderColors.get(i));
                        color.setIntensity(currentItem.getIntensity());
                        listBuilder.add(color);
                    }
                    CustomColorStore.Entry makeup = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(currentItem.getPaletteGuid())
                            .setPatternGuid(currentItem.getPatternGuid())
                            .setColors(listBuilder.build())
                            .build();
                    CustomColorStore.getInstance().save(makeup);
                }
            }

            Completable buildSaveCompletable() {
                // When a palette is selected, its item takes the picker's colors and its row is
                // redrawn before the save.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());

                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                // The save needs a selected palette and pattern; without one these calls fail.
                final YMKPrimitiveData.ColorSample color = getPaletteAdapter().getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern lod = getPatternAdapter().getSelectedItem().getPattern().getData();

                // The custom palette is applied for EYE_LASHES to the look that LiveLookManager
                // reports as current, using the selected palette and pattern data.
                return PanelDataCenter.applyCustomPalette(color,
                        lod,
                        LiveLookManager.getInstance().getCurrentLook(),
                        getBeautyMode());
            }

        });

    }

    @Override
    void onSkuSelected(final SkuMetadata skuMetadata) {
        // The sku's metadata flag turns the picker on or off for each sku.
        colorPickerUnit.setEnabled(skuMetadata.isColorPickerEnabled());
    }

    @Override
    protected void hideColorPicker() {
        // Hiding only disables the picker unit.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        final List<Color> makeupColor;
        // The source of the colors depends on whether the color picker sku downloader is enabled.
        // Either way the list needs a first element, because get(0) follows.
        if (SkuDownloader.ColorPickerSkuDownloader.isEnabled()) {
            makeupColor = getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            makeupColor = fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        setColorPickerColors(makeupColor, makeupColor.get(0).getIntensity());
    }

    /**
     * Every color's intensity is set to alpha in place, which changes the caller's Color objects,
     * and the list then goes to the picker, which is enabled. A null or empty list disables the
     * picker instead.
     */
    private void setColorPickerColors(List<Color> makeupColor, int alpha) {
        if (!CollectionUtils.isEmpty(makeupColor)) {
            for (Color color : makeupColor) {
                color.setIntensity(alpha);
            }
            colorPickerUnit.setColors(makeupColor);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }
}
