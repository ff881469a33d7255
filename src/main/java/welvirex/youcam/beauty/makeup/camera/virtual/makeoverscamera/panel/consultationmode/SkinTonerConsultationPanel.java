/*
 * Skin toner panel for consultation mode. It fills a palette list from the SKU manager, applies
 * the selected palette colour as a single-colour effect on the live makeup filter, and sets the
 * keyboard focus order between views of the camera screen. refreshPanel rebuilds the adapter and
 * listeners, restores the scroll position and loads the filter when something is selected. A
 * colour tap goes through scrollToPattern, which applies the colour and then reruns
 * onPanelCreated. This lets the watermark's next focus target follow whether the new selection has
 * a brand name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;

public final class SkinTonerConsultationPanel extends ConsultationBasePanel {
    /**
     * Recreated by initAdapters in applyPanelStyle and on each refreshPanel; hasBrandName treats a
     * null adapter as no selection.
     */
    protected ColorListAdapter<?, ?> paletteAdapter;

    private RecyclerView paletteRecycler;

    SkuPanel.SkuPanelListener skuPanelListener = new PanelSkuListener() {
        @Override
        public void onPanelReady() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
        }
    };


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }


    /**
     * Same flow as the hair-dye panel, but with one plain colour, an empty pattern guid and no
     * intensity sliders. The live setting is saved before the blocking apply. Returns null when
     * there is no filter, no selection, no colour (the effect is then cleared) or the apply fails.
     */
    @Override
    protected CLMakeupLiveFilter createFilter() {
        final CLMakeupLiveFilter mkupFilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (mkupFilter == null || !this.isItemSelected()) {
            return null;
        }
        final String brnadId = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getBrandId();
        YMKPrimitiveData.Color paletteData = getDefaultColorItem(this.skuManager, getBeautyMode(), this.paletteAdapter);
        if (paletteData == null) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectBuilder paletteTaskBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid("").setSkuSetGuid(brnadId).setColors(Collections.singletonList(paletteData));
        PanelDataCenter.setLiveSetting(this.getBeautyMode(), paletteTaskBuilder.buildSetting(0));
        ApplyEffectCtrl.EffectTask lPaletteTask = paletteTaskBuilder.build();
        try {
            cameraHost.getApplyEffectCtrl().apply(lPaletteTask).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandFoundationPanel", "", e);
            return null;
        }
        return mkupFilter;
    }

    @Override
    protected void applyPanelStyle() {
        super.applyPanelStyle();
        this.initAdapters();
    }

    @Override
    protected void refreshPanel() {
        this.setupPalette();
        this.scrollToPatternPosition();
        int paletteBtnIndex = this.paletteAdapter.getSelectedPosition();
        // -1 means no palette item is selected; then no sub-type is applied and no filter is
        // loaded.
        if (paletteBtnIndex != -1) {
            ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) this.paletteAdapter
                .getSelectedItem();
            this.applySkuSubtype(paletteItem.getPalette());
            this.loadFilter();
        }
    }

    @Override
    protected ColorListAdapter<?, ?> getPrimaryAdapter() {
        return this.paletteAdapter;
    }


    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(),
                SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getSkinTonerData();
    }


    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }


    private void initAdapters() {
        this.paletteRecycler = getMainMenuRecyclerView();
        this.paletteAdapter = this.createPaletteAdapter();
    }

    /**
     * Builds a new adapter on every refresh, attaches SKU actions, fills it from the SKU manager
     * and installs it before listeners are attached, since the listeners belong to that adapter
     * instance.
     */
    private void setupPalette() {
        this.initAdapters();
        SkuUnit skuUnit = new SkuUnit(this.skuManager.getPanel());
        skuUnit.attachActions(this.paletteAdapter);
        this.paletteAdapter.setItems(this.skuManager.getPalettes());
        this.paletteRecycler.setAdapter(this.paletteAdapter);
        this.setupPaletteListeners();
    }

    /**
     * Colour taps go through scrollToPattern. A tap on the none item selects that position,
     * redraws that row and calls applySelection, without loading a filter here.
     */
    private void setupPaletteListeners() {
        this.paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter
                .ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder item) {
                LiveBaseFragment.logTryoutShown();
                SkinTonerConsultationPanel.this.scrollToPattern(item.getPosition());
                return true;
            }
        });
        this.paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter
                .ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder item) {
                LiveBaseFragment.logTryoutShown();
                SkinTonerConsultationPanel.this.paletteAdapter.setSelectedPosition(item.getPosition());
                SkinTonerConsultationPanel.this.paletteAdapter.notifyItemChanged(SkinTonerConsultationPanel
                        .this.paletteAdapter.getSelectedPosition());
                SkinTonerConsultationPanel.this.applySelection();
                return true;
            }
        });
    }

    /**
     * Sets, redraws and scrolls to pos, then applies the item's sub-type and loads the filter.
     * onPanelCreated runs last, so the watermark's focus link reflects the new selection, for
     * example switching from the back button to the brand-name view.
     */
    @Override
    protected void scrollToPattern(int pos) {
        this.paletteAdapter.setSelectedPosition(pos);
        this.paletteAdapter.notifyItemChanged(pos);
        RecyclerViewScrollUtils.smoothScrollToPosition(this.paletteRecycler, pos);
        ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) this.paletteAdapter
            .getSelectedItem();
        this.applySkuSubtype(paletteItem.getPalette());
        this.loadFilter();
        onPanelCreated(getActivity());
    }

    /**
     * Does nothing unless the permission check passes. Otherwise it chains next-focus ids from the
     * top bar to the preview text to the watermark, along the menu, category and media button
     * containers, and from the show-pattern button to the sub-menu list. The watermark points to
     * the brand-name view when hasBrandName is true, and to the back button otherwise.
     */
    @Override
    public void onPanelCreated(Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
        View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
        View consultationModePreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
        View liveMakeupMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
        View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
        View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        View liveCamShowPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);

        ViewUtils.setNextFocusId(cameraTopBarContainer, R.id.consultation_mode_preview_text);
        ViewUtils.setNextFocusId(consultationModePreviewText, R.id.brand_watermark_container);
        ViewUtils.setNextFocusId(brandWatermarkContainer, hasBrandName() ? R.id.product_brand_name : R.id
                .onebrand_back_button);
        ViewUtils.setNextFocusId(liveMakeupMainMenu, R.id.liveCameraCategoryContainer);
        ViewUtils.setNextFocusId(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
        ViewUtils.setNextFocusId(cameraMediaButtonContainer, R.id.cameraModeContainer);
        ViewUtils.setNextFocusId(liveCamShowPatternButton, R.id.livePanelSubMenuRecyclerView);
    }

    /**
     * False when there is no adapter or no selection (-1). Otherwise it is true only if the SKU
     * name is non-empty and not the literal "Perfect", and the selected palette's name is
     * non-empty. For example, a SKU named Perfect gives false whatever the palette is called.
     */
    boolean hasBrandName() {
        int idx = this.paletteAdapter != null ? this.paletteAdapter.getSelectedPosition() :
                -1;
        if (idx == -1) {
            return false;
        }
        String panelName = this.skuManager.getSku().getName();
        String brandName = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette().getName();
        return !"Perfect".equals(panelName) &&
                !TextUtils.isEmpty(panelName) &&
                !TextUtils.isEmpty(brandName);
    }

    /**
     * No separate pattern list exists here, so the pattern hooks return null, setting a pattern
     * index does nothing, and hasBrands always reports true.
     */
    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected boolean hasBrands() {
        return true;
    }

    @Override
    protected void setPatternIndex(int index) {
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }
}
