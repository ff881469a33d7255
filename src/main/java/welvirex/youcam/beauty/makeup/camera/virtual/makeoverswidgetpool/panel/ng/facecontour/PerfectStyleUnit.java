/*
 * Drives the face contour "perfect style" widgets. It keeps a row of palette choosers, a list of
 * selectable makeup colors, and recommended intensities for each contour layer. setPalettes builds
 * the chooser row: slot 0 is a fixed reset view and slots 1..n each wrap a ColorChooserPanel for
 * one palette. activeIndex holds the selection: -1 means none, 0 means reset and higher values
 * mean a palette. Tapping a layer in a chooser opens the color list. Picking a color there
 * rewrites that layer, takes its intensity from intensityMap and sends a copy of the slot's state
 * to the palette listener. applyPattern fills intensityMap from VenusHelper recommendations, and
 * applyIntensities later writes those numbers into the current slot's colors.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import com.cyberlink.youcammakeup.jniproxy.UrlResponse;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.google.common.base.Preconditions;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewAnimationUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;

/**
 * Instances are built against an inflated layout holding the perfectStyleWidgets subtree. The
 * chooser row stays empty, apart from its reset child, until setPalettes runs.
 */
final class PerfectStyleUnit {
    private final EditViewActivity.EditViewHost host;
    /**
     * The perfectStyleWidgets subview found inside the root passed to the constructor, not that
     * root itself.
     */
    private final View root;
    private final Drawable shineDrawable;
    private final Drawable normalDrawable;
    /**
     * Recommended intensities for each layer, indexed by color-adapter position rather than by
     * palette or layer slot.
     */
    private final Map<ContourColorType, List<Integer>> intensityMap = new EnumMap<>(ContourColorType.class);
    private final ItemSubType subType;
    /**
     * Slot 0 is the reset ViewSlot and slot i (i >= 1) wraps chooser child i, so slot indexes and
     * chooser child indexes line up.
     */
    private final List<PaletteSlot> slots = new ArrayList<>();
    /**
     * -1 means nothing selected, 0 means the reset slot and any value of 1 or more means a palette
     * slot.
     */
    private int activeIndex = -1;
    private HorizontalScrollView chooserScroll;
    private ViewGroup chooserContainer;
    private View colorPanel;
    private RecyclerView colorRecycler;
    private FaceContourColorAdapter colorAdapter;
    private IntensityListener intensityListener;
    private PaletteChangeListener paletteChangeListener;
    private VisibilityListener visibilityListener;
    private VisibilityChangeListener visibilityChangeListener;
    private SelectionListener selectionListener;
    private ClearListener clearListener;
    /**
     * Set by each chooser layer tap; it is reported by getSelectedSubType only while the color
     * panel is visible.
     */
    private ItemSubType selectedSubType;

    /**
     * The enum declares HIGHLIGHT first and CONTOUR second, so these are 0 and 1: the positions of
     * each layer inside a two-color palette list.
     */
    private static final int HIGHLIGHT_INDEX = ContourColorType.HIGHLIGHT.ordinal();
    private static final int CONTOUR_INDEX = ContourColorType.CONTOUR.ordinal();

    public PerfectStyleUnit(@NonNull EditViewActivity.EditViewHost host,
                            @NonNull View root,
                            @NonNull ItemSubType type) {
        // The init calls depend on order. initChooserContainer reads chooserScroll set by
        // initViews, and initColorRecycler attaches the adapter built by initColorAdapter. subType
        // is only read later, at tap or apply time.
        this.host = host;
        this.root = root.findViewById(R.id.perfectStyleWidgets);
        Resources res = root.getResources();
        // One pair of drawables is shared by every chooser panel and by the color adapter.
        shineDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        normalDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color);
        initViews();
        this.initChooserContainer();
        this.initColorAdapter();
        this.initColorRecycler();

        this.subType = type;
    }

    @NonNull
    private View getRoot() {
        return root;
    }

    private void initViews() {
        chooserScroll = (HorizontalScrollView) getRoot().findViewById(R.id.chooserWidgets);
        colorPanel = getRoot().findViewById(R.id.colorWidgets);
        getRoot().findViewById(R.id.colorWidgetsCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reselecting the active slot deactivates every slot first, which clears the
                // chooser's layer selection before the panel is hidden.
                selectSlot(activeIndex);
                setColorPanelVisibility(View.INVISIBLE);
            }
        });
    }

    private void initChooserContainer() {
        // A HorizontalScrollView holds a single direct child; that child is the row whose child 0
        // is the reset view.
        chooserContainer = (ViewGroup) chooserScroll.getChildAt(0);
    }

    private ColorChooserPanel createColorChooser(@NonNull View itemView, int index) {
        // The listener is bound to the slot index, so a layer tap knows which slot's state to
        // change.
        return new ColorChooserPanel.Builder(itemView)
                .setListener(new ColorChooserListener(index))

                .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, 2))
                .setIndicatorIds(Collections.emptyList())

                .setNormalDrawable(normalDrawable)
                .setActiveDrawable(shineDrawable)
                .build();
    }

    /**
     * Works on a copy of the current slot's colors and fills each layer's intensity from
     * intensityMap. An empty color list, such as the reset slot's, leaves things unchanged.
     */
    public void applyIntensities() {
        List<YMKPrimitiveData.Color> colors = currentSlot().getState().getColors();
        if (CollectionUtils.isEmpty((Collection) colors)) {
            return;
        }
        // single contour layer
        if (colors.size() < 2) {
            // One color means a single highlight or contour layer; two or more means the two-layer
            // highlight-plus-contour case.
            applyHighlightOrContourIntensity(colors);
        } else {
            applyTwoLayerIntensities(colors);
        }
        // getColors returns copies, so the edited list must be written back or the new intensities
        // would be lost.
        currentSlot().getState().setColors(colors);
    }

    private void applyTwoLayerIntensities(List<YMKPrimitiveData.Color> colors) {
        // Each layer's color id is mapped to its adapter position, and that position indexes the
        // intensity list.
        int highlightIndex = colorAdapter.findPositionByColorId(colors.get(HIGHLIGHT_INDEX).getColor());
        int faceContourIndex = colorAdapter.findPositionByColorId(colors.get(CONTOUR_INDEX).getColor());
        // If either color is missing from the adapter, neither layer's intensity is touched.
        if ((highlightIndex == -1 || faceContourIndex == -1)) {
            return;
        }
        // A missing recommendation is only logged; the layer then gets intensity 0 below and the
        // method carries on.
        if (!hasIntensity(ContourColorType.HIGHLIGHT, highlightIndex) || !hasIntensity(ContourColorType.CONTOUR, faceContourIndex)) {
            Throwable throwable = new Throwable("contour recommended intensity invalid!");
            Log.error(
                    "FaceContourPerfectStyleUnit",
                    "all palettes: " + slots.size() +
                            "activate index:" + activeIndex +
                            ", activate paletteId: " + slots.get(activeIndex) +
                            "makeup colors:" + colors.size() + ", colorAdapter size: " + colorAdapter
                            .getItemCount(),
                    throwable
            );
        }
        // Example: highlight color at adapter position 3 and contour color at 5, with HIGHLIGHT
        // list [.., .., .., 40] and CONTOUR list entry 5 = 60, set the intensities to 40 and 60.
        int highlightIntensity = hasIntensity(ContourColorType.HIGHLIGHT, highlightIndex) ? Preconditions.checkNotNull(
                intensityMap.get(ContourColorType.HIGHLIGHT)).get(highlightIndex) : 0;
        int faceContourIntensity = hasIntensity(ContourColorType.CONTOUR, faceContourIndex) ? Preconditions.checkNotNull(
                intensityMap.get(ContourColorType.CONTOUR)).get(faceContourIndex) : 0;
        colors.get(HIGHLIGHT_INDEX).setIntensity(highlightIntensity);
        colors.get(CONTOUR_INDEX).setIntensity(faceContourIntensity);
    }

    private void applyHighlightOrContourIntensity(List<YMKPrimitiveData.Color> colors) {
        // The unit's subType picks the list: HIGHLIGHT for highlight items, CONTOUR for every
        // other subtype.
        ContourColorType type = subType == ItemSubType.HIGHLIGHT
                ? ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR;
        // Unlike the two-layer path, an unknown color (-1) does not return early; hasIntensity
        // fails and the layer's intensity becomes 0.
        int id = colorAdapter.findPositionByColorId(colors.get(0).getColor());
        if (!hasIntensity(type, id)) {
            Throwable throwable = new Throwable("contour recommended intensity invalid!");
            Log.error(
                    "FaceContourPerfectStyleUnit",
                    "all palettes: " + slots.size() +
                            "activate index:" + activeIndex +
                            ", activate paletteId: " + slots.get(activeIndex) +
                            "makeup colors:" + colors.size() + ", colorAdapter size: " + colorAdapter
                            .getItemCount(),
                    throwable
            );
        }
        int intensity = hasIntensity(type, id) ? Preconditions.checkNotNull(intensityMap.get(type)).get(id) : 0;
        colors.get(0).setIntensity(intensity);
    }

    /**
     * True only when the layer's list exists and has more than colorId entries. For example, a
     * list of 5 accepts positions 0 to 4 and rejects 5 and -1.
     */
    private boolean hasIntensity(ContourColorType colorTag, int colorId) {
        return !intensityMap.isEmpty() &&
                colorId != -1 &&
                intensityMap.get(colorTag) != null &&
                Preconditions.checkNotNull(intensityMap.get(colorTag)).size() > colorId;
    }

    /**
     * Only scrolls the row back to the active slot; activation state is not changed.
     */
    void refreshSelection() {
        if (activeIndex > -1) {
            this.scrollToSlot(activeIndex);
        }
    }

    private void selectSlot(int index) {
        // Every slot is deactivated first, so at most one slot is activated afterward.
        clearSlotSelection();

        // An index past the end turns into "no selection". For example, with a reset slot plus two
        // palettes (size 3), index 3 gives -1.
        activeIndex = index < slots.size() ? index : -1;

        if (slots.isEmpty() || activeIndex <= -1) {
            return;
        }

        slots.get(index).setActivated(true);
        // Slot index equals chooser child index, so the slot's own view is scrolled into view.
        this.scrollToSlot(index);
    }

    private void scrollToSlot(int index) {
        View targetView = chooserContainer.getChildAt(index);
        // Centers the child in the scroll view. For example, left 300, width 100 and a 600-wide
        // scroll give 300 + 50 - 300 = 50.
        int target = (int) (targetView.getLeft() + targetView.getWidth() * 0.5 - chooserScroll.getWidth() * 0.5);
        chooserScroll.smoothScrollTo(target, 0);
    }

    private void clearSlotSelection() {
        for (PaletteSlot slot : slots) {
            slot.setActivated(false);
        }
    }

    private void initColorAdapter() {
        colorAdapter = new FaceContourColorAdapter(host.getActivity(), normalDrawable, shineDrawable);
        // Only COLOR-type rows of the adapter react to taps.
        colorAdapter.setOnTriggerListener(FaceContourColorAdapter.ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                int position = holder.getAdapterPosition();
                // don't select the same color
                if (position == colorAdapter.getSelectedPosition()) {
                    return true;
                }
                colorAdapter.setSelectedPosition(position);
                FaceContourColorAdapter.ColorItem item = colorAdapter
                        .getItem(position);
                PaletteState state = currentSlot().getState();
                // Swaps the color id of the layer selected in the current slot's chooser.
                state.replaceColor(item.getColorId());
                List<Integer> intensityList;
                // The adapter item's own color count decides the list. A single-color item uses
                // the unit's subType, and a multi-color item uses the chooser's selected layer as
                // a ContourColorType ordinal (0 highlight, 1 contour).
                if (item.getColors().size() < 2) {
                    ContourColorType colorType = subType == ItemSubType.HIGHLIGHT ? ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR;
                    intensityList = intensityMap.get(colorType);
                } else {
                    int contourLayerIndex = slots.get(activeIndex).getState().getSelectedIndex();
                    intensityList = intensityMap.get(ContourColorType.values()[contourLayerIndex]);
                }
                // Intensity lists are indexed by adapter position, so the tapped position reads
                // its recommended value; an empty list yields 0.
                int intensity = CollectionUtils.isEmpty((Collection<?>) intensityList) ? 0 : intensityList.get(position);
                currentSlot().getState().setSelectedIntensity(intensity);
                applyColors();
                // false tells the listener the slot selection itself did not change, only the
                // colors.
                notifyPaletteChanged(false);
                return true;
            }
        });
        // The adapter's color list is loaded once, at construction, from the face contour makeup
        // colors.
        List<YMKPrimitiveData.Color> faceContourColors = getFaceContourColors();
        colorAdapter.setColors(faceContourColors);
    }

    private void initColorRecycler() {
        colorRecycler = (RecyclerView) getRoot().findViewById(R.id.colorRecyclerView);
        colorRecycler.setAdapter(colorAdapter);
    }

    public void setVisibilityListener(@NonNull VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setPaletteChangeListener(@NonNull PaletteChangeListener listener) {
        this.paletteChangeListener = listener;
    }

    public void setIntensityListener(@NonNull IntensityListener listener) {
        this.intensityListener = listener;
    }

    void setVisibilityChangeListener(@NonNull VisibilityChangeListener listener) {
        this.visibilityChangeListener = listener;
    }

    void setSelectionListener(@NonNull SelectionListener listener) {
        this.selectionListener = listener;
    }

    void setClearListener(@NonNull ClearListener listener) {
        this.clearListener = listener;
    }

    void selectFirstPalette() {
        // Index 1 is the first palette because 0 is the reset slot. With no palettes loaded,
        // selectSlot turns this into "no selection".
        selectSlot(1);
    }

    void selectResetSlot() {
        selectSlot(0);
    }

    void deselectAll() {
        selectSlot(-1);
    }

    boolean isResetSelected() {
        // Index 0 is the reset slot.
        return activeIndex == 0;
    }

    boolean hasSelection() {
        // Compares against -1 only; values below -1 also count as a selection.
        return activeIndex != -1;
    }

    /**
     * Shows the current slot's palette again, as the panel changed it (a pattern's intensities). The listener is not told: it
     * fetches the patterns anew, which puts the first item (None) in place of the pattern just tapped.
     */
    void notifyChanged() {
        applyColors();
    }

    /** Scrolls the chooser row to the selected slot, if any. */
    void scrollToSelected() {
        if (activeIndex > -1 && activeIndex < slots.size()) {
            scrollToSlot(activeIndex);
        }
    }

    private void notifyPaletteChanged(boolean isFresh) {
        if (null != paletteChangeListener) {
            // The state sent out is a new PaletteState with new Color objects, so changes made by
            // the listener do not reach the slot.
            paletteChangeListener.onPaletteChanged(new PaletteState(currentSlot().getState()), isFresh);
        }
    }

    public void showPanelContent() {
        setRootVisibility(View.VISIBLE);
        setChooserVisibility(View.VISIBLE);

        // The reset slot has no chooser panel, so only a palette slot gets its layer selection
        // cleared.
        if (activeIndex > -1 && activeIndex != 0) {
            slots.get(activeIndex).getPanel().reset();
        }

        setColorPanelVisibility(View.INVISIBLE);
    }

    public void hidePanel() {
        setRootVisibility(View.INVISIBLE);
        setColorPanelVisibility(View.INVISIBLE);
    }

    public boolean isShowing() {
        return getRoot().getVisibility() == View.VISIBLE;
    }

    /** The unit holds no hint view, so there is nothing to hide. */
    public void hideHint() {
    }

    public void showCategory(FaceContourPanel.Category category) {
        // The pattern category hides the chooser row with the hide animation; other categories
        // show it with the show animation.
        boolean patternSelected = category == FaceContourPanel.Category.PATTERN;
        Animation animation;
        if (patternSelected) {
            animation = ViewAnimationUtils.getHideAnimation();
        } else {
            animation = ViewAnimationUtils.getShowAnimation();
        }

        setChooserVisibility(patternSelected ? View.INVISIBLE : View.VISIBLE);
        chooserScroll.startAnimation(animation);

        // The color list shows only when a palette (not reset) is active, the category is not
        // PATTERN and the active chooser has a layer selected.
        int colorPanelVisibility = isResetSelected() ||
                patternSelected ||
                currentSlot().getPanel().getSelectedIndex() < 0 ?
                View.INVISIBLE : View.VISIBLE;
        setColorPanelVisibility(colorPanelVisibility);
    }

    /**
     * Same visibility rules as showCategory, applied without animation.
     */
    public void updateCategory(FaceContourPanel.Category category) {
        boolean patternSelected = category == FaceContourPanel.Category.PATTERN;

        setChooserVisibility(patternSelected ? View.INVISIBLE : View.VISIBLE);
        int colorPanelVisibility = isResetSelected() ||
                patternSelected ||
                currentSlot().getPanel().getSelectedIndex() < 0 ?
                View.INVISIBLE : View.VISIBLE;
        setColorPanelVisibility(colorPanelVisibility);
    }

    public void setPalettes(List<SkuUnit2.Palette> palettes) {
        int paletteSize = palettes.size();
        // Rebuilds from scratch, so any earlier selection index may now point at a different
        // palette.
        slots.clear();

        // always add a nop color chooser as first item
        PaletteSlot.ViewSlot resetSlot = new PaletteSlot.ViewSlot(chooserContainer.getChildAt(0));
        resetSlot.view.setOnClickListener(resetClickListener);
        slots.add(0, resetSlot);

        LayoutInflater inflater = (LayoutInflater) AppContext.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null == inflater) {
            // Without an inflater, slots holds only the reset entry and the old chooser views stay
            // in the row.
            return;
        }
        ViewGroup container = chooserContainer;
        // Keeps child 0, the reset view, and drops every palette chooser from a previous call.
        container.removeViews(1, container.getChildCount() - 1);
        for (int i = 1; i <= paletteSize; i++) {
            View item = inflater.inflate(R.layout.item_palette_color_chooser_face_contour,
                    chooserContainer, false);
            chooserContainer.addView(item);
            ColorChooserPanel panel = createColorChooser(item, i);
            PaletteSlot.PanelSlot slot = new PaletteSlot.PanelSlot(panel);
            // i is both the new slot's position in slots and its child index in the row.
            slot.panelView.setOnClickListener(new SlotClickListener(i));
            slots.add(slot);
        }

        for (int i = 1; i <= paletteSize; i++) {
            PaletteState state = slots.get(i).getState();
            // Slot i maps to palettes.get(i - 1). For example, 3 palettes give slots 1..3 for
            // palettes 0..2 and a slots size of 4.
            state.setPalette(palettes.get(i - 1));
            state.setSelectedIndex(-1);
            state.setColors(palettes.get(i - 1).getColors());
            // Clears the chooser's layer selection, draws the palette colors and hides the color
            // list.
            resetSlot(i);
        }
    }

    public void resetSelection() {
        // Picks the slot VenusHelper recommends, or reset when it rejects the input, then applies
        // intensities to it.
        selectSlot(findSelectedSlotIndex());
        applyIntensities();
    }

    public void selectAndApply(int index) {
        selectSlot(index);
        applyIntensities();
    }

    public void selectPalette(SkuUnit2.Palette palette, boolean needNotify) {
        String paletteGuid = palette.getGuid();
        // If no palette guid matches, needNotify chooses between the first palette (1) and no
        // selection (-1).
        int selected = needNotify ? 1 : -1;
        // Starts at 1 because the reset slot has no palette to match.
        for (int i = 1; i < slots.size(); i++) {
            SkuUnit2.Palette p = slots.get(i).getState().getPalette();
            if (paletteGuid.equals(p.getGuid())) {
                selected = i;
                break;
            }
        }
        selectSlot(selected);
    }

    public void applyPatternIntensities(@NonNull SkuUnit2.Pattern2 pattern,
                                        List<Integer> intensities) {
        // Both layer lists must exist, even for a single-layer item, or nothing is applied.
        if (intensities == null ||
                intensityMap.get(ContourColorType.HIGHLIGHT) == null ||
                intensityMap.get(ContourColorType.CONTOUR) == null) {
            return;
        }

        // Writes into the current slot's live color list, not a copy, so the change is kept.
        currentSlot().getState().applyIntensities(intensities);
        refreshColorsWithoutSelection();
    }

    public void setColors(Iterable<YMKPrimitiveData.Color> facaContourColors) {
        // The colors are copied into the current slot's state and then drawn in its chooser.
        currentSlot().getState().setColors(facaContourColors);
        applyColors();
    }

    public void setColorsAndSelect(Iterable<YMKPrimitiveData.Color> colors) {
        setColors(colors);

        // If the adapter has a selected item, its sample is refreshed to the new color at the
        // chooser's selected layer. That layer index must be in range of the new list.
        if (colorAdapter.getSelectedPosition() >= 0) {
            List<YMKPrimitiveData.Color> colorList = Lists.newArrayList(colors);
            FaceContourColorAdapter.ColorItem selectedItem =
                    colorAdapter.getSelectedItem();
            selectedItem.setSample(colorList.get(currentSlot().getState().getSelectedIndex()));
            colorAdapter.notifyDataSetChanged();
        }
    }

    public void selectIntensity(int intensity) {
        // The value is stored as the chooser's selected layer index; the adapter then highlights
        // the position of that layer's color.
        currentSlot().getState().setSelectedIndex(intensity);
        int colorAdapterIndex = colorAdapter.findPositionByColorId(currentSlot().getState().getSelectedPaletteId());
        colorAdapter.setSelectedPosition(colorAdapterIndex);
    }

    void applyPattern(SkuUnit2.Pattern2 pattern) {
        // The pattern's mask count picks the path: two or more masks take the two-layer path, one
        // mask the single-layer path and none fetches nothing.
        List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pattern.getData().getPatternId());
        List<YMKPrimitiveData.Color> facaContourColors = getFaceContourColors();
        if (masks.size() > 1) {
            applyTwoLayerPattern(masks, facaContourColors);
        } else if (!masks.isEmpty()){
            applySingleLayerPattern(masks, facaContourColors);
        }
        // The map is saved to the current image state even when no masks were found.
        saveIntensities(intensityMap);
    }

    private void applyTwoLayerPattern(List<YMKPrimitiveData.Mask> masks, List<YMKPrimitiveData.Color> faceContourColors) {
        // skip when both layers already have intensities
        if (!CollectionUtils.isEmpty(
                (Collection<?>) intensityMap.get(ContourColorType.HIGHLIGHT)) &&
                !CollectionUtils.isEmpty((Collection<?>) intensityMap
                        .get(ContourColorType.CONTOUR))) {
            return;
        }
        UrlResponse faceContourUrlFuture = new UrlResponse();
        UrlResponse highlightUrlFuture;
        // Mask 0 is the highlight layer and mask 1 the contour layer. A missing mask makes that
        // layer read the freshly created UrlResponse's intensities.
        if (masks.size() > HIGHLIGHT_INDEX) {
            highlightUrlFuture = VenusHelper.getInstance().getRecommendedIntensities(
                    masks.get(HIGHLIGHT_INDEX), faceContourColors);
        } else {
            highlightUrlFuture = faceContourUrlFuture;
        }
        if ((masks.size() > CONTOUR_INDEX)) {
            faceContourUrlFuture = VenusHelper.getInstance().getRecommendedIntensities(
                    masks.get(CONTOUR_INDEX), faceContourColors);
        }
        List<Integer> highlightIntensityList = new ArrayList<>();
        for (int i = 0; i < highlightUrlFuture.getIntensities().size(); i++) {
            highlightIntensityList.add(highlightUrlFuture.getIntensities().get(i));
        }

        List<Integer> faceContourIntensityList = new ArrayList<>();
        for (int i = 0; i < faceContourUrlFuture.getIntensities().size(); i++) {
            faceContourIntensityList.add(faceContourUrlFuture.getIntensities().get(i));
        }
        // Both entries are replaced by new lists, so older lists held elsewhere are not changed.
        intensityMap.put(ContourColorType.HIGHLIGHT, highlightIntensityList);
        intensityMap.put(ContourColorType.CONTOUR, faceContourIntensityList);
    }

    private void applySingleLayerPattern(List<YMKPrimitiveData.Mask> masks, List<YMKPrimitiveData.Color> faceContourColors) {
        // The unit's subType picks which layer's list is filled.
        ContourColorType colorTag = subType == ItemSubType.HIGHLIGHT ? ContourColorType.HIGHLIGHT : ContourColorType.CONTOUR;
        if (!CollectionUtils.isEmpty((Collection<?>) intensityMap.get(colorTag))) {
            return;
        }
        VenusHelper venusHelper = VenusHelper.getInstance();
        int layerTypeIndex = 0;
        // Only the first mask is used in the single-layer case.
        UrlResponse urlFuture = venusHelper.getRecommendedIntensities(masks.get(layerTypeIndex), faceContourColors);
        List<Integer> intensityList = intensityMap.get(colorTag);
        // An absent list starts new. An existing but empty list is appended to in place.
        if (intensityList == null) {
            intensityList = new ArrayList<>();
        }
        for (int i = 0; i < urlFuture.getIntensities().size(); i++) {
            intensityList.add(urlFuture.getIntensities().get(i));
        }
        intensityMap.put(colorTag, intensityList);
    }

    public void setIntensities(@NonNull Map<ContourColorType, List<Integer>> intensityMap) {
        Preconditions.checkNotNull(intensityMap, "Intensity map can not be null!!!");
        // Replaces the whole map with a copy built by FaceContourPanel.SavedColors.copyOf.
        this.intensityMap.clear();
        this.intensityMap.putAll(FaceContourPanel.SavedColors.copyOf(intensityMap));
    }

    private void saveIntensities(@NonNull Map<ContourColorType, List<Integer>> intensityMap) {
        final StatusManager statusManager = StatusManager.getInstance();
        // Pushes the map into the current image state's saved colors through restore.
        statusManager.getCurrentImageState().getSavedColors().restore(intensityMap);
    }

    private void refreshColorsWithoutSelection() {
        // The reset slot has no chooser to clear or redraw; the color list is hidden in every
        // case.
        if (activeIndex != 0) {
            currentSlot().getPanel().reset();
            applyColors();
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    private void resetSlot(int index) {
        // Slot 0 is skipped because its ViewSlot has no chooser panel.
        if (index != 0) {
            slots.get(index).getPanel().reset();
            refreshSlot(index);
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the reset view while reset is already active is ignored.
            if (activeIndex == 0) {
                return;
            }

            selectSlot(0);
            setColorPanelVisibility(View.INVISIBLE);
            // clearListener is called without a null check, so setClearListener must run before
            // the reset view can be tapped.
            clearListener.onClear();
            // The reset slot's state is a fresh empty copy, so the listener receives an empty
            // palette with needUpdateSelection true.
            notifyPaletteChanged(true);
        }
    };

    private void applyColors() {
        // The reset ViewSlot returns no panel, so there is nothing to draw.
        if (null == currentSlot().getPanel()) {
            return;
        }
        currentSlot().getPanel().setColors(currentSlot().getState().getColors());
    }

    private void refreshSlot(int index) {
        // Draws slot index's stored colors in its own chooser, whatever slot is active.
        if (null == slots.get(index).getPanel()) {
            return;
        }
        slots.get(index).getPanel().setColors(slots.get(index).getState().getColors());
    }

    private void setRootVisibility(int visibility) {
        getRoot().setVisibility(visibility);
    }

    private void setChooserVisibility(int visibility) {
        chooserScroll.setVisibility(visibility);
    }

    private void setColorPanelVisibility(int visibility) {
        // Every change is forwarded to the visibility change listener when one is set.
        colorPanel.setVisibility(visibility);
        if (visibilityChangeListener != null) {
            visibilityChangeListener.onVisibilityChanged(visibility);
        }
    }

    /**
     * With no selection this is a copy of the empty state held by a throwaway slot.
     */
    public PaletteState getPaletteState() {
        // returns a copy of the current palette state
        return new PaletteState(currentSlot().getState());
    }

    private int findSelectedSlotIndex() {
        // The recommendation runs over one layer, the one matching the unit's subtype.
        List<Integer> selectedLayerTypeList = new ArrayList<>();
        if (subType == ItemSubType.CONTOUR){
            selectedLayerTypeList.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
        } else {
            selectedLayerTypeList.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
        }
        List<PaletteSlot> paletteSlots = new ArrayList<>();
        // paletteSlots is filled alongside the colors, so its i-th entry owns the i-th collected
        // color.
        List<YMKPrimitiveData.Color> colors =
                (List<YMKPrimitiveData.Color>) collectMakeupColors(paletteSlots, selectedLayerTypeList);

        List<Integer> selectedPatternArray;
        try {
            // The guard covers only this call; an empty palette makes collectMakeupColors throw
            // before it runs.
            selectedPatternArray = VenusHelper.getInstance().recommendPalettes(paletteSlots.size(), selectedLayerTypeList.size(), colors, selectedLayerTypeList);
        } catch (IllegalArgumentException e) {
            // reset
            return 0;
        }
        // The first recommendation is a position in paletteSlots. For example, slots [reset, A,
        // B(two colors), C] collect [A, C]; a result of [1] picks C, found at slot 3.
        PaletteSlot selectedSlot = paletteSlots.get(selectedPatternArray.get(0));
        return slots.indexOf(selectedSlot);
    }

    Collection<YMKPrimitiveData.Color> collectMakeupColors(Collection<PaletteSlot> paletteSlots, List<Integer> selectedLayerTypeList) {
        // Runs the static collector over this unit's slots.
        return collectMakeupColors(paletteSlots, slots, selectedLayerTypeList);
    }

    private PaletteSlot currentSlot() {
        // With no selection, a throwaway PanelSlot with a newly inflated chooser and empty state
        // is returned. It is not added to slots, so nothing written to it is kept.
        if (activeIndex == -1) {
            LayoutInflater inflater = LayoutInflater.from(getRoot().getContext());
            View item = inflater.inflate(R.layout.item_palette_color_chooser_face_contour, null);
            ColorChooserPanel panel = createColorChooser(item, activeIndex);
            return new PaletteSlot.PanelSlot(panel);
        }
        return slots.get(activeIndex);
    }

    private static Collection<YMKPrimitiveData.Color> collectMakeupColors(Collection<PaletteSlot> paletteSlots, List<PaletteSlot> slots, List<Integer> selectedLayerTypeList) {
        Preconditions.checkNotNull(slots, "contour palettes is null");

        Collection<YMKPrimitiveData.Color> colors = new ArrayList<>();
        // Starts at 1 to skip the reset slot.
        for (int i = 1; i < slots.size(); i++) {
            PaletteSlot paletteSlot = slots.get(i);
            List<YMKPrimitiveData.Color> preferredColors = paletteSlot.getState().getColors();
            if (preferredColors.isEmpty()) {
                // An empty palette stops collection with an IllegalArgumentException.
                throw new IllegalArgumentException("palette makeup color is empty");
            }
            // get highlight or contour in one layer
            if (preferredColors.size() == 1 && selectedLayerTypeList.size() == 1) {
                colors.add(new YMKPrimitiveData.Color(preferredColors.get(0)));
                paletteSlots.add(slots.get(i));
            } else if (selectedLayerTypeList.size() <= preferredColors.size() &&
                    selectedLayerTypeList.size() > 1) {
                colors.add(new
                        YMKPrimitiveData.Color(preferredColors.get(ContourColorType.HIGHLIGHT.ordinal())));
                colors.add(new
                        YMKPrimitiveData.Color(preferredColors.get(ContourColorType.CONTOUR.ordinal())));
                paletteSlots.add(slots.get(i));
            }
        }

        return colors;
    }

    private static List<YMKPrimitiveData.Color> getFaceContourColors() {
        // Loaded from PanelDataCenter for BeautyMode.FACE_CONTOUR; used to fill the adapter and in
        // intensity requests.
        return PanelDataCenter.getMakeupColors(BeautyMode.FACE_CONTOUR);
    }

    boolean isContourSlotSelected() {
        // True for any palette slot; false for reset and for no selection.
        return activeIndex > 0;
    }

    ItemSubType getSelectedSubType() {
        // Returns null while the color list is hidden.
        return colorPanel.getVisibility() == View.VISIBLE ? selectedSubType : null;
    }

    interface ClearListener {
        void onClear();
    }

    interface VisibilityChangeListener {
        /**
         * Receives the color panel's new visibility, View.VISIBLE or View.INVISIBLE.
         */
        void onVisibilityChanged(int visibility);
    }

    interface IntensityListener {
        /**
         * Receives the chooser layer index that was tapped.
         */
        void onIntensitySelected(int intensity);
    }

    /**
     * Declares no methods.
     */
    interface VisibilityListener {

    }

    interface PaletteChangeListener {
        /**
         * needUpdateSelection is true after slot and reset taps and false after a color is picked
         * from the list.
         */
        void onPaletteChanged(PaletteState state, boolean needUpdateSelection);
    }

    interface SelectionListener {
        boolean hasSelection();

        void onNoSelection();

        void onEmptyIntensities();
    }


    /**
     * Ordinals are reused as positions in two-color lists and as chooser layer indexes.
     */
    enum ContourColorType {
        HIGHLIGHT,
        CONTOUR
    }

    /**
     * Holds its own Color objects. getColors returns copies, so edits to them must go back through
     * setColors; getSelectedColor hands out the stored object itself.
     */
    static final class PaletteState {
        /**
         * Copied for every ViewSlot state, and used as the starting value of every PanelSlot.
         */
        @NonNull
        public static final PaletteState EMPTY = new PaletteState(SkuUnit2.Palette.EMPTY);

        @NonNull
        private final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        @NonNull
        private SkuUnit2.Palette palette;
        /**
         * Index of the chooser layer being edited; -1 means none.
         */
        private int selectedIndex = -1;


        private PaletteState(@NonNull SkuUnit2.Palette palette) {
            this.palette = palette;
            this.selectedIndex = -1;
            setColors(palette.getColors());
        }

        /**
         * The palette reference is shared, while the color list and its Color objects are copied.
         */
        private PaletteState(@NonNull SkuUnit2.Palette palette,
                             @NonNull PaletteState state) {
            this.palette = palette;
            this.selectedIndex = state.getSelectedIndex();
            setColors(state.getColors());
        }

        private void setPalette(@NonNull SkuUnit2.Palette palette) {
            this.palette = palette;
        }


        private PaletteState(PaletteState state) {
            this(state.getPalette(), state);
        }


        /**
         * Clears before copying, so the source must not be this state's own list.
         */
        private void setColors(Iterable<YMKPrimitiveData.Color> colors) {
            this.colors.clear();
            for (YMKPrimitiveData.Color color : colors) {
                this.colors.add(new YMKPrimitiveData.Color(color));
            }
        }

        public SkuUnit2.Palette getPalette() {
            return palette;
        }

        private void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        private int getSelectedIndex() {
            return selectedIndex;
        }

        @NonNull
        public List<YMKPrimitiveData.Color> getColors() {
            List<YMKPrimitiveData.Color> colors = new ArrayList<>();
            for (YMKPrimitiveData.Color color : this.colors) {
                colors.add(new YMKPrimitiveData.Color(color));
            }
            return colors;
        }

        private boolean isSelectedValid() {
            YMKPrimitiveData.Color selectedColor = getSelectedColor();
            // Needs selectedIndex within the colors; -1 or a value past the end throws from
            // List.get.
            return selectedColor.isActive();
        }

        /**
         * Only the selected layer is rebuilt with the new color id; every other layer is copied as
         * is. With selectedIndex -1, every color is copied unchanged.
         */
        private void replaceColor(int color) {
            Collection<YMKPrimitiveData.Color> newColors = new ArrayList<>();
            for (int i = 0; i < colors.size(); i++) {
                YMKPrimitiveData.Color colorPaletteItem = colors.get(i);

                if (selectedIndex == i) {
                    colorPaletteItem = new YMKPrimitiveData.Color(colorPaletteItem, color);
                }

                newColors.add(new YMKPrimitiveData.Color(colorPaletteItem));
            }

            setColors(newColors);
        }

        private int getSelectedPaletteId() {
            return getSelectedColor().getColor();
        }

        private YMKPrimitiveData.Color getSelectedColor() {
            return colors.get(selectedIndex);
        }

        private void setSelectedIntensity(int intensity) {
            // Changes the stored color directly, so no setColors call is needed afterward.
            getSelectedColor().setIntensity(intensity);
        }

        private void applyIntensities(@NonNull List<Integer> intensity) {
            // The live color list is handed to FaceContourPanel.buildColorLists together with the
            // intensity list.
            FaceContourPanel.buildColorLists(colors, intensity);
        }

        public List<Integer> getIntensities() {
            // One intensity per color, in layer order.
            List<Integer> intensityList = new ArrayList<>();
            for (YMKPrimitiveData.Color color : this.colors) {
                intensityList.add(color.getIntensity());
            }
            return intensityList;
        }
    }

    /**
     * Two kinds of slot exist: PanelSlot for a palette chooser and ViewSlot for the reset entry.
     */
    static abstract class PaletteSlot {
        abstract PaletteState getState();

        abstract void setActivated(boolean activated);

        abstract ColorChooserPanel getPanel();

        static final class PanelSlot extends PaletteSlot {
            private final ColorChooserPanel panel;
            private final View panelView;
            /**
             * Starts from a copy of the empty state, with its own color list that setPalettes
             * later fills.
             */
            private final PaletteState state = new PaletteState(PaletteState.EMPTY);

            PanelSlot(@NonNull ColorChooserPanel panel) {
                this.panel = panel;
                // The cover view over the chooser takes slot taps and shows the activated look.
                this.panelView = panel.getRootView().findViewById(R.id.colorChooserCover);
            }

            @Override
            PaletteState getState() {
                return state;
            }

            @Override
            void setActivated(boolean activated) {
                panelView.setActivated(activated);
                // An activated cover stops taking clicks, so tapping the active slot again does
                // not fire SlotClickListener.
                panelView.setClickable(!activated);
                // The chooser's layer selection is cleared on both activation and deactivation.
                panel.clearSelection();
            }

            @Override
            ColorChooserPanel getPanel() {
                return panel;
            }
        }

        static final class ViewSlot extends PaletteSlot {
            private final View view;

            ViewSlot(@NonNull View view) {
                this.view = view;
            }

            @Override
            PaletteState getState() {
                // Returns a new empty state on each call, so anything written to it is dropped.
                return new PaletteState(PaletteState.EMPTY);
            }

            @Override
            void setActivated(boolean activated) {
                this.view.setActivated(activated);
            }

            @Override
            ColorChooserPanel getPanel() {
                return null;
            }
        }
    }

    private final class SlotClickListener implements View.OnClickListener {
        private final int index;

        SlotClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Selects the slot and hides any open color list before telling the selection
            // listener.
            selectSlot(index);
            setColorPanelVisibility(View.INVISIBLE);
            if (null != selectionListener) {
                // Without a selection the listener gets onNoSelection; with one but no recommended
                // intensities it gets onEmptyIntensities.
                if (!selectionListener.hasSelection()) {
                    selectionListener.onNoSelection();
                } else if (intensityMap.isEmpty()) {
                    selectionListener.onEmptyIntensities();
                }
            }

            notifyPaletteChanged(true);
        }
    }

    private final class ColorChooserListener implements ColorChooserPanel.OnColorClickListener {
        private final int slotIndex;

        ColorChooserListener(int slotIndex) {
            this.slotIndex = slotIndex;
        }

        @Override
        public void onColorClick(int index, boolean allowCancel) {
            // allowCancel true closes the color list; false selects the layer in the chooser and
            // opens the list.
            boolean show = !allowCancel;
            if (show) {
                slots.get(slotIndex).getPanel().selectItem(index);
            }
            setColorPanelVisibility(show ? View.VISIBLE : View.INVISIBLE);

            PaletteState state = slots.get(slotIndex).getState();
            state.setSelectedIndex(index);

            // The adapter accepts picks only when the selected layer's color is active.
            colorAdapter.setSelectable(state.isSelectedValid());
            int colorAdapterIndex = colorAdapter.findPositionByColorId(slots.get(slotIndex).getState()
                    .getSelectedPaletteId());
            colorAdapter.setSelectedPosition(colorAdapterIndex);
            if (colorAdapterIndex >= 0) {
                final int position = colorAdapterIndex;
                // The scroll is posted so it runs after the adapter change is laid out.
                colorRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        colorRecycler.scrollToPosition(position);
                    }
                });
            }
            // A multi-color current slot maps layer 0 to HIGHLIGHT and layer 1 to CONTOUR;
            // otherwise the unit's own subtype is used.
            if (currentSlot().getState().getColors().size() > 1) {
                selectedSubType = index == 0 ? ItemSubType.HIGHLIGHT : ItemSubType.CONTOUR;
            } else {
                selectedSubType = subType;
            }
            // intensityListener is called without a null check, so setIntensityListener must run
            // before any chooser layer is tapped.
            intensityListener.onIntensitySelected(index);
        }
    }
}
