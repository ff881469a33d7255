/*
 * Drives the live-camera eyebrow try-on panel: a shape (pattern) list, a colour (palette) list, a
 * colour-intensity seek bar, a shape seek bar and a colour picker that can adjust brow position,
 * thickness and intensity. Taps and seek-bar moves lead to applyEffect or buildApplyEffect, which
 * combine the selected pattern and palette, the slider values and the current EyebrowParams into
 * an effect task for the camera's ApplyEffectCtrl. Two pieces of state are shared across the
 * methods: eyebrowParams, holding the brow geometry in effect units, and patternMap, whose THREE_D
 * entry holds the (colour, shape) slider pair. The order of setup matters: onActivityCreated
 * builds the seek bars and then the picker, and onPanelReady fills patternMap, so slider writes
 * made before onPanelReady are dropped. Custom picker colours are kept in CustomColorStore and
 * written back through PanelDataCenter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.RxObservers;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState.PaletteInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SliderValueConverter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows.EyebrowsPanel;

/**
 * Eyebrow version of the camera pattern/palette panel. It supplies the adapters, triggers and
 * layout, and adds eyebrow geometry on top of the shared colour handling.
 */
public class LiveEyebrowPanel extends CameraPatternPalettePanel {
    /**
     * First seek bar. Its progress becomes the colour's alpha in applyEffect and the first value
     * of the THREE_D patternMap entry.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Second seek bar. Its progress is passed as the shape in applyEffect and is the second value
     * of the THREE_D patternMap entry. Several paths set it to the eyebrow mode value.
     */
    private SeekBarUnit shapeSeekBar;
    /**
     * Created in setupVideoConsultationColors during onActivityCreated and null before that, so
     * applyColors, hideColorPicker and applyEffect must not run earlier.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Starts at the ORIGINAL eyebrow mode's values. applyEyebrowValues, applyBrowValues and
     * applyColorsAndSku replace the whole object, while restoreParams overwrites its fields in
     * place.
     */
    private LiveEyebrowPanel.EyebrowParams eyebrowParams = new LiveEyebrowPanel.EyebrowParams(YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity());
    /**
     * Only the THREE_D key is ever inserted, by restoreParams. putPatternParams only replaces keys
     * that are already present, so the map stays empty and the slider writes do nothing until
     * onPanelReady has run.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap = new EnumMap<>(EyebrowsPanel.PatternMode.class);

    /**
     * Builds an EyebrowSetting from eyebrowParams plus the shape bar, and takes the colour from
     * getDefaultColorItem with the colour bar as its alpha. It records the setting as the live
     * setting for EYE_BROW and then submits the task. The seek-bar listeners call this on every
     * user move and ignore the returned future.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        // A selected position of -1 means no pattern (or no colour) is chosen; the effect is cleared and a failed
        // future returned so callers never submit an empty setting.
        if (this.patternAdapter.getSelectedPosition() == -1 || !this.paletteAdapter.hasSelection()) {
            this.clearEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("can't find valid pattern in the pattern list"));
        } else {
            final String skuId = this.paletteAdapter.getSelectedItem().getGuid();
            final String patternId = this.patternAdapter.getSelectedItem().getGuid();
            final YMKPrimitiveData.Color makeupColor = getDefaultColorItem(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
            // getDefaultColorItem may yield null. The effect is cleared here too, so no stale brow
            // stays on screen.
            if (makeupColor == null) {
                this.clearEffect();
                return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
            } else {
                // The returned colour object itself is changed. For example, a colour-bar progress
                // of 60 sets its alpha to 60 before it is placed in the builder.
                makeupColor.setAlpha(this.colorSeekBar.getProgress());
                EyebrowSetting effectParams = (new EyebrowSetting.Builder()).setPositionX(this.eyebrowParams.positionX).setPositionY(this.eyebrowParams.positionY).setWidth(this.eyebrowParams.width).setHeight(this.eyebrowParams.height).setShape(this.shapeSeekBar.getProgress()).setThickness(this.eyebrowParams.thickness).setIntensity(this.eyebrowParams.intensity).build();
                ApplyEffectCtrl.EffectBuilder builder = this.cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(this.getBeautyMode()).setSkuSetGuid(patternId).setPatternGuid(skuId).setColors(Collections.singletonList(makeupColor)).setSession(this.makeupCtrl.getConfig()).setEyebrowSetting(effectParams);
                // The live setting is recorded from the same builder before build(), so the stored
                // setting and the submitted task carry the same values.
                PanelDataCenter.setLiveSetting(this.getBeautyMode(), builder.buildSetting(0));
                ApplyEffectCtrl.EffectTask result = builder.build();
                ListenableFuture<ApplyEffectCtrl.EffectTask> future = this.cameraHost.getApplyEffectCtrl().apply(result);
                // While the picker is open its colour list is left as the user edits it.
                // Otherwise, once the effect completes, the picker is reloaded with the applied
                // colour on the main thread.
                if (!this.colorPicker.isVisible()) {
                    AsyncHelper.addCallback(future, new ResultCallback2<ApplyEffectCtrl.EffectTask>() {
                        @Override
                        public void onComplete() {
                            LiveEyebrowPanel.this.applyColors(Collections.singletonList(makeupColor));
                        }
                    }, CallingThread.MAIN);
                }

                return future;
            }
        }
    }

    /** The first shape: the shape list starts with its none item. */
    @Override
    protected int getDefaultPatternIndex() {
        return 1;
    }

    @Override
    protected int getLayoutResId() {
        // The video and camera layouts differ only by resource here. The seek bars and lists are
        // looked up from whichever one is inflated.
        return this.cameraHost.isVideoMode() ? R.layout.panel_unit_live_2gridview_video_seekbar : R.layout.panel_unit_live_2gridview_camera_seekbar;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView pattern_list, boolean isDownloadEnabled) {
        return new CameraPatternAdapter.LiveEyebrowPatternAdapter(this, pattern_list, isDownloadEnabled);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean isDownloadEnabled) {
        return new CameraPaletteAdapter.LiveSkuPaletteAdapter(this.getActivity(), isDownloadEnabled);
    }

    /**
     * Registers one listener per pattern view type. Each listener consumes the tap (it returns
     * true) but does nothing if the tapped row is already selected or the panel is busy.
     */
    @Override
    protected void setupPatternTriggers() {
        // The none row removes the eyebrow: it updates the selection UI first, then clears the
        // effect and pushes an empty live effect.
        this.patternAdapter.setOnTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
                if (vh.getPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition()) {
                    return true;
                } else if (LiveEyebrowPanel.this.panelState.isBusy()) {
                    return true;
                } else {
                    LiveBaseFragment.logTryoutShown();
                    LiveEyebrowPanel.this.selectPatternItem(vh.getPosition());
                    LiveEyebrowPanel.this.clearEffect();
                    LiveEyebrowPanel.this.applyLiveEffect("", "", "");
                    return true;
                }
            }
        });
        // The original row and the ordinary pattern rows share the same path through
        // onPatternSelected.
        this.patternAdapter.setOnTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
                if (vh.getPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition()) {
                    return true;
                } else if (LiveEyebrowPanel.this.panelState.isBusy()) {
                    return true;
                } else {
                    LiveBaseFragment.logTryoutShown();
                    LiveEyebrowPanel.this.onPatternSelected(vh.getPosition());
                    return true;
                }
            }
        });
        this.patternAdapter.setOnTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
                if (vh.getPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition()) {
                    return true;
                } else if (LiveEyebrowPanel.this.panelState.isBusy()) {
                    return true;
                } else {
                    LiveBaseFragment.logTryoutShown();
                    LiveEyebrowPanel.this.onPatternSelected(vh.getPosition());
                    return true;
                }
            }
        });
    }

    /**
     * Moves the pattern selection to the none row and clears the palette and sku-unit selections,
     * so no colour remains chosen. In ball mode it also re-enables the add-to-cart state, and it
     * hides the picker.
     */
    private void selectPatternItem(int position) {
        this.patternAdapter.setSelectedPosition(position);
        this.paletteAdapter.clearSelection();
        this.updatePreview();
        this.refreshSelectionUi();
        this.skuUnit.clearSelection();
        if (this.isBallMode) {
            this.setAddToCartState(true);
        }

        this.hideColorPicker();
        // Under video consultation the pattern list is queried again on the database scheduler and
        // handed to the pattern adapter. The result is not used on this path.
        if (VideoConsultationUtility.isEnabled()) {
            LiveEyebrowPanel eyebrowPanel = this;
            Single.fromCallable((Callable<List>) this::getPatterns)
                    .subscribeOn(YmkDatabaseHelper.queryScheduler)
                    .flatMap((Function) ((Function<List, SingleSource>) list -> {
                return eyebrowPanel.applyColorList(list);
            }))
                    .subscribe(RxObservers.empty());
        }
    }

    /**
     * Hands the queried list to the pattern adapter. The Single it returns is what the flatMap
     * above waits on.
     */
    private SingleSource applyColorList(List list) throws Exception {
        return patternAdapter.loadPatterns(list);
    }

    /**
     * Palette taps use the same guards as pattern taps: a repeat tap on the selected row or a tap
     * while busy is consumed and ignored.
     */
    @Override
    void setupPaletteTriggers() {
        this.paletteAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
                if (vh.getPosition() == LiveEyebrowPanel.this.paletteAdapter.getSelectedPosition()) {
                    return true;
                } else if (LiveEyebrowPanel.this.panelState.isBusy()) {
                    return true;
                } else {
                    LiveBaseFragment.logTryoutShown();
                    LiveEyebrowPanel.this.onPaletteSelected(vh.getPosition());
                    return true;
                }
            }
        });
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeBrowData();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    /**
     * The seek bars must exist before the picker is set up, because setupVideoConsultationColors
     * ends by passing both of them to the picker.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.createSeekBars();
        this.setupVideoConsultationColors();
    }

    /**
     * Creates the colour picker with a callback that links picker actions to the panel. The
     * callback handles confirm, reset, compare, brow-value changes and colour edits, and it reads
     * and writes the shared eyebrow data and the custom colour store.
     */
    private void setupVideoConsultationColors() {
        this.colorPicker = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // Eyebrow data saved at compare start so that compare end can reapply it. It is only
            // ever assigned, never cleared, so it keeps the last saved item.
            private DataEditCenter.EyebrowData savedItem;

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> availableColor) {
                LiveEyebrowPanel.this.loadColorPicker();
            }

            @Override
            public Completable applyBrowValues(int positionX, int positionY, int intensity, int thickness, int intensity2) {
                DataEditCenter.EyebrowData eyeBrowData = LiveMakeupDataProvider.getEyeBrowData();
                if (!TextUtils.isEmpty(eyeBrowData.getSkuId()) && !TextUtils.isEmpty(eyeBrowData.getPatternGuid())) {
                    LiveEyebrowPanel.this.shapeSeekBar.setProgressValue(intensity);
                    LiveEyebrowPanel.this.eyebrowParams = new EyebrowParams(intensity, SliderValueConverter.toValue(positionX), SliderValueConverter.toValue(positionY), LiveEyebrowPanel.this.eyebrowParams.width, LiveEyebrowPanel.this.eyebrowParams.height, SliderValueConverter.toValue(thickness), SliderValueConverter.toValue(intensity2));
                    // The new values are copied into the shared eyebrow data, so toPaletteInfo
                    // below and later onConfirm calls see them.
                    eyeBrowData.setMode(LiveEyebrowPanel.this.eyebrowParams.mode);
                    eyeBrowData.setPositionX(LiveEyebrowPanel.this.eyebrowParams.positionX);
                    eyeBrowData.setPositionY(LiveEyebrowPanel.this.eyebrowParams.positionY);
                    eyeBrowData.setThickness(LiveEyebrowPanel.this.eyebrowParams.thickness);
                    eyeBrowData.setIntensity(LiveEyebrowPanel.this.eyebrowParams.intensity);
                    return PanelDataCenter.updatePaletteInfo(eyeBrowData.getSkuId(), eyeBrowData.getPatternGuid(), this.toPaletteInfo(eyeBrowData));
                } else {
                    // With nothing selected nothing is persisted, and an already-completed
                    // Completable is returned.
                    return Completable.complete();
                }
            }

            private PaletteInfo toPaletteInfo(DataEditCenter.EyebrowData eyeBrowData) {
                return this.toPaletteInfo(eyeBrowData.getMode(), eyeBrowData.getPositionX(), eyeBrowData.getPositionY(), eyeBrowData.getWidth(), eyeBrowData.getHeight(), eyeBrowData.getShape(), eyeBrowData.getThickness(), eyeBrowData.getIntensity());
            }

            // The PaletteInfo argument order here is positional: mode, positionX, width, height,
            // then positionY, shape, thickness and intensity, with empty strings in the other
            // slots.
            private PaletteInfo toPaletteInfo(int mode, int positionX, int positionY, int width, int height, int shape, int thickness, int intensity) {
                return new PaletteInfo("", "", "", "", "", String.valueOf(mode), String.valueOf(positionX), String.valueOf(width), String.valueOf(height), String.valueOf(positionY), String.valueOf(shape), String.valueOf(thickness), String.valueOf(intensity), "");
            }

            @Override
            public Completable onApply() {
                SkuUnit2.Palette paletteSku = LiveEyebrowPanel.this.paletteAdapter.getSelectedItem().getPalette();
                ColorEventTracker.getInstance().trackApply(paletteSku.getSkuGuid(), paletteSku.getGuid());
                return this.buildSelectionCompletable();
            }

            @Override
            public void onOpen() {
                // Opening stores the same entry as confirm, so the current colors are kept in the
                // picker store either way.
                this.onConfirm();
            }

            @Override
            public void onColorChanged() {
                LiveEyebrowPanel.this.paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                DataEditCenter.EyebrowData copied = this.getCurrentItem().getEyebrow();
                if (copied != null && !CollectionUtils.isEmpty(copied.getColors())) {
                    final SkuUnit2.Palette paletteSku = LiveEyebrowPanel.this.paletteAdapter.getSelectedItem().getPalette();
                    final SkuUnit2.Pattern2 patternSku = LiveEyebrowPanel.this.patternAdapter.getSelectedItem().getPattern();
                    final List<YMKPrimitiveData.Color> colors = copied.getColors();
                    BusySession session = LiveEyebrowPanel.this.getBusySession();
                    ColorEventTracker.getInstance().trackApply(paletteSku.getSkuGuid(), paletteSku.getGuid());
                    // defer postpones the work until subscription, so nothing runs if the
                    // disposable is cleared first.
                    LiveEyebrowPanel.this.addDisposable(Completable.defer(() -> {
                        return this.applyColorsAndSku(colors, copied, paletteSku, patternSku);
                    }).andThen(Completable.defer(() -> {
                        return this.buildEntryCompletable(paletteSku);
                    }))
                            .observeOn(AndroidSchedulers.mainThread()).doFinally(session::close)
                            .subscribe(() -> {
                                this.applySkuAndPattern(paletteSku);
                            }, MainScheduler.ERROR_CONSUMER));
                }
            }

            // With colours present, this restores the shape bar and eyebrowParams from the copy,
            // keeping the current width, height, thickness and intensity. It loads the colours
            // into the picker and then applies the custom palette. The picker reload and the store
            // marking run after that, on the main thread.
            private CompletableSource applyColorsAndSku(List colors, DataEditCenter.EyebrowData copied, SkuUnit2.Palette paletteSku, SkuUnit2.Pattern2 patternSku) throws Exception {
                if (!CollectionUtils.isEmpty(colors)) {
                    LiveEyebrowPanel.this.shapeSeekBar.setProgressValue(copied.getMode());
                    LiveEyebrowPanel.this.eyebrowParams = new EyebrowParams(copied.getMode(), copied.getPositionX(), copied.getPositionY(), LiveEyebrowPanel.this.eyebrowParams.width, LiveEyebrowPanel.this.eyebrowParams.height, LiveEyebrowPanel.this.eyebrowParams.thickness, LiveEyebrowPanel.this.eyebrowParams.intensity);
                    LiveEyebrowPanel.this.applyColors(copied.getColors());
                    return this.buildSelectionCompletable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> {
                                this.applyColorsOnly(colors, paletteSku, patternSku);
                            }));
                } else {
                    return Completable.complete();
                }
            }

            // onColorsChanged ignores its argument and reloads the picker from the sku unit, and
            // the palette/pattern pair is then marked as applied in the store.
            private void applyColorsOnly(List colors, SkuUnit2.Palette paletteSku, SkuUnit2.Pattern2 patternSku) {
                onColorsChanged(colors);
                CustomColorStore.getInstance().markApplied(paletteSku.getGuid(), patternSku.getGuid());
            }

            // If no entry is stored for the palette guid, the callable returns null, so the Maybe
            // completes empty and no palette info is written.
            private CompletableSource buildEntryCompletable(SkuUnit2.Palette paletteSku) throws Exception {
                return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance().getEntry(paletteSku.getGuid())).flatMapCompletable(entry -> {
                    return applyEntry(entry);
                });
            }

            private CompletableSource applyEntry(CustomColorStore.Entry entry) throws Exception {
                return PanelDataCenter.updatePaletteInfo(entry.getPatternGuid(), entry.getPaletteGuid(), PanelDataCenter.createPaletteInfo((Iterable)entry.getColors()));
            }

            // Removes the store entries for this palette guid once the reset chain has finished.
            private void applySkuAndPattern(SkuUnit2.Palette paletteSku) throws Exception {
                CustomColorStore.getInstance().removeEntries(paletteSku.getGuid());
            }

            @Override
            public void onCompareStart() {
                DataEditCenter.EyebrowData copied = this.getCurrentItem().getEyebrow();
                if (copied != null) {
                    // The current eyebrow data is saved before the stored copy is applied, so the
                    // end of the compare can bring it back.
                    this.savedItem = LiveMakeupDataProvider.getEyeBrowData();
                    LiveEyebrowPanel.this.trackApplyFuture(this.buildApplyFuture(copied));
                }

            }

            @Override
            public void onCompareEnd() {
                // Ending a compare before its start has saved an item does nothing.
                if (this.savedItem != null) {
                    // Reapplies the eyebrow data saved at compare start through the same
                    // buildApplyFuture path.
                    LiveEyebrowPanel.this.trackApplyFuture(this.buildApplyFuture(this.savedItem));
                }

            }

            @Override
            public void onRefresh() {
                LiveEyebrowPanel.this.onColorPickerClosed();
            }

            // Sets the colour bar from the intensity of the picker's selected colour; for example,
            // a selected colour with intensity 70 sets progress 70. The selected index must lie
            // within the picker's colour list. It then copies the picker colours into the selected
            // palette item and reselects the same row to refresh it. Both adapters must have a
            // selection for the final call.
            Completable buildSelectionCompletable() {
                LiveEyebrowPanel.this.colorSeekBar.setProgressValue(LiveEyebrowPanel.this.colorPicker.getColors().get(LiveEyebrowPanel.this.colorPicker.getSelectedIndex()).getIntensity());
                if (LiveEyebrowPanel.this.paletteAdapter.hasSelection()) {
                    LiveEyebrowPanel.this.paletteAdapter.getSelectedItem().setColors(LiveEyebrowPanel.this.colorPicker.getColors());
                    LiveEyebrowPanel.this.paletteAdapter.setSelectedPosition(LiveEyebrowPanel.this.paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyCustomPalette(LiveEyebrowPanel.this.paletteAdapter.getSelectedItem().getPalette().getData(), LiveEyebrowPanel.this.patternAdapter.getSelectedItem().getPattern().getData(), LiveLookManager.getInstance().getCurrentLook(), LiveEyebrowPanel.this.getBeautyMode());
            }

            // With no store entry for the selected palette, this returns a fresh DataEditCenter.
            // Otherwise it takes the current makeup data and overwrites the eyebrow with the
            // stored colours and the entry's palette info values. The weight comes from the first
            // colour's intensity, so intensity 80 gives 80.0f.
            DataEditCenter getCurrentItem() {
                YMKPrimitiveData.ColorSample colorSample = LiveEyebrowPanel.this.paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.Pattern palette = LiveEyebrowPanel.this.patternAdapter.getSelectedItem().getPattern().getData();
                CustomColorStore.Entry entry = CustomColorStore.getInstance().getEntry(colorSample.getGuid());
                if (entry == null) {
                    return new DataEditCenter();
                } else {
                    DataEditCenter original = LiveMakeupDataProvider.getCurrentMakeupData();
                    PaletteInfo info = entry.getPaletteInfo();
                    List<YMKPrimitiveData.Color> colors = CustomColorStore.getInstance().getColors(colorSample.getGuid(), palette.getGuid());
                    // When no colours are stored for the palette and pattern pair, the makeup data
                    // is returned with its eyebrow unchanged.
                    if (!CollectionUtils.isEmpty(colors)) {
                        DataEditCenter.EyebrowData eb = original.getEyebrow();
                        eb.setColors(colors);
                        eb.setWeight((float)colors.get(0).getIntensity());
                        eb.setPositionX(info.getPositionX());
                        eb.setPositionY(info.getPositionY());
                        eb.setShape(info.getMode());
                        eb.setThickness(info.getThickness());
                        eb.setIntensity(info.getIntensity());
                        original.setEyebrow(eb);
                    }

                    return original;
                }
            }

            // Saves a store entry only when the store does not yet hold this pair. It reuses the
            // colours already stored under the pattern guid when their count matches the
            // eyebrow's, and otherwise uses the eyebrow's own colours.
            void onConfirm() {
                DataEditCenter.EyebrowData eye = LiveMakeupDataProvider.getEyeBrowData();
                if (!CustomColorStore.getInstance().contains(eye.getPatternGuid(), eye.getSkuId())) {
                    CustomColorStore.Entry entry = CustomColorStore.getInstance().getEntry(eye.getPatternGuid());
                    ImmutableList.Builder builder = ImmutableList.builder();
                    List<YMKPrimitiveData.Color> colors;
                    if (entry != null && entry.getColors().size() == eye.getColors().size()) {
                        colors = entry.getColors();
                    } else {
                        colors = eye.getColors();
                    }

                    for(int i = 0; i < colors.size(); ++i) {
                        // Each colour is rebuilt as a new Color before setAlpha. Every saved
                        // colour gets the eyebrow intensity as its alpha, so with intensity 50 all
                        // of them have alpha 50.
                        YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(colors.get(i));
                        color.setAlpha(eye.getIntensity());
                        builder.add(color);
                    }

                    CustomColorStore.Entry entryx = (new CustomColorStore.Entry.Builder()).setBeautyMode(LiveEyebrowPanel.this.getBeautyMode()).setPaletteGuid(eye.getPatternGuid()).setPatternGuid(eye.getSkuId()).setColors(builder.build()).setPaletteInfo(this.toPaletteInfo(eye)).build();
                    CustomColorStore.getInstance().save(entryx);
                }

            }

            // A null colour list clears the effect and returns a failed future. Otherwise the
            // picker is updated from the data, and an EffectParams-based task is built, recorded
            // as the live setting and submitted. applyEffect builds an EyebrowSetting from the
            // sliders instead.
            private ListenableFuture<ApplyEffectCtrl.EffectTask> buildApplyFuture(DataEditCenter.EyebrowData copied) {
                List<YMKPrimitiveData.Color> color = copied.getColors();
                if (color == null) {
                    LiveEyebrowPanel.this.clearEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    LiveEyebrowPanel.this.applyEyebrowItem(copied);
                    EffectParams p = (new EffectParams.Builder()).setBeautyMode(LiveEyebrowPanel.this.getBeautyMode()).setPatternId(copied.getPatternGuid()).setSkuId(copied.getSkuId()).setPositionX(copied.getPositionX()).setMode(copied.getMode()).setPositionY(copied.getPositionY()).setWidth(copied.getWidth()).setHeight(copied.getHeight()).setThickness(copied.getThickness()).setIntensity(copied.getIntensity()).build();
                    ApplyEffectCtrl.EffectBuilder builder = LiveEyebrowPanel.this.cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(LiveEyebrowPanel.this.getBeautyMode()).setSkuSetGuid(copied.getSkuId()).setPatternGuid(copied.getPatternGuid()).setColors(color).setSession(LiveEyebrowPanel.this.makeupCtrl.getConfig()).setEffectParams(p);
                    PanelDataCenter.setLiveSetting(LiveEyebrowPanel.this.getBeautyMode(), builder.buildSetting(0));
                    ApplyEffectCtrl.EffectTask result = builder.build();
                    return LiveEyebrowPanel.this.cameraHost.getApplyEffectCtrl().apply(result);
                }
            }
        });
        // The shape bar is passed first and the colour bar second.
        this.colorPicker.setSeekBars(this.shapeSeekBar, this.colorSeekBar);
    }

    @Override
    protected void hideColorPicker() {
        super.hideColorPicker();
        // Besides the base hide, the picker itself is disabled so its controls stop acting on the
        // effect.
        this.colorPicker.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        // The colour list source depends on whether the colour-picker sku downloader is enabled.
        // Either list then goes through applyColors, which may enable or disable the picker.
        this.applyColors(SkuDownloader.ColorPickerSkuDownloader.isEnabled() ? getColorListWithDefaults(this.skuUnit, this.getBeautyMode(), this.paletteAdapter) : fillDefaultColors(this.skuUnit, this.getBeautyMode(), this.paletteAdapter));
    }

    /**
     * Loads the eyebrow's colours into the picker, then its brow values. Positions, thickness and
     * intensity are converted to slider progress, while the mode in the third slot is passed as
     * is.
     */
    private void applyEyebrowItem(DataEditCenter.EyebrowData eyebrow) {
        this.applyColors(eyebrow.getColors());
        this.colorPicker.setBrowValues(SliderValueConverter.toProgress(eyebrow.getPositionX()), SliderValueConverter.toProgress(eyebrow.getPositionY()), eyebrow.getMode(), SliderValueConverter.toProgress(eyebrow.getThickness()), SliderValueConverter.toProgress(eyebrow.getIntensity()));
    }

    /**
     * A null or empty list disables the picker. A non-empty list enables it, but updateSliderState
     * may disable it again when the palette is not adjustable.
     */
    private void applyColors(List<YMKPrimitiveData.Color> colors) {
        if (!CollectionUtils.isEmpty(colors)) {
            this.colorPicker.setColors(colors);
            this.colorPicker.setEnabled(true);
            this.updateSliderState();
        } else {
            this.colorPicker.setEnabled(false);
        }

    }

    /**
     * Picker availability follows the palette's adjustable attribute. The values use the same slot
     * order as applyEyebrowItem: converted positions, the shape bar's raw progress in the third
     * slot, then eyebrowParams thickness and intensity converted to progress.
     */
    private void updateSliderState() {
        boolean visible = this.skuUnit.getPalette().getData().getAttributes().isAdjustable();
        this.colorPicker.setEnabled(visible);
        if (visible) {
            int positionX = SliderValueConverter.toProgress(this.eyebrowParams.positionX);
            int positionY = SliderValueConverter.toProgress(this.eyebrowParams.positionY);
            int thickness = this.shapeSeekBar.getProgress();
            int intensity = SliderValueConverter.toProgress(this.eyebrowParams.thickness);
            int alpha = SliderValueConverter.toProgress(this.eyebrowParams.intensity);
            this.colorPicker.setBrowValues(positionX, positionY, thickness, intensity, alpha);
        }

    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        this.colorPicker.setSkuGuid(sku.getGuid());
    }

    /**
     * The seek bars are registered with the sku unit after the base class has prepared it.
     * restoreParams then seeds the THREE_D slider pair and, for 3D data, eyebrowParams.
     */
    @Override
    public void onPanelReady() {
        super.onPanelReady();
        this.skuUnit.addSeekBars(this.colorSeekBar, this.shapeSeekBar);
        restoreParams(this.patternMap, this.eyebrowParams);
    }

    /**
     * With purchase false, buildApplyEffect runs in UI-only mode and restores the stored slider
     * pair. With purchase true, the sliders reset to the ORIGINAL defaults and the mask values are
     * applied. The panel is refreshed only after both steps complete.
     */
    @Override
    protected void updateMenu(final boolean purchase) {
        LiveEyebrowPanel eyebrowPanel = this;
        addDisposable(initRecyclerViews().andThen(buildApplyEffect(true, !purchase)).subscribe(()-> {
            eyebrowPanel.refreshColorOnly(purchase);
        }, io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    private void refreshColorOnly(boolean purchase) throws Exception {
        this.refreshPanel(purchase);
    }

    /**
     * Order matters here. The pattern is set on the sku unit before ensurePaletteSelection so the
     * palette matches it. The palette's colours reach the picker and sku unit before
     * buildApplyEffect(true, false) resets the sliders to the ORIGINAL defaults and applies the
     * mask values.
     */
    @Override
    public void onPatternSelected(int position) {
        this.patternAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.scrollToPosition(this.getPatternRecyclerView(), position);
        this.skuUnit.setPattern(this.patternAdapter.getSelectedItem().getPattern());
        this.ensurePaletteSelection();
        if (this.paletteAdapter.hasSelection()) {
            SkuUnit2.Palette paletteSku = this.paletteAdapter.getSelectedItem().getPalette();
            this.applyColors(paletteSku.getColors());
            this.skuUnit.setPalette(paletteSku);
        }

        LiveEyebrowPanel eyebrowPanel = this;
        addDisposable(buildApplyEffect(true, false).subscribe(()-> {
            eyebrowPanel.onColorAppliedSafe();
        }, io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    /**
     * Runs after the slider and mask values are applied. The preview and picker reload use the new
     * eyebrow values, and the purchase bar is refreshed only in ball or video mode.
     */
    private void onColorAppliedSafe() throws Exception {
        this.updatePreview();
        this.loadColorPicker();
        this.applyCurrentSelection();
        if (this.isBallMode || this.isVideoMode) {
            this.updatePurchaseBottomBar();
        }
    }

    /**
     * applyPattern is true only when the chosen palette differs from the one the current look
     * applied for EYE_BROW. Reselecting the applied palette therefore keeps the stored slider pair
     * instead of resetting it to the defaults.
     */
    @Override
    public void onPaletteSelected(int position) {
        this.selectPalette(position);
        this.markUserSelected();
        LiveEyebrowPanel eyebrowPanel = this;
        addDisposable(buildApplyEffect(!this.skuUnit.getPalette().getGuid().equals(LiveLookManager.getInstance().getAppliedGuid(this.getBeautyMode())), false).subscribe(() -> {
            eyebrowPanel.onPaletteSelectedSafe();
        }, io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    /**
     * The pattern list is reloaded for the new palette before the picker and current selection are
     * refreshed.
     */
    private void onPaletteSelectedSafe() throws Exception {
        this.updatePreview();
        LiveEyebrowPanel eyebrowPanel = this;
        this.reloadPatterns().subscribe(RxObservers.onComplete(() -> {
            eyebrowPanel.refreshAfterPaletteSelect();
        }));
    }

    private void refreshAfterPaletteSelect() throws Exception {
        this.loadColorPicker();
        this.applyCurrentSelection();
        if (this.isBallMode || this.isVideoMode) {
            this.updatePurchaseBottomBar();
        }

    }

    /**
     * Seeds the THREE_D entry from the current eyebrow data. With a 3D effect and a pattern guid,
     * the entry holds (intensity, mode) and every eyebrowParams field is overwritten in place.
     * With non-3D data, or no effect, the entry holds the ORIGINAL colour intensity and mode, and
     * eyebrowParams is left unchanged.
     */
    public static void restoreParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap, LiveEyebrowPanel.EyebrowParams parms) {
        DataEditCenter.EyebrowData eyebrowData = LiveMakeupDataProvider.getEyeBrowData();
        if (eyebrowData.hasEffect() && eyebrowData.getPatternGuid() != null) {
            boolean isThreeDMode = eyebrowData.isThreeD();
            int alpha = eyebrowData.getIntensity();
            int secondarySelection = isThreeDMode ? eyebrowData.getMode() : eyebrowData.getMode();
            EyebrowsPanel.PatternValues threeDPatternValues = new EyebrowsPanel.PatternValues(!isThreeDMode ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : alpha, !isThreeDMode ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : secondarySelection);
            patternMap.put(EyebrowsPanel.PatternMode.THREE_D, threeDPatternValues);
            if (isThreeDMode) {
                parms.mode = eyebrowData.getMode();
                parms.positionX = eyebrowData.getPositionX();
                parms.positionY = eyebrowData.getPositionY();
                parms.width = eyebrowData.getWidth();
                parms.height = eyebrowData.getHeight();
                parms.thickness = eyebrowData.getThickness();
                parms.intensity = eyebrowData.getIntensity();
            }
        } else {
            EyebrowsPanel.PatternValues threeDPatternValues = new EyebrowsPanel.PatternValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode());
            patternMap.put(EyebrowsPanel.PatternMode.THREE_D, threeDPatternValues);
        }

    }

    private boolean isLiveDataUsed() {
        return this.skuUnit.isLiveMode();
    }

    /**
     * Only replaces an existing key, so calls before restoreParams, or for other modes, are
     * silently dropped. Callers pass the colour value first and the shape value second.
     */
    public static void putPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap, EyebrowsPanel.PatternMode patternMode, int mode, int value) {
        if (patternMap.containsKey(patternMode)) {
            patternMap.put(patternMode, new EyebrowsPanel.PatternValues(mode, value));
        }

    }

    /**
     * A missing mode falls back to the THREE_D entry. It returns null if that entry is also
     * absent, for example before onPanelReady.
     */
    public static EyebrowsPanel.PatternValues getPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap, EyebrowsPanel.PatternMode patternMode) {
        if (patternMap.containsKey(patternMode)) {
            return patternMap.get(patternMode);
        } else {
            return patternMap.get(EyebrowsPanel.PatternMode.THREE_D);
        }
    }

    /**
     * Sets the slider pair and, unless updateUiOnly is set, the eyebrow geometry. It returns at
     * once when the palette is not adjustable. The geometry comes from the palette's first mask,
     * from stored palette info, or from a stored intensity when the palette has no masks. The pair
     * is written back to patternMap before any branch.
     */
    private Completable buildApplyEffect(boolean applyPattern, boolean updateUiOnly) {
        if (!this.skuUnit.getPalette().getData().getAttributes().isAdjustable()) {
            return Completable.complete();
        } else {
            EyebrowsPanel.PatternValues currentTempEyebrowParams = getPatternParams(this.patternMap, EyebrowsPanel.PatternMode.THREE_D);
            // The defaults are used when applying a new pattern for real, or when nothing is
            // stored. For example: (true, false) gives the ORIGINAL values; (true, true) or
            // (false, false) with a stored pair of 40/3 gives 40 and 3.
            SkuUnit2.PatternIndices sliderValues = (new SkuUnit2.PatternIndices.Builder()).setColorIntensity(applyPattern && !updateUiOnly || currentTempEyebrowParams == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : currentTempEyebrowParams.first.intValue()).setShapeIntensity(applyPattern && !updateUiOnly || currentTempEyebrowParams == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : currentTempEyebrowParams.second.intValue()).build();
            putPatternParams(this.patternMap, EyebrowsPanel.PatternMode.THREE_D, sliderValues.getColorIntensity(), sliderValues.getShapeIntensity());
            if (updateUiOnly) {
                this.colorSeekBar.setProgressValue(sliderValues.getColorIntensity());
                this.shapeSeekBar.setProgressValue(sliderValues.getShapeIntensity());
                return Completable.complete();
            } else {
                String skuId = this.skuUnit.getPalette().getGuid();
                String patternId = this.skuUnit.getPattern().getGuid();
                // Masks are looked up by the palette guid, and only the first mask supplies the
                // fallback geometry.
                final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(skuId);
                if (!CollectionUtils.isEmpty(masks)) {
                    final YMKPrimitiveData.Mask mask = masks.get(0);
                    // In live-data mode nothing is queried. The mask's own values are applied, and
                    // only when applyPattern is set.
                    if (this.isLiveDataUsed()) {
                        if (applyPattern) {
                            this.colorSeekBar.setProgressValue(sliderValues.getColorIntensity());
                            this.applyEyebrowValues(sliderValues.getShapeIntensity(), mask.getPositionX(), mask.getPositionY(), mask.getWidth(), mask.getHeight(), mask.getThickness(), mask.getIntensity());
                        }

                        return Completable.complete();
                    } else {
                        LiveEyebrowPanel eyebrowPanel = this;
                        // The query results are observed on the main thread to set the colour bar.
                        // The work then moves to the query scheduler to read palette info, and
                        // back to the main thread because applyMask touches the shape bar.
                        return PanelDataCenter.queryIntensities(skuId, patternId).observeOn(AndroidSchedulers.mainThread())
                                .flatMap((Function) ((Function<List, SingleSource>) list -> {
                                    return eyebrowPanel.setPatternHolders(list);
                                })).observeOn(YmkDatabaseHelper.queryScheduler)
                                .flatMap((Function) ((Function<Boolean, SingleSource>) b -> {
                                    return loadMaskData(skuId, patternId, b);
                                })).observeOn(AndroidSchedulers.mainThread())
                                .flatMapCompletable(maskValues -> {
                                    return eyebrowPanel.applyMask(mask, (PaletteInfo) maskValues);
                                });
                    }
                } else {
                    if (applyPattern) { // no mask: the colour starts at the palette's intensity (else the original eyebrow's)
                        return Completable.fromAction(() -> {
                            final int intensity = PanelDataCenter.getIntensity(patternId, skuId);
                            // For example, a stored intensity of 45 sets the bar to 45. A value of
                            // 0 or less falls back to the chosen default.
                            this.colorSeekBar.setProgressValue(intensity > 0 ? intensity : sliderValues.getColorIntensity());
                        });
                    }
                    return Completable.complete();
                }
            }
        }
    }

    /**
     * The first queried intensity sets the colour bar. An empty list makes get(0) throw, which
     * ends the chain in the subscriber's error consumer. The true value is only a signal for the
     * next step.
     */
    private SingleSource setPatternHolders(List list) throws Exception {
        colorSeekBar.setProgressValue((Integer)list.get(0));
        return Single.just(true);
    }

    /**
     * The boolean is only a signal from the previous step. The palette info is read on the query
     * scheduler.
     */
    private static SingleSource loadMaskData(String skuId, String patternId, Boolean b) throws Exception {
        return Single.just(PanelDataCenter.getPaletteInfo(skuId, patternId));
    }

    /**
     * Each stored palette-info value wins unless it is the unset marker, in which case the mask's
     * value is used. For example, mode -1 takes the mask's eyebrow mode, and positionX 12 stays
     * 12. If the mask value is itself a marker, applyEyebrowValues falls back further to the
     * ORIGINAL defaults.
     */
    private CompletableSource applyMask(YMKPrimitiveData.Mask mask, PaletteInfo maskValues) throws Exception {
        this.applyEyebrowValues(maskValues.getMode() != -1 ? maskValues.getMode() : mask.getEyebrowMode(), maskValues.getPositionX() != -1000 ? maskValues.getPositionX() : mask.getPositionX(), maskValues.getPositionY() != -1000 ? maskValues.getPositionY() : mask.getPositionY(), maskValues.getWidth() != -1000 ? maskValues.getWidth() : mask.getWidth(), maskValues.getHeight() != -1000 ? maskValues.getHeight() : mask.getHeight(), maskValues.getThickness() != -1000 ? maskValues.getThickness() : mask.getThickness(), maskValues.getIntensity() != -1000 ? maskValues.getIntensity() : mask.getIntensity());
        return Completable.complete();
    }

    // -1 (mode) and -1000 (other values) mark unset values that fall back to the original eyebrow defaults.
    private void applyEyebrowValues(int first, int second, int third, int forth, int fifth, int sixth, int seventh) {
        // For example, first = -1 becomes the ORIGINAL mode, while second = 20 stays 20.
        first = first == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : first;
        int secondary = second == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : second;
        third = third == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : third;
        forth = forth == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : forth;
        fifth = fifth == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight() : fifth;
        sixth = sixth == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : sixth;
        seventh = seventh == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : seventh;
        // A new object replaces eyebrowParams instead of changing it in place, unlike
        // restoreParams.
        this.eyebrowParams = new LiveEyebrowPanel.EyebrowParams(first, secondary, third, forth, fifth, sixth, seventh);
        // The shape bar mirrors the resolved mode, because the mode and the shape share one value
        // in this panel.
        this.shapeSeekBar.setProgressValue(first == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode() : first);
    }

    /**
     * Both bars react only to changes marked as from the user. Each writes the current (colour,
     * shape) pair into patternMap and reapplies the effect. Under video consultation both bars are
     * forced hidden, and the picker's sliders take over.
     */
    private void createSeekBars() {
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean finalValue) {
                if (fromUser) {
                    // The colour progress goes first and the shape bar's current progress second,
                    // the same order buildApplyEffect reads back.
                    LiveEyebrowPanel.putPatternParams(LiveEyebrowPanel.this.patternMap, EyebrowsPanel.PatternMode.THREE_D, progress, LiveEyebrowPanel.this.shapeSeekBar.getProgress());
                    LiveEyebrowPanel.this.applyEffect();
                }

            }
        };
        this.colorSeekBar.setTitleText(R.string.beautifier_color);
        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean finalValue) {
                if (fromUser) {
                    LiveEyebrowPanel.putPatternParams(LiveEyebrowPanel.this.patternMap, EyebrowsPanel.PatternMode.THREE_D, LiveEyebrowPanel.this.colorSeekBar.getProgress(), progress);
                    LiveEyebrowPanel.this.applyEffect();
                }

            }
        };
        this.shapeSeekBar.setTitleText(R.string.beautifier_shape);
        if (VideoConsultationUtility.isEnabled()) {
            this.colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            this.shapeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }

    }

    @Override
    SkuUnit2.SkuUnitBuilder createSkuUnitBuilder(TemplateItem skuView) {
        // The sku unit is limited to the THREE_D mode and tagged for this panel.
        return super.createSkuUnitBuilder(skuView).setSupportedMode(SupportedMode.THREE_D).setTag("3D_Eyebrow_12");
    }

    @Override
    public void onPanelHidden() {
        super.onPanelHidden();
        // Hiding the panel also removes the eyebrow effect from the camera.
        this.clearEffect();
    }

    /**
     * Mutable holder for the brow geometry in effect units. toValue converts into it, and
     * toProgress converts out of it for the picker. The mode is kept as the raw shape value.
     */
    public static class EyebrowParams {
        public int mode;
        public int positionX;
        public int positionY;
        public int width;
        public int height;
        public int thickness;
        public int intensity;

        public EyebrowParams(int mode, int positionX, int positionY, int width, int height, int thickness, int intensity) {
            this.mode = mode;
            this.positionX = positionX;
            this.positionY = positionY;
            this.width = width;
            this.height = height;
            this.thickness = thickness;
            this.intensity = intensity;
        }
    }
}
