/*
 * Drives the eye-shadow consultation panel, which pairs a palette list with a pattern list and
 * turns the selected pair into a live makeup effect. createFilter reads both selections and their
 * intensities, records the live setting, then blocks until the camera's effect controller has
 * applied the task. Palette holders of one palette sit in consecutive rows, so
 * scrollPaletteToSelection highlights the tapped holder together with the palette's first holder.
 * refreshPanel, scrollToPattern and the sub-palette color taps wired in setupPanel all end by
 * re-syncing that highlight and scroll position.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.google.common.base.Preconditions;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

public final class EyeShadowPanel4 extends BaseConsultationPanel {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        // The inflated view is kept in the inherited rootView as well as returned; attachToRoot is
        // false because the fragment framework attaches it.
        rootView = layoutInflater.inflate(R.layout.panel_unit_live_2gridview_eyeshadow, viewGroup, false);
        return rootView;
    }



    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // Without a live filter there is nothing to render into, so no effect is built.
        CLMakeupLiveFilter livefilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (livefilter == null) return null;

        if (!isItemSelected())
            return null;

        ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem();
        PatternItemSource.PatternItem patternItem = patternAdapter.getSelectedItem();

        // Both adapters must have a selection once isItemSelected passed; otherwise these throw
        // NullPointerException before any effect work starts.
        Preconditions.checkNotNull(paletteItem);
        Preconditions.checkNotNull(patternItem);

        String colorId = paletteItem.getGuid();
        String patternId = patternItem.getGuid();

        List<YMKPrimitiveData.Color> params = paletteItem.getColors();
        List<YMKPrimitiveData.Color> newParams = null;
        // With an intensity key, only the colors listed by the SKU's color indexes are used, each
        // taking its own intensity. Without one, the whole palette is used.
        if (!TextUtils.isEmpty(paletteItem.getSkuItem().getIntensityKey()))
        {
            // Intensity k goes to the color at colorIndexes[k], and only when both the intensity
            // list and the palette are long enough. For example, indexes [2, 0], three colors and
            // intensities [40, 60] set color 2 to 40 and color 0 to 60. These writes change the
            // palette item's own color objects.
            List<Integer> list = PanelDataCenter.getIntensities(patternId, colorId);
            for (int k = 0; k < paletteItem.getSkuItem().getColorIndexes().size(); k++ )
            {
                if (k < list.size() && paletteItem.getSkuItem().getColorIndexes().get(k) < params.size())
                {
                    params.get((int) paletteItem.getSkuItem().getColorIndexes().get(k)).setIntensity(list.get(k));
                }
            }

            // Keeps only the indexed colors, in index order, skipping indexes past the palette
            // size. Indexes [2, 0] yield [color 2, color 0].
            newParams = new ArrayList<YMKPrimitiveData.Color>();
            for (int k = 0; k < paletteItem.getSkuItem().getColorIndexes().size(); k++ )
            {
                if (paletteItem.getSkuItem().getColorIndexes().get(k) < params.size())
                {
                    newParams.add(params.get(paletteItem.getSkuItem().getColorIndexes().get(k)));
                }
            }

        }
        else
        {
            // Here every palette color gets intensities, and newParams is the same list object as
            // params.
            TemplateConsts.IntensityHelper.applyIntensities(params, PanelDataCenter.getIntensities(patternId, colorId), 0);
            newParams = params;
        }

        // Posted instead of called inline, so the palette scroll runs later through AppContext
        // rather than in the middle of building the filter.
        AppContext.post(() -> scrollPaletteToSelection());

        BeautyMode beautyMode=getBeautyMode();
        ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(beautyMode)
                .setPatternGuid(patternId)
                .setPaletteGuid(colorId)
                .setColors(newParams);
        // The live setting is stored before the effect is applied, so it is already recorded even
        // if the apply below fails.
        PanelDataCenter.setLiveSetting(beautyMode, builder.buildSetting(0));
        // The effect parameters are built from the full palette list plus the color indexes, while
        // the builder's colors are the filtered newParams.
        ApplyEffectCtrl.EffectTask applyEffectCtrl = builder.setEffectParams(
             PanelEffectHelper.buildApplyEffectParams(patternId, colorId, params, paletteItem.getSkuItem().getColorIndexes()))
             .build();

        try {
            // get() blocks until the apply finishes, so the filter is only returned after the
            // effect is in place.
            cameraHost.getApplyEffectCtrl().apply(applyEffectCtrl).get();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupted or failed apply is logged and reported as no filter.
            Log.error("MultiBrandEyeShadowPanel", "",e);
            return null;
        }

        return livefilter;
    }

    @Override
    protected boolean isPatternSwipeEnabled() {
        // Pattern swiping is allowed only when a palette adapter exists and its selection is not
        // on the default position.
        return paletteAdapter != null && !((LiveEyeShadowPaletteAdapter)paletteAdapter).isDefaultPosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected boolean hasBrands() {
        return true;
    }

    @Override protected void refreshPanel() {
        super.refreshPanel();
        scrollPaletteToSelection();
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        // Each bound holder has its inner selection reset to 0 after the normal bind.
        return new LiveEyeShadowPaletteAdapter(this.getActivity()) {
            @Override
            public void onBindViewHolder(EyeShadowPaletteAdapter.PaletteViewHolder holder, int position) {
               super.onBindViewHolder(holder, position);
               holder.setSelection(0);
            }
         };
    }

    @Override
    void setupPanel() {
        super.setupPanel();
        // A single listener serves all five sub-palette color view types, so a tap on any holder
        // goes to the same handler.
        ItemEventAdapter.OnTriggerListener colorTrigger = (ItemEventAdapter.OnTriggerListener) viewHolder -> onColorTrigger(viewHolder);

        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), colorTrigger);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), colorTrigger);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), colorTrigger);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), colorTrigger);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), colorTrigger);
    }

    /**
     * The tapped holder's adapter position becomes the new palette selection, via scrollToPattern.
     */
    private boolean onColorTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
        logTryoutShown();
        scrollToPattern(viewHolder.getItemPosition());
        return true;
    }

    @Override
    void loadSelection() {
        super.loadSelection();
        // Item animations are turned off after the selection loads, so later highlight changes
        // redraw without RecyclerView change animations.
        paletteRecycler.setItemAnimator(null);
    }

    @Override
    protected void scrollToPattern(int paletteHolderIdx) {
        super.scrollToPattern(paletteHolderIdx);
        scrollPaletteToSelection();
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeShadowData();
    }

    /**
     * When the SKU panel is ready, it sends an eye-shadow feature page view event.
     */
    SkuPanel.SkuPanelListener skuListener=new ConsultationBasePanel.PanelSkuListener() {
        @Override
        public void onPanelReady() {
            LiveCamFeatureRoomPageView featureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow);
            featureRoomPageView.send();
        }

    };
    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType()
    {
        return skuListener;
    }


    /**
     * A selected index of 0 or less returns early, leaving the highlight and scroll untouched.
     */
    private void scrollPaletteToSelection() {
        int paletteSelectedIdx = paletteAdapter.getSelectedPosition();
        if (paletteSelectedIdx <= 0)
            return;


        List<Integer> patternsToShow = new ArrayList<>();
        ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem)paletteAdapter.getItem(paletteSelectedIdx);
        // This finds the row of the palette's first holder from the selected item's guid.
        int paletteFirstIdx = ((LiveEyeShadowPaletteAdapter)paletteAdapter).indexOfPalette(colorItem.getGuid());

        // When the selection is the palette's first holder, show the next one beside it.
        patternsToShow.add(paletteFirstIdx == paletteSelectedIdx ? paletteSelectedIdx + 1 : paletteSelectedIdx);
        // Two rows are highlighted: the selected holder (or the one after it) and the palette's
        // first holder. If the palette starts at 4, selecting 4 gives [5, 4] and selecting 6 gives
        // [6, 4].
        patternsToShow.add(paletteFirstIdx);

        paletteAdapter.setSelectedPositions(patternsToShow);
        // Scrolls to the later of the two rows, 5 or 6 in the example above.
        int scrollToIdx = Math.max(patternsToShow.get(0), patternsToShow.get(1));
        RecyclerViewScrollUtils.scrollToPosition(getMainMenuRecyclerView(), scrollToIdx);
    }
}
