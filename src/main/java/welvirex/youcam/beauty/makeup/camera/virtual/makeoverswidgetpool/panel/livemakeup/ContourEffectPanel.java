/*
 * Drives the live face-contour panel: a palette list, whose position 0 is a None entry, a pattern
 * list for the chosen palette, and two intensity sliders. Palettes are loaded synchronously when
 * the activity is created. Picking a palette fetches its pattern ids asynchronously, fills the
 * pattern list, selects the first pattern and applies it. Applying fetches the pattern's colors,
 * builds a MakeupState that keeps any live region it does not replace, stores it as the live
 * setting and hands it to the camera's effect controller. On start, the live FACE_CONTOUR state
 * decides which palette, pattern and slider values are restored.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.makeupcam.camera.MakeupState.MakeupRegion;
import com.pf.makeupcam.camera.MakeupState.MakeupStateBuilder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.ContourIntensityHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.BaseViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.OnTriggerListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPanel;

public class ContourEffectPanel extends LiveBaseFragment {
    private RecyclerView paletteRecyclerView;
    private RecyclerView patternRecyclerView;
    private View rootView;
    private ContourPaletteAdapter paletteAdapter;
    private ContourPatternAdapter patternAdapter;
    /**
     * Both sliders are created in initSeekBars, which must run before any updateSeekBars call,
     * because updateSeekBars dereferences them without a null check.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept because onActivityCreated looks up the recycler views from it
        // and getRootView returns it.
        rootView = inflater.inflate(R.layout.panel_camera_livemakeup_contour, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        paletteRecyclerView = (RecyclerView) rootView.findViewById(R.id.cameraContourPaletteRecyclerView);
        patternRecyclerView = (RecyclerView) rootView.findViewById(R.id.cameraContourPatternRecyclerView);
        paletteAdapter = new ContourPaletteAdapter(getActivity());
        patternAdapter = new ContourPatternAdapter(this, patternRecyclerView);

        // A real palette tap records the position, then loads that palette's pattern ids through a
        // Single whose result is delivered on the main thread by observeOn.
        paletteAdapter.setOnTriggerListener(ContourPaletteAdapter.ViewType.PALETTE.ordinal(), new OnTriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                // The palette is read now and captured, so the patterns are built for the palette
                // that was tapped even if the selection changes before the ids arrive.
                final Palette palette = paletteAdapter.getSelectedItem().getPalette();
                addDisposable(
                        PanelDataCenter.getPatternIdsSingle(palette.getGuid(), (YMKPrimitiveData.SourceType) null)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        new Consumer<List<String>>() {
                                            @Override
                                            public void accept(final List<String> patternIds) throws Exception {
                                                populatePatterns(palette, patternIds);
                                            }
                                        },
                                        new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable e) throws Exception {
                                                // On failure the error is only logged, and the
                                                // pattern list keeps whatever it showed before.
                                                Log.error("ContourEffectPanel", "getPatternIdsSingle " + e);
                                            }
                                        }
                                )
                );
                return false;
            }

            // Each id becomes a Pattern2 tied to the captured palette and to getBeautyMode().
            private void populatePatterns(final Palette palette, final List patternIds) throws Exception {
                Collection<SkuUnit2.Pattern2> patterns = new ArrayList<>();
                for (final String patternId : (List<String>) patternIds) {
                    patterns.add(new SkuUnit2.Pattern2(palette, SkuManager2.NO_SKU_METADATA, patternId, getBeautyMode()));
                }
                patternAdapter.setPatterns(patterns);
                // A palette with no pattern ids leaves the pattern list empty, so nothing is
                // selected or applied; otherwise position 0 is selected.
                if (patterns.isEmpty()) {
                    return;
                }
                patternAdapter.setSelectedPosition(0);
                applyCurrentSelection();
            }
        });
        // The None entry empties the pattern list, clears this mode's live state and sends a
        // removal task built for this mode.
        paletteAdapter.setOnTriggerListener(ContourPaletteAdapter.ViewType.NONE.ordinal(), new OnTriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                // update ui
                patternAdapter.setItems(Collections.emptyList());

                // clear the live makeup state
                LiveLookManager.getInstance().setMakeupState(getBeautyMode(), (Object) null);

                // remove the effect
                ApplyEffectCtrl.EffectTask req = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).buildRemoval();
                cameraHost.getApplyEffectCtrl().apply(req);
                return false;
            }
        });

        // Tapping a pattern applies it at once, together with whichever palette is currently
        // selected.
        patternAdapter.setOnTriggerListener(new OnTriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                patternAdapter.setSelectedPosition(holder.getItemPosition());
                applyCurrentSelection();
                return false;
            }
        });

        paletteRecyclerView.setAdapter(paletteAdapter);
        patternRecyclerView.setAdapter(patternAdapter);

        // The ids from the two getFeatureIDs calls are concatenated in that order. The palette
        // list below follows this order, and indexOfPattern's positions count on it.
        List<String> highlightColorFilters = PanelDataCenter.getFeatureIDs(getBeautyMode(), 1);
        highlightColorFilters.addAll(PanelDataCenter.getFeatureIDs(getBeautyMode(), 2));
        // The same tags are passed to every getPaletteGuids call below.
        List<Integer> poseTags = getPatternPositions();
        Collection<Palette> palettes = new ArrayList<>();

        for (String highlightColorFilterId : highlightColorFilters) {
            // blockingGet waits on the calling thread for each lookup, so the palette list is
            // complete before setItems and selectPalette run.
            List<String> patternList = PanelDataCenter.getPaletteGuids(highlightColorFilterId, poseTags).blockingGet();

            // Feature ids with no palettes add nothing. A guid returned under two feature ids
            // appears twice, and indexOfPattern then finds the first copy.
            if (!CollectionUtils.isEmpty((Collection) patternList)) {
                for (final String id : patternList) {
                    palettes.add(new Palette(SkuManager2.NO_SKU_METADATA, id, PanelDataCenter.getPalette(id)));
                }
            }
        }
        paletteAdapter.setItems(palettes);
        initSeekBars();

        // The stored live state is read once here. Its regions decide the palette, the slider
        // values and the pattern that are restored.
        MakeupState applyRefProduct = (MakeupState) LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        selectPalette(palettes, applyRefProduct);
        // Only a value above 0 means a real palette matched. 0 is None and -1 is no match, and in
        // both cases nothing more is restored.
        if (paletteAdapter.getSelectedPosition() > 0) {
            if (applyRefProduct != null) {
                MakeupRegion region;
                // Every selectPalette branch that yields a position above 0 needs the region for
                // the current sub-type to be non-null, so region cannot be null below.
                if (getSubType() == ItemSubType.HIGHLIGHT) {
                    region = applyRefProduct.getHighlightRegion();
                }
                else {
                    region = applyRefProduct.getContourRegion();
                }
                // The sliders take the stored region's colors. With two colors, both sliders are
                // shown.
                updateSeekBars(region.getColors(), applyRefProduct);

                {
                    final MakeupRegion finalRegion = region;
                    addDisposable(
                            PanelDataCenter.getPatternIdsSingle(region.getPaletteGuid(), (YMKPrimitiveData.SourceType) null)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            new Consumer<List<String>>() {
                                                @Override
                                                public void accept(final List<String> patternIds) throws Exception {
                                                    // This overload selects the stored pattern instead
                                                    // of position 0. Unlike the palette-tap path, it
                                                    // does not call applyCurrentSelection.
                                                    populatePatterns(finalRegion, patternIds);
                                                }
                                            },
                                            new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable e) throws Exception {
                                                    Log.error("ContourEffectPanel", "getPatternIdsSingle " + e);
                                                }
                                            }
                                    )
                    );
                }
            }
        }
        applyBlacklistFlag(true);
    }

    /**
     * The patterns are built for the palette currently selected in paletteAdapter, so
     * selectPalette must run first. The selected pattern is the region's stored pattern guid, or
     * -1 when that guid is not in the list.
     */
    private void populatePatterns(final MakeupRegion region, final List patternIds) throws Exception {
        Collection<SkuUnit2.Pattern2> patterns = new ArrayList<>();
        for (final String patternId : (List<String>) patternIds) {
            patterns.add(new SkuUnit2.Pattern2(paletteAdapter.getSelectedItem().getPalette(), SkuManager2.NO_SKU_METADATA, patternId, getBeautyMode()));
        }
        patternAdapter.setPatterns(patterns);

        int position = patternIds.indexOf(region.getPatternGuid());
        patternAdapter.setSelectedPosition(position);
    }

    /**
     * The order of checks matters. For example, highlight and contour regions on the same palette
     * guid select that palette. A lone one-color contour region selects its palette when
     * getSubType is CONTOUR. A two-color contour region on a palette other than the highlight's
     * falls through to -1, leaving nothing selected.
     */
    private void selectPalette(Iterable<Palette> palettes, MakeupState applyRefProduct) {
        if (applyRefProduct == null || (applyRefProduct.getHighlightRegion() == null && applyRefProduct.getContourRegion() == null)) {
            paletteAdapter.setSelectedPosition(0);
        }
        else {
            MakeupRegion highLightMakeupRegion = applyRefProduct.getHighlightRegion();
            MakeupRegion contourMakeupRegion = applyRefProduct.getContourRegion();
            if (highLightMakeupRegion != null && contourMakeupRegion != null && highLightMakeupRegion.getPaletteGuid().equals(contourMakeupRegion.getPaletteGuid())) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, highLightMakeupRegion.getPaletteGuid()));
            }
            else if (highLightMakeupRegion != null && highLightMakeupRegion.getColors().size() == 1 && getSubType() == ItemSubType.HIGHLIGHT) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, highLightMakeupRegion.getPaletteGuid()));
            }
            else if (contourMakeupRegion != null && contourMakeupRegion.getColors().size() == 1 && getSubType() == ItemSubType.CONTOUR) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, contourMakeupRegion.getPaletteGuid()));
            }
            else {
                paletteAdapter.setSelectedPosition(-1);
            }
        }
    }

    // Position 0 of the palette list is the None item.
    private static int indexOfPattern(Iterable<Palette> palettes, String patternId) {
        // For example, a guid matching the third palette returns 3.
        int i = 1;
        for (Palette palette : palettes) {
            if (palette.getGuid().equals(patternId)) {
                return i;
            }
            i++;
        }
        // A guid that is not found gives -1, which leaves no palette selected.
        return -1;
    }

    /**
     * Here patternId holds the selected palette's guid and colorFilterId the selected pattern's
     * guid. Both, with the palette's colors, are captured before the async colors lookup, so the
     * effect applied matches this selection.
     */
    private void applyCurrentSelection() {
        // It returns early only when neither list has a selection.
        if (patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) {
            return;
        }

        final String patternId = paletteAdapter.getSelectedItem().getPalette().getGuid();
        final String colorFilterId = patternAdapter.getSelectedItem().getPattern().getGuid();
        final List<YMKPrimitiveData.Color> defaultColors = paletteAdapter.getSelectedItem().getColors();
        addDisposable(
                PanelDataCenter.getColorsSingle(colorFilterId, patternId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(colors -> applyEffect(defaultColors, patternId, colorFilterId, colors),
                                e -> Log.error("ContourEffectPanel", "getColorsSingle " + e))
        );
    }

    /**
     * The order is fixed. FaceContourPanel.updateColors runs first, then the state is built from
     * defaultColors, the sliders are synced from that state, and the same state is stored as the
     * live setting and then applied.
     */
    private void applyEffect(List<YMKPrimitiveData.Color> defaultColors, String patternId, String colorFilterId, List<YMKPrimitiveData.Color> colors)
            throws Exception {
        FaceContourPanel.updateColors(defaultColors, colors);
        final MakeupState applyRefProduct = createEffect(patternId, colorFilterId, defaultColors);
        updateSeekBars(defaultColors, applyRefProduct);
        final ApplyEffectCtrl.EffectBuilder makeUps = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(BeautyMode.FACE_CONTOUR).setMakeupState(applyRefProduct);
        PanelDataCenter.setLiveSetting(BeautyMode.FACE_CONTOUR, applyRefProduct);
        final ApplyEffectCtrl.EffectTask requestItem = makeUps.build();
        cameraHost.getApplyEffectCtrl().apply(requestItem);
    }

    /**
     * The build starts from the live FACE_CONTOUR regions, so a region the switch does not touch
     * is kept. For example, one color with sub-type CONTOUR replaces only the contour region and
     * leaves the stored highlight region in place.
     */
    public MakeupState createEffect(String pattern, String colorFilter, List<YMKPrimitiveData.Color> colors) {
        MakeupState applyRefProduct = (MakeupState) LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);

        MakeupRegion highLightMakeupRegion = null;
        MakeupRegion contourMakeupRegion = null;
        if (applyRefProduct != null) {
            highLightMakeupRegion = applyRefProduct.getHighlightRegion();
            contourMakeupRegion =  applyRefProduct.getContourRegion();
        }

        // Two colors force HIGHLIGHT_CONTOUR whatever getSubType returns, so both regions are
        // replaced from the same list.
        ItemSubType subType = colors.size() == 2 ? ItemSubType.HIGHLIGHT_CONTOUR : getSubType();
        switch (subType) {
            case HIGHLIGHT:
                // An empty pattern argument drops the region instead of building one.
                if (!TextUtils.isEmpty(pattern)) {
                    highLightMakeupRegion = new MakeupRegion(colorFilter, pattern, colors, ItemSubType.HIGHLIGHT, 0, 0, true);
                } else {
                    highLightMakeupRegion = null;
                }
                break;
            case CONTOUR:
                if (!TextUtils.isEmpty(pattern)) {
                    contourMakeupRegion = new MakeupRegion(colorFilter, pattern, colors, ItemSubType.CONTOUR, 0, 0, true);
                } else {
                    contourMakeupRegion = null;
                }
                break;
            case HIGHLIGHT_CONTOUR:
                highLightMakeupRegion = TextUtils.isEmpty(pattern) ? null : new MakeupRegion(colorFilter, pattern, colors, ItemSubType.HIGHLIGHT, 0, 0, true);
                // In the combined case both regions share one colors list. They differ in sub-type
                // and in the two int arguments, 0,0 for highlight and 1,1 for contour.
                contourMakeupRegion = TextUtils.isEmpty(pattern) ? null : new MakeupRegion(colorFilter, pattern, colors, ItemSubType.CONTOUR, 1, 1, true);
                break;
        }

        // Intensity carries over from the live state, or is 50 when there is none.
        return new MakeupStateBuilder().
                setHighlightRegion(highLightMakeupRegion).setContourRegion(contourMakeupRegion).setIntensity(applyRefProduct == null ? 50 : applyRefProduct.getIntensity()).build();
    }

    public void onReset() {
    }

    public boolean isSupported() {
        return true;
    }

    private void initSeekBars() {
        // The sliders attach to getView(), so this must run after onCreateView has produced the
        // view.
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean fromUser, boolean isTracking) {
                Log.debug("ContourEffectPanel", "[onProgressChanged] progress:" + value + " fromUser:" + fromUser + " isTracking:" + isTracking);
                // Only user-driven changes reach ContourIntensityHelper. Changes reported with
                // fromUser false are only logged.
                if (fromUser) {
                    // The highlight value goes in the first slot with -1 in the second. The
                    // contour slider does the reverse.
                    ContourIntensityHelper.setIntensity(value, -1, cameraHost);
                }
            }
        };
        highlightSeekBar.setTitleText(R.string.beautifier_face_highlight);

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean fromUser, boolean isTracking) {
                Log.debug("ContourEffectPanel", "[onProgressChanged] progress:" + value + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    ContourIntensityHelper.setIntensity(-1, value, cameraHost);
                }
            }
        };

        contourSeekBar.setTitleText(R.string.beautifier_contour_face);

        // The starting positions come from the intensity of the color at each stored region's
        // color index.
        MakeupState applyRefProduct = (MakeupState) LiveLookManager.getInstance().getMakeupState(BeautyMode.FACE_CONTOUR);
        if (applyRefProduct != null) {
            MakeupRegion highLightMakeupRegion = applyRefProduct.getHighlightRegion();
            MakeupRegion contourMakeupRegion = applyRefProduct.getContourRegion();
            if (highLightMakeupRegion != null && isValidRegion(highLightMakeupRegion)) {
                int alpha = highLightMakeupRegion.getColors().get(highLightMakeupRegion.getColorIndex()).getIntensity();
                highlightSeekBar.setProgressValue(alpha);
            }
            if (contourMakeupRegion != null && isValidRegion(contourMakeupRegion)) {
                int alpha = contourMakeupRegion.getColors().get(contourMakeupRegion.getColorIndex()).getIntensity();
                contourSeekBar.setProgressValue(alpha);
            }
        }
    }

    /**
     * True only when the color index falls inside the colors list. For example, index 1 with one
     * color gives false.
     */
    private static boolean isValidRegion(MakeupRegion region) {
        return region.getColorIndex() >= 0 && region.getColorIndex() < region.getColors().size();
    }

    /**
     * With two colors, both sliders are shown, with colors 0 and 1. Otherwise applyRefProduct must
     * be non-null and hold the region for the sub-type. An empty list leaves the sliders
     * untouched.
     */
    private void updateSeekBars(List<YMKPrimitiveData.Color> colors, MakeupState applyRefProduct) {
        if (colors.size() == 2) {
            highlightSeekBar.setProgressValue(colors.get(0).getIntensity());
            contourSeekBar.setProgressValue(colors.get(1).getIntensity());
            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.VISIBLE);
        }
        else if (getSubType() == ItemSubType.HIGHLIGHT && !CollectionUtils.isEmpty((Collection) colors)) {
            MakeupRegion highLightMakeupRegion = applyRefProduct.getHighlightRegion();
            highlightSeekBar.setProgressValue(colors.get(highLightMakeupRegion.getColorIndex()).getIntensity());
            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.GONE);
        }
        else if (getSubType() == ItemSubType.CONTOUR && !CollectionUtils.isEmpty((Collection) colors)) {
            MakeupRegion contourMakeupRegion = applyRefProduct.getContourRegion();
            contourSeekBar.setProgressValue(colors.get(contourMakeupRegion.getColorIndex()).getIntensity());
            highlightSeekBar.setVisibility(View.GONE);
            contourSeekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page-view event is sent on every resume.
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    /**
     * For example, sub-type CONTOUR gives the CONTOUR position value followed by the combined
     * CONTOUR and HIGHLIGHT value.
     */
    private List<Integer> getPatternPositions() {
        return Arrays.asList(
                getSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue(),
                TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT)
        );
    }

    /**
     * Because this returns CONTOUR, the HIGHLIGHT branches elsewhere in the class run only when
     * this method returns another value.
     */
    public ItemSubType getSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public String getPanelTag() {
        return getBeautyMode().getDeepLinkType();
    }

    public String getExtraText() {
        return null;
    }

    public View getExtraView() {
        return null;
    }
}
