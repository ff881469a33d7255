/*
 * Drives a skin-toner color panel in the live camera: it fills a palette list from the series
 * controller's palettes, reacts to taps on color or "none" items, and turns the selected palette
 * into a camera effect. A color tap goes through setMenuIndex, which sets selection, scroll
 * position, series item, metadata and controller palette, then asks for the filter to be reloaded.
 * createFilter reads the adapter's selected item, builds a one-color effect, stores its live
 * setting and blocks until it is applied. The recyclerView and adapter fields are rebuilt on every
 * findMainMenu call, so listeners are attached afterwards. The pattern methods return null or do
 * nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public class SkinTonerPanel extends OneBrandBasePanel {
    protected RecyclerView recyclerView;
    protected ColorListAdapter<?, ?> adapter;
    /**
     * Built once with the panel and returned by getSkuPanelType.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new SkinTonerTryoutListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // Without a live filter there is nothing to render into, so null is returned before the
        // adapter is read.
        final CLMakeupLiveFilter targetFilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (targetFilter == null) {
            return null;
        }

        // A valid selection is required before the selected item is read and cast below.
        if (!hasValidSelection()) {

            return null;
        }
        // The selected item's style is passed to setPaletteGuid in the builder below.
        String style = ((ColorListAdapter.AdvancedColorItem)adapter.getSelectedItem()).getStyle();

        YMKPrimitiveData.Color color = getDefaultColorItem(skuSeriesController, getBeautyMode(), adapter);
        if(color == null) {
            // No color to apply: clear the effect of this mode
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());

            return null;
        }

        String effectStyle = style;

        // The pattern GUID is empty and exactly one color is passed.
        ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid("").setPaletteGuid(effectStyle).setColors(Collections.singletonList(color));

        // The live setting from buildSetting(0) is stored before apply runs, so it is kept even
        // when apply fails.
        PanelDataCenter.setLiveSetting(getBeautyMode(), builder.buildSetting(0));


        ApplyEffectCtrl.EffectTask request = builder.build();
        try {
            // get() blocks until the effect task finishes; on interruption or failure the error is
            // logged and null is returned.
            cameraHost.getApplyEffectCtrl().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandFoundationPanel", "", e);
            return null;
        }
        return targetFilter;
    }

    @Override
    protected void setupLiveCamViews() {
        super.setupLiveCamViews();
        setUpPanel();
    }

    protected void setUpPanel() {
        setUpFromIntent();
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        // findMainMenu creates a new adapter and refills it, so syncSelections runs on that fresh
        // adapter before the position check.
        findMainMenu();
        syncSelections();
        // At -1 no item is selected, so no series item is applied and no filter is loaded,
        // whatever enabled is.
        if (adapter.getSelectedPosition() != -1) {
            ColorListAdapter.AdvancedColorItem adapterItem = (ColorListAdapter.AdvancedColorItem) adapter.getSelectedItem();
            applySeriesItem(adapterItem.getPalette());

            if (enabled)
                loadFilterAsync();
        }
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {return adapter;}

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {return null;}

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    protected void setUpFromIntent() {
        recyclerView = getRecyclerView();
        adapter = createPaletteAdapter();
    }

    protected void findMainMenu() {
        setUpFromIntent();
        // Actions are attached before the items are set and the adapter is placed on the list.
        new SkuUnit(skuSeriesController.getPanel()).attachActions(adapter);
        adapter.setItems(skuSeriesController.getPalettes());
        recyclerView.setAdapter(adapter);
        createFilterFuture();
    }

    protected void createFilterFuture() {
        // Color items take the full setMenuIndex path, while NONE items only move the selection
        // and call resetAndApply.
        adapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new ItemEventAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh)
                    {
                        LiveBaseFragment.logTryoutShown();
                        setMenuIndex(vh.getItemPosition());
                        return true;
                    }
                });
        adapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh)
            {
                LiveBaseFragment.logTryoutShown();
                adapter.setSelectedPosition(vh.getItemPosition());
                resetAndApply();
                return true;
            }
        });
    }

    @Override
    protected void setMenuIndex(int index) {
        // The selection must be set first, because the palette read two lines below comes from the
        // selected item.
        adapter.setSelectedPosition(index);
        RecyclerViewScrollUtils.smoothScrollToPosition(recyclerView, index);
        SkuUnit2.Palette palette = ((ColorListAdapter.AdvancedColorItem)adapter.getSelectedItem()).getPalette();

        applySeriesItem(palette);

        applyMetadata(palette.getSkuInfo());

        // The controller gets the new palette before loadFilterAsync rebuilds the effect.
        skuSeriesController.setPalette(palette);

        loadFilterAsync();

    }

    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getSkinTonerData();
    }

    @Override
    protected boolean isPatternMode() {
        // Returns true even though the pattern adapter and pattern list are null and
        // setPatternIndex does nothing.
        return true;
    }

    @Override
    protected void setPatternIndex(int index) {

    }

    @Override
    protected RecyclerView getPatternRecyclerView() {return null;}

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {return null;}

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }






}
