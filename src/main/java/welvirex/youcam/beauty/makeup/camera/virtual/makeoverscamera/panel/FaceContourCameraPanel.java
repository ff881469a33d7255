/*
 * Drives the live camera panel for face contour and highlight. Palette and pattern selections
 * become a MakeupState with a highlight region, a contour region and an intensity. That state is
 * stored in LiveLookManager and PanelDataCenter and sent to the camera through ApplyEffectCtrl.
 * Two seek bars edit each region's intensity through applyContourProgress, and a color picker
 * edits region colors, keeping unsaved edits in CustomColorStore until they are applied or reset.
 * The series change listener, computeSelectedIndex and getDefaultPatternIndex share the
 * seriesChanged and skipApply flags, and resetState clears both after the menu update.
 * onActivityCreated must build the seek bars before the color picker, which is given both of them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Objects;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMK1To1TryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerHost;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPanel;

/** Camera FaceContourPanel */
public class FaceContourCameraPanel extends CameraPatternPalettePanel {
    /**
     * Seek bar for the highlight region's intensity. It is built in setupVideoConsultationColors
     * and passed to the color picker and to syncSeekBars.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    /**
     * Set when the user picks a new series. Until resetState clears it, computeSelectedIndex
     * returns 0 or 1 and getDefaultPatternIndex picks the first pattern.
     */
    private boolean seriesChanged;
    /**
     * Set by computeSelectedIndex when the stored state does not match the SKU palette. While it
     * is set, no palette or pattern is selected and updateMenu is called with false.
     */
    private boolean skipApply;

    /**
     * Created in selectInitialPattern, so methods that use it, such as onSkuSelected and
     * updateColorPicker, need onActivityCreated to have run first.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Returned by getSkuPanelType; it sends the feature page view when the panel is ready.
     */
    SkuPanel.SkuPanelListener skuPanelListener5 = new FaceContourPanelListener(this);

    /**
     * Builds the next FACE_CONTOUR state by replacing only the region or regions covered by the
     * SKU's current sub type. The other region and the intensity are kept from the state in
     * LiveLookManager, with intensity 50 when there is none. An empty paletteId clears the covered
     * regions. For HIGHLIGHT_CONTOUR, subPaletteColors must hold two lists: the first builds the
     * highlight with shape index 0, and the second builds the contour with shape index 1.
     */
    public static MakeupState buildMakeupState(final SkuUnit2 skuUnit,
                                               final String paletteId, String patternId,
                                               List<List<YMKPrimitiveData.Color>> subPaletteColors,
                                               List<Integer> subPaletteColorsIndex) {
        final MakeupState makeupState = (MakeupState) LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        MakeupState.MakeupRegion highlightState = null == makeupState ? null : makeupState.getHighlightRegion();
        MakeupState.MakeupRegion contourState = null != makeupState ? makeupState.getContourRegion() : null;
        final ItemSubType subType = FaceContourPanel.currentSubType(skuUnit);
        final boolean isDefaultItem = skuUnit.getPattern().getData().getInfo().isDefault();
        // For example, with sub type CONTOUR and a stored highlight region, the result keeps that
        // highlight and gets a new contour region built from subPaletteColors.get(0), with color
        // index 0 when no sub palette indices are given.
        switch (subType) {
            case CONTOUR: {
                if (TextUtils.isEmpty(paletteId)) {
                    contourState = null;
                } else {
                    contourState = new MakeupState.MakeupRegion(
                        patternId, paletteId, subPaletteColors.get(0), subType, 0,
                            CollectionUtils.isEmpty(subPaletteColorsIndex) ? 0 :subPaletteColorsIndex.get(0), isDefaultItem
                    );
                }
                break;
            }
            case HIGHLIGHT: {
                if (TextUtils.isEmpty(paletteId)) {
                    highlightState = null;
                } else {
                    highlightState = new MakeupState.MakeupRegion(
                        patternId, paletteId, subPaletteColors.get(0), subType, 0,
                            CollectionUtils.isEmpty(subPaletteColorsIndex) ? 0 : subPaletteColorsIndex.get(0), isDefaultItem
                    );
                }
                break;
            }
            case HIGHLIGHT_CONTOUR: {
                if (TextUtils.isEmpty(paletteId)) {
                    highlightState = null;
                } else {
                    highlightState = new MakeupState.MakeupRegion(
                        patternId, paletteId, subPaletteColors.get(0), subType, 0,
                            CollectionUtils.isEmpty(subPaletteColorsIndex) ? 0 :subPaletteColorsIndex.get(0), isDefaultItem
                    );
                }
                if (TextUtils.isEmpty(paletteId)) {
                    contourState = null;
                } else {
                    // The contour half reads the second color list and the second sub palette
                    // index. Without sub palette indices its color index defaults to 1.
                    contourState = new MakeupState.MakeupRegion(
                        patternId, paletteId, subPaletteColors.get(1), subType, 1,
                            CollectionUtils.isEmpty(subPaletteColorsIndex) ? 1 : subPaletteColorsIndex.get(1), isDefaultItem
                    );
                }
                break;
            }
            // Any other sub type leaves both regions as they were in the stored state.
            default:
                break;
        }
        return new MakeupState.MakeupStateBuilder()
                .setHighlightRegion(highlightState)
                .setContourRegion(contourState)
                .setIntensity(null != makeupState ? makeupState.getIntensity() : 50)
                .build();
    }

    /**
     * Writes a seek bar value into the intensity of one color of the stored highlight and/or
     * contour region, then applies the whole state again. A negative progress leaves that region
     * alone, which is how each seek bar updates only its own region. The color is chosen by the
     * region's color index. When that index is negative, index 0 is used for the highlight, and
     * index 1 for the contour unless the contour has only one color. For example, progressContour
     * 70 on a two-color contour with color index -1 sets colors.get(1) to intensity 70.
     */
    public static void applyContourProgress(int progressHighlight, int progressContour, LiveCategoryView cameraView) {
        //apply contour data
        MakeupState makeupState = (MakeupState) LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        MakeupState.MakeupRegion highlightState = makeupState == null ? null : makeupState.getHighlightRegion();
        MakeupState.MakeupRegion contourState = makeupState == null ? null : makeupState.getContourRegion();
        if (highlightState != null && progressHighlight >= 0) {
            List<YMKPrimitiveData.Color> mieArray = highlightState.getColors();
            mieArray.get(highlightState.getColorIndex() >= 0 ? highlightState.getColorIndex() : 0).setIntensity(progressHighlight);
            highlightState.setColors(mieArray);
        }
        if (contourState != null && progressContour >= 0) {
            List<YMKPrimitiveData.Color> mieArray = contourState.getColors();
            mieArray.get(contourState.getColorIndex() >= 0 ? contourState.getColorIndex() : (mieArray.size() != 1 ? 1 : 0)).setIntensity(progressContour);
            contourState.setColors(mieArray);
        }

        // A new state is built from the edited regions, and this one object goes both to the live
        // setting and to the camera effect.
        final MakeupState makeupState2 = new MakeupState.MakeupStateBuilder()
                .setHighlightRegion(highlightState)
                .setContourRegion(contourState)
                .setIntensity(null != makeupState ? makeupState.getIntensity() : 50)
                .build();

        // do apply
        ApplyEffectCtrl.EffectBuilder builder = cameraView.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(BeautyMode.FACE_CONTOUR)
                .setMakeupState(makeupState2);
        PanelDataCenter.setLiveSetting(BeautyMode.FACE_CONTOUR, makeupState2);
        cameraView.getApplyEffectCtrl().apply(builder.build());
    }

    /**
     * Creates the two seek bars. Only changes flagged fromUser reach applyContourProgress; all
     * other changes are just logged.
     */
    private void setupVideoConsultationColors() {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromTracking) {
                Log.debug("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTracking);
                if (fromUser) {
                    // Passing -1 leaves the contour intensity as stored.
                    applyContourProgress(progress, -1, cameraHost);
                }
            }
        };
        highlightSeekBar.setTitleText(R.string.beautifier_face_highlight);
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromTracking) {
                Log.debug("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTracking);
                if (fromUser) {
                    // Passing -1 leaves the highlight intensity as stored.
                    applyContourProgress(-1, progress, cameraHost);
                }
            }
        };
        contourSeekBar.setTitleText(R.string.beautifier_contour_face);
    }

    /**
     * Perfect mode SKUs get their own adapter. All others get FaceContourSkuPaletteAdapter, the
     * type that the casts in selectInitialPattern and loadPatterns expect.
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean videoConsultation) {
        if (skuUnit.isPerfectMode()) {
            return new CameraPaletteAdapter.FaceContourPerfectPaletteAdapter(getActivity(), videoConsultation);
        } else {
            return new CameraPaletteAdapter.FaceContourSkuPaletteAdapter(getActivity(), videoConsultation);
        }
    }

    /**
     * Edit data for the sub type returned by getSubType; openEditView reads its SKU, palette and
     * pattern.
     */
    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getFaceContourData(getSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    /**
     * Because this returns CONTOUR, the HIGHLIGHT checks in this class resolve to the contour
     * region.
     */
    @Override
    public ItemSubType getSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean videoConsultation) {
        return new CameraPatternAdapter.LiveContourPatternAdapter(this, recyclerView, videoConsultation);
    }

    @Override
    protected int getLayoutResId() {
        // Video mode and camera mode use different contour layouts.
        return cameraHost.isVideoMode() ? R.layout.panel_unit_live_2gridview_video_contour : R.layout.panel_unit_live_2gridview_camera_contour;
    }

    @Override
    protected float getPanelHeightFactor() {
        final int[] ids = {R.dimen.t32dp, R.dimen.t77dp, R.dimen.t70dp};
        // Panel height is the sum of the three dimension resources plus one.
        return ResourceUtils.sumDimensions(ids) + 1f;
    }

    @Override
    SkuUnit2.SkuUnitBuilder createSkuUnitBuilder(TemplateItem item) {
        // Adds a series listener and limits the SKU unit to live camera items of the CONTOUR and
        // HIGHLIGHT_CONTOUR sub types.
        final SkuUnit2.SkuUnitBuilder builder = super.createSkuUnitBuilder(item);
        // A series change made by the user sets seriesChanged, which computeSelectedIndex and
        // getDefaultPatternIndex then read. resetState clears it again, after the menu has been
        // updated.
        return builder.setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 skuUnit, SkuMetadata item, boolean selectedByUser) {
                // Only user picks set the flag; other series changes go through the state-matching
                // path in computeSelectedIndex.
                if (selectedByUser) {
                    seriesChanged = true;
                }
                onSkuSelected(item);
                onSeriesChanged(skuUnit);
                // The argument is false while capture is locked or while skipApply is still set
                // from the selection step.
                updateMenu(!LiveMakeupCtrl.isCaptureLocked() && !skipApply);
                resetState();
            }
        }).setSupportedMode(SupportedMode.LIVE_CAMERA).setSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek bars must exist before selectInitialPattern, which hands them to the color
        // picker.
        setupVideoConsultationColors();
        selectInitialPattern();
    }

    /**
     * Creates the color picker with a callback that links picker edits to the palette data,
     * CustomColorStore and the camera effect. Afterwards it wires both seek bars into the picker.
     */
    private void selectInitialPattern() {
        colorPicker = ColorPickerUnit.create(this, new ColorPickerHost.Callback() {
            // The state in effect when a compare press starts; it is restored when the press ends.
            private MakeupState lastState;

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                reapplyEffect();
                // In sub palette mode the adapter is given the palette's updated colors so its
                // swatches show the edit.
                if (paletteAdapter.isSubPaletteMode()) {
                    final YMKPrimitiveData.ColorSample paletteData = getPaletteAdapter().getSelectedItem().getPalette().getData();
                    ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter)paletteAdapter).updateSubPaletteColors(paletteData.getColors(), paletteData.getGuid());
                }
            }

            // Tracks the applied color, then writes the picker colors into the palette through
            // applyPalette. For example, with color indexes [2, 5] and picker slot 1 selected, the
            // tracked index is 5; without indexes, the tracked index is the slot itself.
            @Override
            public Completable onApply() {
                final SkuUnit2.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                // The picker's selected slot is mapped through the palette's sub palette color
                // indices (when it has any) to the color index in the current state.
                final int subPaletteColorIndex = CollectionUtils.isEmpty(palette.getColorIndexes()) ? colorPicker.getSelectedIndex() : (int) palette.getColorIndexes().get(colorPicker.getSelectedIndex());
                // The tracked color is read from the live state's colors at the picker slot, not
                // from the picker.
                final YMKPrimitiveData.Color subPaletteColor = currentMakeupColors().get(colorPicker.getSelectedIndex());
                ColorEventTracker.getInstance().trackApply(palette.getSkuGuid(), palette.getGuid(), subPaletteColorIndex, subPaletteColor);
                return applyPalette();
            }

            @Override
            public void onOpen() {
                // Opening the picker stores the current colors in CustomColorStore, so onReset can
                // later rebuild the state from them.
                saveColorChanges();
            }

            @Override
            public void onColorChanged() {
                paletteAdapter.notifyItemsChanged();
            }

            // Rebuilds the state from stored colors and tracks each color. It then runs the chain
            // below in order: apply the colors and mark them applied, write the stored entry into
            // the palette info, and on success remove the entries. The busy session closes whether
            // the chain succeeds or fails.
            @Override
            public void onReset() {
                final SkuUnit2.Palette p = getPaletteAdapter().getSelectedItem().getPalette();
                final SkuUnit2.Pattern2 e = getPatternAdapter().getSelectedItem().getPattern();
                final List<YMKPrimitiveData.Color> makeupColor = colorsFromState(buildState());
                final BusySession busySession = getBusySession();
                for (int i = 0; i < makeupColor.size(); i++) {
                    // Rebuilt color i is tracked under the palette's i-th sub palette color index.
                    final int subPaletteColorIndex = (int)p.getColorIndexes().get(i);
                    ColorEventTracker.getInstance().trackApply(p.getSkuGuid(), p.getGuid(), subPaletteColorIndex, makeupColor.get(i));
                }

                // Completable.defer delays each step until subscription, so the entry read in step
                // 3 happens only after step 1 has finished.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyColorsAsync(makeupColor, p, e))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> persistAndRefresh(p))).observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close).subscribe(() -> clearColorStore(p), MainScheduler.ERROR_CONSUMER));
            }

            // step 1
            private CompletableSource applyColorsAsync(List<YMKPrimitiveData.Color> makeupColor, SkuUnit2.Palette p, SkuUnit2.Pattern2 e) throws Exception {
                // With no rebuilt colors the chain goes straight on to step 3.
                if (!CollectionUtils.isEmpty(makeupColor)) {
                    updateColorPicker(makeupColor);
                    // persistColors runs on the main thread once the palette apply completes.
                    return applyPalette().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> persistColors(makeupColor, p, e)));
                }
                return Completable.complete();
            }

            // step 2
            private void persistColors(List<YMKPrimitiveData.Color> makeupColor, SkuUnit2.Palette p, SkuUnit2.Pattern2 e) {
                // Reuses the callback's onColorsChanged to reapply the effect and refresh the sub
                // palette swatches.
                onColorsChanged(makeupColor);
                CustomColorStore.getInstance().markApplied(p.getGuid(), e.getGuid(), p.getSubPaletteId());
            }

            // step 3
            private CompletableSource persistAndRefresh(SkuUnit2.Palette p) throws Exception {
                // Maybe.fromCallable completes empty when getEntry returns null, and in that case
                // no palette info is written.
                return io.reactivex.Maybe.fromCallable(() -> CustomColorStore.getInstance().getEntry(p.getGuid(), p.getSubPaletteId()))
                        .flatMapCompletable(request -> buildPatternData(request));
            }

            // step 4
            private CompletableSource buildPatternData(CustomColorStore.Entry request) throws Exception {
                // Stores the entry's colors as the palette info of its pattern and palette guids.
                return PanelDataCenter.updatePaletteInfo(request.getPatternGuid(), request.getPaletteGuid(), PanelDataCenter.createPaletteInfo(request.getColors()));
            }

            // last step
            private void clearColorStore(SkuUnit2.Palette p) throws Exception {
                // This runs only on success, so a failed chain leaves the stored entries in place.
                CustomColorStore.getInstance().removeEntries(p.getGuid(), p.getSubPaletteId());
            }

            @Override
            public void onCompareStart() {
                // Saves the live state in lastState, then shows the state rebuilt from stored
                // colors while compare is held.
                MakeupState state = buildState();
                if (state != null) {
                    lastState = (MakeupState) LiveLookManager.getInstance().getMakeupState(getBeautyMode());
                    trackApplyFuture(applyState(state));
                }
            }
            @Override
            public void onCompareEnd() {
                // Restores the state saved at compare start; if that state was null, nothing is
                // done.
                MakeupState previous = lastState;
                if (previous != null) {
                    trackApplyFuture(applyState(previous));
                }
            }
            @Override
            public void openPhotoPicker() {
                openEditView();
            }

            // Puts the color at the region's color index in a new list and sets that list on the
            // region.
            private void setColorAt(MakeupState.MakeupRegion item, YMKPrimitiveData.Color color) {
                final List<YMKPrimitiveData.Color> colors = new ArrayList<>(item.getColors());
                for (int i = 0; i < colors.size(); i++) {
                    colors.set(item.getColorIndex(), color);
                }
                item.setColors(colors);
            }

            // Copies the live regions into new MakeupRegion objects, then overwrites colors with
            // those in CustomColorStore for the SKU's palette, pattern and sub palette. One stored
            // color goes to the region of getSubType. Two or more go to the highlight (first) and
            // the contour (second). With no live state it starts from an empty builder state.
            // setColorAt sets new lists on the copies, so the live regions keep their own lists.
            MakeupState buildState() {
                final YMKPrimitiveData.ColorSample p = skuUnit.getPalette().getData();
                final YMKPrimitiveData.Pattern e = skuUnit.getPattern().getData();
                final MakeupState state = (MakeupState) LiveLookManager.getInstance().getMakeupState(getBeautyMode());
                final List<YMKPrimitiveData.Color> makeupColor = CustomColorStore.getInstance().getColors(p.getGuid(), e.getGuid(),
                        skuUnit.getPalette().getSubPaletteId());

                MakeupState current;

                if (state != null) {
                    MakeupState.MakeupRegion currentRegion = state.getHighlightRegion();
                    if (currentRegion != null) {
                        currentRegion = new MakeupState.MakeupRegion(
                                currentRegion.getPatternGuid(), currentRegion.getPaletteGuid(), currentRegion.getColors(),
                                currentRegion.getSubType(), currentRegion.getShapeIndex(), currentRegion.getColorIndex(), currentRegion.isDefaultItem());
                    }
                    MakeupState.MakeupRegion currentContour = state.getContourRegion();
                    if (currentContour != null) {
                        currentContour = new MakeupState.MakeupRegion(
                                currentContour.getPatternGuid(), currentContour.getPaletteGuid(), currentContour.getColors(),
                                currentContour.getSubType(), currentContour.getShapeIndex(), currentContour.getColorIndex(), currentContour.isDefaultItem());
                    }
                    current = new MakeupState.MakeupStateBuilder().setHighlightRegion(currentRegion).setContourRegion(currentContour).setIntensity(state.getIntensity()).build();
                } else {
                    current = new MakeupState.MakeupStateBuilder().build();
                }

                if (!CollectionUtils.isEmpty(makeupColor)) {
                    if (makeupColor.size() < 2) {
                        setColorAt(
                                getSubType() == ItemSubType.HIGHLIGHT ? current.getHighlightRegion() : current.getContourRegion(),
                                makeupColor.get(0));
                    } else {
                        MakeupState.MakeupRegion highlightRegion = current.getHighlightRegion();
                        MakeupState.MakeupRegion contourRegion = current.getContourRegion();
                        setColorAt(highlightRegion, makeupColor.get(0));
                        setColorAt(contourRegion, makeupColor.get(1));
                    }
                }

                return current;
            }
            // Saves the current colors to CustomColorStore unless an entry for this palette,
            // pattern and sub palette already exists. If an entry for the palette and sub palette
            // has as many colors as the current state, its colors are kept with the current
            // intensities; otherwise the current colors are stored as they are. For example, an
            // old two-color entry with current intensities 40 and 60 is stored as copies of the
            // old colors at 40 and 60. Without edit data nothing is saved.
            void saveColorChanges() {
                DataEditCenter.FaceContourData edit = LiveMakeupDataProvider.getFaceContourData(getSubType());
                if (edit == null) {
                    return;
                }
                if (!CustomColorStore.getInstance().contains(edit.getPaletteGuid(), edit.getPatternGuid(), skuUnit.getPalette().getSubPaletteId())) {
                    CustomColorStore.Entry old = CustomColorStore.getInstance().getEntry(edit.getPaletteGuid(), skuUnit.getPalette().getSubPaletteId());
                    final ImmutableList.Builder<YMKPrimitiveData.Color> builder = ImmutableList.builder();
                    if (old != null && old.getColors().size() == currentMakeupColors().size()) {
                        // stored colors exist, keep them with the current intensities
                        for (int i = 0; i < old.getColors().size(); i++) {
                            YMKPrimitiveData.Color mie = new YMKPrimitiveData.Color(old.getColors().get(i));
                            mie.setIntensity(currentMakeupColors().get(i).getIntensity());
                            builder.add(mie);
                        }
                    } else {
                        builder.addAll(currentMakeupColors());
                    }
                    CustomColorStore.Entry add = new CustomColorStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(edit.getPaletteGuid())
                            .setPatternGuid(edit.getPatternGuid())
                            .setColors(builder.build())
                            .setSubPaletteGuid(skuUnit.getPalette().getSubPaletteId())
                            .build();
                    CustomColorStore.getInstance().save(add);
                }
            }

            // Writes the picker colors into the selected palette's data and applies it as a custom
            // palette to the current look. Without sub palette indices, the picker colors replace
            // the palette colors. With them, only the selected slot is written, at its mapped
            // position in the queried palette colors, and the intensities come from all picker
            // colors. For example, indices [0, 3] and slot 1 replace color 3 of the queried list
            // with picker color 1.
            Completable applyPalette() {
                // An expanded selected item is redrawn so it shows the new colors.
                if (paletteAdapter.isItemExpanded(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                final List<YMKPrimitiveData.Color> mies = colorPicker.getColors();
                final List<Integer> subPaletteIndex = skuUnit.getPalette().getColorIndexes();
                final YMKPrimitiveData.ColorSample p = getPaletteAdapter().getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern e = getPatternAdapter().getSelectedItem().getPattern().getData();
                if (CollectionUtils.isEmpty(subPaletteIndex)) {
                    // this sub palette does not support color picker
                    p.setColors(mies);
                } else {
                    // blockingGet waits for the color query on the calling thread.
                    final List<YMKPrimitiveData.Color> variables = new ArrayList<>((Collection) PanelDataCenter.queryColors(p).blockingGet());
                    final int changedIndex = colorPicker.getSelectedIndex();
                    variables.set(subPaletteIndex.get(changedIndex), mies.get(changedIndex));
                    p.setColors(variables);
                    p.setSubPaletteIndices(subPaletteIndex);
                    final List<Integer> variableIndex = new ArrayList<>();
                    for (final YMKPrimitiveData.Color mie : mies) {
                        variableIndex.add(mie.getIntensity());
                    }
                    p.setIntensities(variableIndex);
                }
                return PanelDataCenter.applyCustomPalette(p, e, LiveLookManager.getInstance().getCurrentLook(),
                        getBeautyMode());
            }

            // Applies a whole state to the camera, syncs the picker and stores the state as the
            // live setting. If colorsFromState gives null, the effect is cleared and a failed
            // future is returned instead.
            private ListenableFuture<ApplyEffectCtrl.EffectTask> applyState(MakeupState state) {
                final List<YMKPrimitiveData.Color> colors = colorsFromState(state);
                if (colors == null) {
                    clearEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                updateColorPicker(colors);
                final ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                        .setBeautyMode(getBeautyMode()).setCapturing(LiveMakeupCtrl.isCaptureLocked())
                        .setMakeupState(state);
                PanelDataCenter.setLiveSetting(getBeautyMode(), state);
                final ApplyEffectCtrl.EffectTask b = builder.build();
                return cameraHost.getApplyEffectCtrl().apply(b);
            }
        });

        // Both seek bars are handed to the picker, which is why they are built first.
        colorPicker.setSeekBars(highlightSeekBar, contourSeekBar);
    }

    /**
     * Opens the photo editor, passing the current SKU, palette, pattern and sub palette as intent
     * extras under COLOR_PICKER_ keys.
     */
    protected void openEditView() {
        final DataEditCenter.DataEditItem item = getEditCenter();
        startActivity(new Intent(getContext(), EditViewActivity.class)
                .putExtra("COLOR_PICKER_SKU_ID", item.getSku().getGuid())
                .putExtra("COLOR_PICKER_SKU_TYPE", item.getSku().getType())
                .putExtra("COLOR_PICKER_PALETTE_ID", item.getPaletteGuid())
                .putExtra("COLOR_PICKER_PATTERN_ID", item.getPatternGuid())
                .putExtra("COLOR_PICKER_SUB_PALETTE_INDEX", skuUnit.getPalette().getSubPaletteId()));
    }

    @Override
    protected void hideColorPicker() {
        super.hideColorPicker();
        // Also disables the picker, which must already exist.
        colorPicker.setEnabled(false);
    }

    @Override
    protected void loadColorPicker() {
        // Only sub palette mode feeds the picker. Colors come from getColorListWithDefaults when
        // the color picker downloader is enabled, and from fillDefaultColors otherwise.
        if (paletteAdapter.isSubPaletteMode()) {
            updateColorPicker(SkuDownloader.ColorPickerSkuDownloader.isEnabled()
                    ? getColorListWithDefaults(skuUnit, getBeautyMode(), paletteAdapter)
                    : fillDefaultColors(skuUnit, getBeautyMode(), paletteAdapter));
        }
    }

    /**
     * Turns the adapters' selections into a state and applies it. With neither palette nor pattern
     * selected, the future is cancelled. With only one selected, the empty ids make
     * buildMakeupState clear the covered regions. If both regions end up null, the effect is
     * cleared. Otherwise the state is stored and applied, and when the apply completes the picker
     * is refreshed on the main thread.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect() {
        if (patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) {
            return Futures.immediateCancelledFuture();
        }
        String paletteId = "";
        String patternId = "";
        List<List<YMKPrimitiveData.Color>> makeupColor = new ArrayList<>();
        List<Integer> subPaletteColorIndex = Collections.emptyList();
        // Ids and colors are filled only when both a palette and a pattern are selected.
        if (!(paletteAdapter.getSelectedPosition() == -1 || patternAdapter.getSelectedPosition() == -1)) {
            paletteId = paletteAdapter.getSelectedItem().getGuid();
            patternId = patternAdapter.getSelectedItem().getGuid();
            final List<YMKPrimitiveData.Color> mieArray = paletteAdapter.getSelectedItem().getColors();
            subPaletteColorIndex = paletteAdapter.getSelectedItem().getPalette().getColorIndexes();
            // A palette with sub palette color indices has its colors grouped by those indices,
            // using sub palette intensities. Other palettes use the pattern and palette
            // intensities.
            if (!CollectionUtils.isEmpty(subPaletteColorIndex)) {
                makeupColor = FaceContourPanel.buildColorListsByIndex(mieArray,
                        (List) PanelDataCenter.querySubPaletteIntensities(patternId, paletteId,
                                paletteAdapter.getSelectedItem().getPalette().getSubPaletteId()).blockingGet(),
                        subPaletteColorIndex);
            } else {
                // skip color picker
                makeupColor = FaceContourPanel.buildColorLists(mieArray,
                        (List) PanelDataCenter.queryIntensities(patternId, paletteId).blockingGet());
            }
        }

        final MakeupState state = buildMakeupState(skuUnit, paletteId, patternId, makeupColor, subPaletteColorIndex);

        // Seek bar and palette view updates are posted to the UI thread.
        AppContext.runOnUiThread(() -> applyToSeekBars(state));
        if (state.getHighlightRegion() == null && state.getContourRegion() == null) {
            return clearEffect();
        }

        ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setMakeupState(state);
        PanelDataCenter.setLiveSetting(getBeautyMode(), state);
        final ListenableFuture<ApplyEffectCtrl.EffectTask> future = cameraHost.getApplyEffectCtrl()
                .apply(builder.build());

        AsyncHelper.addCallback(future, new ResultCallback2<ApplyEffectCtrl.EffectTask>() {
            @Override
            public void onComplete() {
                // The picker is refreshed from the live state once the effect is applied.
                updateColorPicker(currentMakeupColors());
            }
        }, CallingThread.MAIN);

        return future;
    }

    /**
     * Empty colors disable the picker. Otherwise the colors are set, a selected slot past the end
     * falls back to 0, and the picker is enabled. For example, slot 1 with a single color becomes
     * slot 0.
     */
    private void updateColorPicker(List<YMKPrimitiveData.Color> makeupColor) {
        if (!CollectionUtils.isEmpty(makeupColor)) {
            colorPicker.setColors(makeupColor);
            if (colorPicker.getSelectedIndex() >= makeupColor.size()) {
                colorPicker.setSelectedIndex(0);
            }
            colorPicker.setEnabled(true);
        } else {
            colorPicker.setEnabled(false);
        }
    }

    @Override
    void onSkuSelected(SkuMetadata metadata) {
        // Picker availability follows the SKU metadata flag.
        colorPicker.setEnabled(metadata.isColorPickerEnabled());
    }

    private List<YMKPrimitiveData.Color> currentMakeupColors() {
        // Colors of the live FACE_CONTOUR state, filtered by colorsFromState.
        return colorsFromState((MakeupState) LiveLookManager.getInstance().getMakeupState(getBeautyMode()));
    }

    // colors of the regions that belong to the selected palette and pattern
    private List<YMKPrimitiveData.Color> colorsFromState(MakeupState state) {
        List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        // A null state gives an immutable empty list.
        if (state == null) {
            return Collections.emptyList();
        }
        // When a palette above position 0 and any pattern are selected, the result has up to two
        // colors, highlight first. Each is taken at its region's color index, and a region counts
        // only when its palette and pattern guids match the selection. Otherwise the whole color
        // list of the getSubType region is returned, or an empty list.
        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() >= 0) {
            final SkuUnit2.Palette palette = paletteAdapter.getSelectedItem().getPalette();
            final SkuUnit2.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
            final MakeupState.MakeupRegion highlight = state.getHighlightRegion();
            final MakeupState.MakeupRegion contour = state.getContourRegion();
            if (highlight != null && !TextUtils.isEmpty(highlight.getPaletteGuid()) && !TextUtils.isEmpty(highlight.getPatternGuid())
                    && highlight.getPaletteGuid().equals(palette.getGuid()) && highlight.getPatternGuid().equals(pattern.getGuid())) {
                colors.add(highlight.getColors().get(highlight.getColorIndex()));
            }
            if (contour != null && !TextUtils.isEmpty(contour.getPaletteGuid()) && !TextUtils.isEmpty(contour.getPatternGuid())
                    && contour.getPaletteGuid().equals(palette.getGuid()) && contour.getPatternGuid().equals(pattern.getGuid())) {
                colors.add(contour.getColors().get(contour.getColorIndex()));
            }
        } else {
            final MakeupState.MakeupRegion region = getSubType() == ItemSubType.HIGHLIGHT ? state.getHighlightRegion() : state.getContourRegion();
            colors = region != null ? region.getColors() : Collections.emptyList();
        }
        return colors;
    }

    /**
     * Sets seek bar values from region intensities, but only while a palette is selected.
     * HIGHLIGHT_CONTOUR updates both bars only when neither region is blank, with default color
     * indices 0 and 1. HIGHLIGHT and CONTOUR update only their own bar, with default index 0, and
     * return early when their region is blank.
     */
    public static void syncSeekBars(ColorListAdapter<?, ?> paletteAdapter,
                                    SeekBarUnit highlightSeekBar,
                                    SeekBarUnit contourSeekBar,
                                    ItemSubType subType,
                                    MakeupState.MakeupRegion highlightRegion,
                                    MakeupState.MakeupRegion contourRegion) {
        if (paletteAdapter != null &&  paletteAdapter.getSelectedPosition() > -1) {
            if (subType == ItemSubType.HIGHLIGHT_CONTOUR) {
                if (!isBlank(highlightRegion) && !isBlank(contourRegion)) {
                    highlightSeekBar.setProgressValue(progressFor(highlightRegion, highlightRegion.getColors(), 0));
                    contourSeekBar.setProgressValue(progressFor(contourRegion, contourRegion.getColors(), 1));
                }
            } else if (subType == ItemSubType.HIGHLIGHT) {
                if (isBlank(highlightRegion)) return;
                highlightSeekBar.setProgressValue(progressFor(highlightRegion, highlightRegion.getColors(), 0));
            } else if (subType == ItemSubType.CONTOUR) {
                if (isBlank(contourRegion)) return;
                contourSeekBar.setProgressValue(progressFor(contourRegion, contourRegion.getColors(), 0));
            }
        }
    }

    /**
     * A region without a palette guid counts as blank, the same as null.
     */
    private static boolean isBlank(MakeupState.MakeupRegion region) {
        return null == region || TextUtils.isEmpty(region.getPaletteGuid());
    }

    /**
     * Returns the intensity of the color at the region's color index, or at def when that index is
     * negative. It returns 50 when colors are empty or the index is out of range. For example,
     * color index -1 with def 1 and intensities [30, 80] gives 80, while def 2 gives 50.
     */
    public static int progressFor(MakeupState.MakeupRegion region, List<YMKPrimitiveData.Color> colors, int def) {
        if (CollectionUtils.isEmpty(colors)) {
            return 50;
        } else {
            int index = region.getColorIndex() >= 0 ? region.getColorIndex() : def;
            return index < colors.size() ? colors.get(index).getIntensity() : 50;
        }
    }

    private void applyToSeekBars(MakeupState state) {
        // Syncs the seek bars first, then the paired palette selection.
        syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.currentSubType(skuUnit), state.getHighlightRegion(), state.getContourRegion());
        loadPatterns();
    }

    public static boolean isSameTarget(MakeupState.MakeupRegion left, MakeupState.MakeupRegion right) {
        // True only when both regions are non-blank and share both palette and pattern guids.
        return !isBlank(right) && !isBlank(left)
                && right.getPaletteGuid().equals(left.getPaletteGuid())
                && right.getPatternGuid().equals(left.getPatternGuid());
    }

    private void refreshAfterPaletteSelect() {
        final MakeupState state = (MakeupState) LiveLookManager.getInstance().getMakeupState(getBeautyMode());
        // Nothing happens when no live state is stored.
        if (null != state) {
            // sync sub palette colors to seek bars
            syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.currentSubType(skuUnit),
                    state.getHighlightRegion(), state.getContourRegion());
            loadPatterns();
        }
    }

    @Override
    protected void updateMenu(boolean showSubPalette) {
        super.updateMenu(showSubPalette);
    }

    protected void resetState() {
        // Runs at the end of each series change, after updateMenu has read both flags.
        skuUnit.resetSeekBars(highlightSeekBar, contourSeekBar);
        seriesChanged = false;
        skipApply = false;
    }

    /**
     * Sets up the lists and waits for the pattern list to load. Then, on the main thread, it pairs
     * the palette selection, selects the SKU default outside sub palette mode, and syncs the seek
     * bars.
     */
    @Override
    Completable initRecyclerViews() {
        setupRecyclerView();
        initPaletteRecyclerView();
        return initPatternRecyclerView()
                .observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> applyAndRefresh());
    }

    private void applyAndRefresh() throws Exception {
        loadPatterns();
        // In sub palette mode the current selection is kept.
        if (!paletteAdapter.isSubPaletteMode()) {
            skuUnit.selectDefault();
        }
        refreshAfterPaletteSelect();
    }

    @Override
    public void onPanelHidden() {
        super.onPanelHidden();
        // Hiding the panel drops the stored FACE_CONTOUR state and hides both seek bars.
        LiveLookManager.getInstance().setMakeupState(getBeautyMode(), (Object) null);
        hideSeekBars();
    }

    /**
     * In sub palette mode, if the selected adapter palette matches the SKU unit's palette guid and
     * sub palette id, the SKU unit's patterns are returned. Otherwise the adapter's texture list
     * is returned, and a task subscribed on the main thread makes the selected palette and the
     * first texture the SKU unit's current palette and pattern.
     */
    @Override
    protected List<SkuUnit2.Pattern2> getPatterns() {
        if (paletteAdapter.isSubPaletteMode()) {
            if (paletteAdapter.getSelectedItem() != null &&
                    Objects.equal(skuUnit.getPalette().getGuid(),
                            paletteAdapter.getSelectedItem().getPalette().getGuid()) &&
                    Objects.equal(skuUnit.getPalette().getSubPaletteId(),
                            paletteAdapter.getSelectedItem().getPalette().getSubPaletteId())) {
                return skuUnit.getPatterns();
            }
            final List<SkuUnit2.Pattern2> items = paletteAdapter.getTextureList(skuUnit);
            Completable.fromRunnable(() -> setPatternHolders(items)).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        }
        return paletteAdapter.getTextureList(skuUnit);
    }

    private void setPatternHolders(List<SkuUnit2.Pattern2> items) {
        skuUnit.setPalette(paletteAdapter.getSelectedItem().getPalette());
        skuUnit.setPattern(items.get(0));
    }

    private void hideSeekBars() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * Chooses the palette position to select. After a user series change it returns 1, or 0 when
     * the SKU palette sits at position 0; while skipApply is set it returns -1. The SKU palette's
     * position is used when no regions are stored, when both regions share one target and a
     * palette is set, or when the palette has a single color. For a sub palette with one region,
     * the position is used only when the first pattern guid queried for that region matches the
     * stored region's pattern.
     */
    @Override
    protected int computeSelectedIndex() {
        if (seriesChanged) {
            return paletteAdapter.indexOfPalette(skuUnit.getPalette()) != 0 ? 1 : 0;
        } else if (skipApply) {
            return -1;
        }
        MakeupState makeupState = (MakeupState) LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        if (makeupState == null || (makeupState.getContourRegion() == null && makeupState.getHighlightRegion() == null)) {
            return paletteAdapter.indexOfPalette(skuUnit.getPalette());
        }
        // the highlight region is same as contour
        if (isSameTarget(makeupState.getHighlightRegion(), makeupState.getContourRegion())
                && skuUnit.getPalette() != SkuUnit2.Palette.EMPTY) {
            return paletteAdapter.indexOfPalette(skuUnit.getPalette());
        } else if (skuUnit.getPalette().getData().getColorCount() == 1) {
            // this is not sub color palette
            return paletteAdapter.indexOfPalette(skuUnit.getPalette());
        } else if (skuUnit.getPalette().getColorIndexes().size() == 1) {
            // this is sub color palette but only contains one region
            TemplateConsts.PatternPosition type = getSubType() == ItemSubType.HIGHLIGHT ?
                    TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;
            // A blocking query for this palette's and sub palette's pattern guids at the chosen
            // position only.
            List<String> patternItems = PanelDataCenter.queryPatternGuids(
                    skuUnit.getPalette().getGuid(), skuUnit.getPalette().getSubPaletteId(),
                    Collections.singletonList(type.getValue()),
                    null).blockingGet();

            MakeupState.MakeupRegion target = getSubType() == ItemSubType.HIGHLIGHT
                    ? makeupState.getHighlightRegion() : makeupState.getContourRegion();
            // target may be null here; only the case of both regions being null was excluded
            // above.
            if (target != null && !CollectionUtils.isEmpty(patternItems) && patternItems.get(0).equals(target.getPatternGuid())) {
                return paletteAdapter.indexOfPalette(skuUnit.getPalette());
            }
        }
        // Every case not matched above ends here: skipApply makes getDefaultPatternIndex return -1
        // and keeps updateMenu from reapplying until resetState.
        skipApply = true;
        skuUnit.clearSelection(false, SkuUnit2.SkuPanelListener.DEFAULT);
        return -1;
    }

    /**
     * After a user series change, the first pattern is chosen when a palette past position 0 is
     * selected, and -1 otherwise. skipApply gives -1. Otherwise the result is the SKU pattern's
     * position in the pattern adapter, or -1 when the palette is at position 0 or nothing is
     * selected.
     */
    @Override
    protected int getDefaultPatternIndex() {
        if (seriesChanged) {
            return paletteAdapter.getSelectedPosition() > 0 ? 0 : -1;
        } else if (skipApply) {
            return -1;
        } else if (paletteAdapter.getSelectedPosition() > 0) {
            return patternAdapter.indexOfGuid(skuUnit.getPattern().getGuid());
        }
        return -1;
    }

    @Override
    protected void setupPaletteTriggers() {
        // Main palette cells and sub palette cells both go to onPaletteTriggered; cells of the
        // NONE view type go to onSubPaletteSelected.
        final ItemEventAdapter.OnTriggerListener onTriggerListener = this::onPaletteTriggered;
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.PALETTE.ordinal(),
                onTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE.ordinal(),
                onTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                c -> onSubPaletteSelected(c));
    }

    /**
     * Ignores taps on the current selection and taps while busy; otherwise it logs the tryout,
     * marks it active and selects the palette. The tap is consumed in every case.
     */
    private boolean onPaletteTriggered(ItemEventAdapter.BaseViewHolder c) {
        if (c.getItemPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (panelState.isBusy()) {
            return true;
        }
        logTryoutShown();
        tryoutActive = true;
        onPaletteSelected(c.getItemPosition());
        return true; // accepted, stop other listeners
    }

    /**
     * Uses the same guards as onPaletteTriggered. It then selects the item, drops the stored
     * FACE_CONTOUR state, clears the effect and calls applyLiveEffect with empty ids.
     */
    private boolean onSubPaletteSelected(ItemEventAdapter.BaseViewHolder c) {
        if (c.getItemPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (panelState.isBusy()) {
            return true;
        }
        logTryoutShown();
        tryoutActive = true;
        selectPaletteItem(c.getItemPosition());
        LiveLookManager.getInstance().setMakeupState(BeautyMode.FACE_CONTOUR, (Object) null);
        clearEffect();
        applyLiveEffect("", "", "");
        return true; // accepted, stop other listeners
    }

    // selects the palette together with its paired item and scrolls to them
    private void loadPatterns() {
        if (paletteAdapter == null) return;
        int selectedIndex = paletteAdapter.getSelectedPosition();
        // Only positions above 0 in the SKU adapter get a pair. The pair is the index
        // findItemIndex returns for the same guid, or the next position when that lookup returns
        // the selection itself. For example, selection 4 with lookup 4 selects 4 and 5 and scrolls
        // to 5, while lookup 2 selects 4 and 2 and scrolls to 4.
        if (selectedIndex > 0 && paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter) {
            List<Integer> indices = new ArrayList<>();
            indices.add(selectedIndex);
            ColorListAdapter.ColorItem item = paletteAdapter.getItem(selectedIndex);
            int index = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).findItemIndex(item.getGuid());
            indices.add(index == selectedIndex ? selectedIndex + 1 : index);
            paletteAdapter.setSelectedPositions(indices);
            int maxIndex = Math.max(indices.get(0), indices.get(1));
            RecyclerViewScrollUtils.scrollToPosition(getPaletteView(), maxIndex);
        }
    }

    /** Set once the user picks a palette here, which shows a tryout. */
    private boolean tryoutActive;

    /**
     * While a tryout is active, a TRYOUT event is skipped when exactly one of the started and
     * applied flags is set. Otherwise it sends a tryout event for FaceContourPattern (CONTOUR) or
     * FaceHighlight, carrying the edit items of both the highlight and contour data.
     */
    @Override
    protected void sendTryoutEvent(YMK1To1TryoutEvent.Operation status) {
        if (tryoutActive &&
            YMK1To1TryoutEvent.Operation.TRYOUT == status && (panelState.isTryoutStarted() && !panelState.isTryoutApplied() ||
                !panelState.isTryoutStarted() && panelState.isTryoutApplied())) return;
        YMKFeatures.EventFeature feature = getSubType() == ItemSubType.CONTOUR ? YMKFeatures.EventFeature.FaceContourPattern : YMKFeatures.EventFeature.FaceHighlight;
        YMKTryoutEvent tryoutEvent = EventHelper.createTryoutEvent(feature, getTryoutPage(), panelButton, status);
        YMKApplyBaseEvent.addEditItems(feature,
                Arrays.asList(LiveMakeupDataProvider.getFaceContourData(ItemSubType.HIGHLIGHT),
                        LiveMakeupDataProvider.getFaceContourData(ItemSubType.CONTOUR)), tryoutEvent);
        tryoutEvent.prepare().send();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener5;
    }

    @Override
    boolean shouldReloadPatterns() {
        return true;
    }

    @Override
    boolean areItemsReady() {
        return true;
    }
}
