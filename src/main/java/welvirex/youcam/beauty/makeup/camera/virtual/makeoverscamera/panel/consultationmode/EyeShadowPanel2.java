/*
 * Turns the eye shadow palette and pattern selections in a consultation panel into a live camera
 * effect. createFilter reads the selected color item and pattern, writes the per-color intensities
 * from PanelDataCenter into the color primitives, and stores the live setting. It then applies the
 * effect and blocks until the apply finishes. Taps on any of the five sub-palette color views,
 * menu index changes and enabling the panel all end in bindViews. bindViews marks the chosen
 * palette and its paired palette as selected and scrolls to the later of the two.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.pf.common.checks.Checks;
import android.text.TextUtils;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class EyeShadowPanel2 extends ConsultationPanel {

    /**
     * When the SKU panel reports that it is ready, this sends a feature room page view event
     * tagged EyeShadow.
     */
    SkuPanel.SkuPanelListener skuListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow)).send();
        }
    };


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // On success the live filter from the makeup controller is returned as it is. Null is
        // returned when there is no filter, no valid selection, or the apply fails.
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();

        if (filter != null && hasValidSelection()) {
            ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem();
            PatternItemSource.PatternItem patternItem = patternAdapter.getSelectedItem();

            // Both selections must be present once hasValidSelection has passed; the checks make a
            // broken selection fail here rather than later inside the effect builder.
            Checks.checkNotNull(colorItem);
            Checks.checkNotNull(patternItem);

            String colorId = colorItem.getGuid();
            String patternId = patternItem.getGuid();

            List<YMKPrimitiveData.Color> primitives = colorItem.getColors();
            List<YMKPrimitiveData.Color> primitivesCopy;

            // With a color set, intensity i goes to the primitive at colorIndexes[i], and any
            // index past either list is skipped. For example, colorIndexes [2,0], intensities
            // [70,40] and three primitives give p2 an intensity of 70 and p0 an intensity of 40.
            if(!TextUtils.isEmpty(colorItem.getPalette().getColorSetId())) {
                // Intensities of the color set go to the colors at the palette's color indexes
                List<Integer> meshPattern = PanelDataCenter.getIntensities(patternId, colorId);

                for(int i = 0; i < colorItem.getPalette().getColorIndexes().size(); i++) {
                    if(i < meshPattern.size()) {
                        if(colorItem.getPalette().getColorIndexes().get(i) < primitives.size()) {
                            primitives.get(colorItem.getPalette().getColorIndexes().get(i)).setIntensity(meshPattern.get(i));
                        }
                    }
                }
                // The colors sent to the builder follow the order of colorIndexes, so the example
                // above yields [p2, p0]. An index still gets its primitive copied when it has no
                // intensity.
                primitivesCopy = new ArrayList<>();
                for(int i = 0; i < colorItem.getPalette().getColorIndexes().size(); i++) {
                    if (colorItem.getPalette().getColorIndexes().get(i) < primitives.size()) {
                        primitivesCopy.add(primitives.get(colorItem.getPalette().getColorIndexes().get(i)));
                    }
                }
            } else {
                // Without a color set, the shared helper gives intensities to the whole primitive
                // list, and that same list is sent on.
                TemplateConsts.IntensityHelper.applyIntensities(primitives, PanelDataCenter.getIntensities(patternId, colorId), 0);
                primitivesCopy = primitives;
            }

            // bindViews is posted to the UI thread because it changes the adapter selection and
            // scrolls the RecyclerView.
            AppContext.runOnUiThread(this::bindViews);

            ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode())
                    .setPatternGuid(patternId)
                    .setPaletteGuid(colorId)
                    .setColors(primitivesCopy);

            // The stored setting is built before the effect params are attached. The params use
            // the full primitive list together with the palette's color indexes, not the reordered
            // copy.
            PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));

            ApplyEffectCtrl.EffectTask applyEffectCallback = builder
                    .setEffectParams(PanelEffectHelper.buildApplyEffectParams(patternId, colorId, primitives, colorItem.getPalette().getColorIndexes()))
                    .build();

            try {
                // get() waits for the apply to finish. If the wait is interrupted or the apply
                // fails, the error is logged and null is returned instead of the filter.
                cameraHost.getApplyEffectCtrl().apply(applyEffectCallback).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.error("OneBrandEyeShadowPanel", "", e);
                return null;
            }

            return filter;
        }
        return null;
    }

    @Override
    protected boolean isEnabled2() {
        // The panel counts as enabled only when an adapter exists and its selected position is not
        // the adapter's default position.
        return paletteAdapter != null &&
                ! ((LiveEyeShadowPaletteAdapter) paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        super.setPanelEnabled(enabled);
        // The selection is re-bound after the base class changes the enabled state, so the paired
        // palette stays highlighted.
        bindViews();
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new LiveEyeShadowPaletteAdapter(getActivity());
    }

    @Override
    void setUpFromIntent() {
        super.setUpFromIntent();

        // One listener is shared by all five sub-palette color view types. Each tap on them goes
        // through onColorTrigger.
        ItemEventAdapter.OnTriggerListener l = item -> onColorTrigger(item);

        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), l);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), l);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), l);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), l);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), l);
    }

    /**
     * Logs the tryout as shown, then moves the menu to the tapped position. It returns true to
     * report that the event was handled.
     */
    private boolean onColorTrigger(ItemEventAdapter.BaseViewHolder item) {
        logTryoutShown();
        setMenuIndex(item.getItemPosition());
        return true;
    }

    @Override
    void createFilterFuture() {
        super.createFilterFuture();
        // Removing the item animator stops the RecyclerView from animating item changes when the
        // selection is re-bound.
        mainRecycler.setItemAnimator(null);
    }

    @Override
    protected boolean isPatternMode() {
        return false;
    }

    @Override
    protected void setMenuIndex(int index) {
        // The selection is re-bound after the base class moves the menu, so the paired palette
        // follows the new index.
        super.setMenuIndex(index);
        bindViews();
    }

    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getEyeShadowData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }

    // Selects the chosen sub palette together with its paired one and scrolls to them
    private void bindViews() {
        // Only positions above 0 are handled. The pairing index is the position that
        // indexOfPalette finds for the item's guid, and the next position is used when that equals
        // the selected one. So selection 3 with a lookup of 3 selects [3,4] and scrolls to 4,
        // while a lookup of 1 selects [3,1] and scrolls to 3.
        int index = paletteAdapter.getSelectedPosition();
        if(0 < index) {
            List<Integer> indexes = new ArrayList<>();

            indexes.add(Integer.valueOf(index));

            ColorListAdapter.ColorItem item = (ColorListAdapter.ColorItem) paletteAdapter.getItem(index);
            int pairingIndex =
                    ((LiveEyeShadowPaletteAdapter) paletteAdapter).indexOfPalette(item
                            .getGuid());
            if(pairingIndex == index) {
                pairingIndex++;
            }
            indexes.add(Integer.valueOf(pairingIndex));

            paletteAdapter.setSelectedPositions(indexes);

            int scrollIndex = Math.max(indexes.get(0),
                    indexes.get(1));
            RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), scrollIndex);
        }
    }
}
