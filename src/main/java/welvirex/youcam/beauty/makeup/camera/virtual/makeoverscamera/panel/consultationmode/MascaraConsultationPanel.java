/*
 * Runs a single-level mascara consultation panel with one palette list and no pattern sub-menu.
 * The pattern accessors return null and setPatternIndex does nothing. refreshPanel rebuilds the
 * list and adapter, fills them from skuManager, wires the tap handlers and reapplies the selected
 * palette. A palette tap stores the palette in skuManager and calls loadFilter. createFilter
 * builds a one-primitive effect from the palette's colours and the SKU's pattern, then applies it
 * to the live filter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

/**
 * Mascara consultation panel
 */

public final class MascaraConsultationPanel extends ConsultationBasePanel
{
    /**
     * Returned by getSkuPanelType; when the SKU panel is ready it sends one page-view event for
     * the Eyelashes feature.
     */
    SkuPanel.SkuPanelListener listener = new PanelSkuListener()
    {
        @Override
        public void onPanelReady()
        {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    /**
     * Replaced each time loadSelection runs, so after a refresh both refer to the newest list and
     * adapter.
     */
    private RecyclerView recyclerView;
    private MultiBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;

    @Override
    protected void initViews()
    {
        super.initViews();
        loadSelection();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_LASHES;
    }

    /**
     * Returns null without applying anything when there is no live filter or the panel is
     * disabled. When the palette yields no colours it clears the mascara effect and returns null.
     * Otherwise it stores the setting and applies the effect before returning the live filter.
     */
    @Override
    protected CLMakeupLiveFilter createFilter()
    {
        CLMakeupLiveFilter clMakeupLiveFilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (clMakeupLiveFilter == null || !isEnabled())
            return null;

        final String colorId = paletteAdapter.getSelectedItem().getGuid();
        // The pattern supplies the effect's feature type; the palette's guid is recorded on the
        // effect.
        final SkuUnit2.Pattern2 pattern = skuManager.getPattern();
        YMKPrimitiveData.Primitive primitiveData = buildPrimitiveData(skuManager, getBeautyMode(), paletteAdapter);
        if (primitiveData == null) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }

        final ApplyEffectCtrl.EffectBuilder b = cameraHost.getApplyEffectCtrl()
                .newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setFeatureType(pattern.getFeatureType())
                .setPaletteGuid(colorId)
                .setPrimitives(Collections.singletonList(primitiveData));

        // The setting is saved before the effect is applied, so it stays saved even if apply
        // fails.
        PanelDataCenter.setLiveSetting(getBeautyMode(), b.buildSetting(0));
        ApplyEffectCtrl.EffectTask effectCtrl = b.build();
        try {
            // get() blocks the calling thread until the engine has applied the effect;
            // interruption or failure is logged (interruption also restores the interrupt flag),
            // and the method then returns null.
            cameraHost.getApplyEffectCtrl().apply(effectCtrl).get();
            return clMakeupLiveFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandMascaraPanel", "", e);
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Rebuilds the list and adapter through refreshIfReady. It then calls the inherited
     * scrollToPatternPosition, applies the selected palette's subtype and reloads the filter.
     */
    @Override
    protected void refreshPanel()
    {
        refreshIfReady();
        scrollToPatternPosition();

        applySkuSubtype(paletteAdapter.getSelectedItem().getPalette());
        loadFilter();
    }

    @Override
    public ItemSubType getSubType()
    {
        return ItemSubType.MASCARA;
    }

    /**
     * Selects and scrolls to the palette, stores it in skuManager marked changed, applies its
     * subtype and rebuilds focus order. It then calls loadFilter right away, since there are no
     * patterns to reload.
     */
    @Override
    protected void scrollToPattern(int position)
    {
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollUtils.smoothScrollToPosition(recyclerView, position);

        skuManager.setPalette(paletteAdapter.getSelectedItem().getPalette());
        skuManager.setChanged(true);

        applySkuSubtype(paletteAdapter.getSelectedItem().getPalette());

        final Activity activity = getActivity();
        onPanelCreated(activity);

        loadFilter();
    }

    /**
     * The mascara primitive of the selected palette: its colour sample, the SKU's pattern and the
     * palette's colours (unset intensities take the pattern's); null when the palette has no colours.
     */
    private static YMKPrimitiveData.Primitive buildPrimitiveData(SkuUnit2 skuUnit, BeautyMode beautyMode, MultiBrandPaletteAdapter.LivePaletteAdapter adapter)
    {
        // An empty colour list yields null, which createFilter turns into clearing the effect.
        final List<YMKPrimitiveData.Color> colors = getColorListWithDefaults(skuUnit, beautyMode, adapter);
        if (CollectionUtils.isEmpty(colors))
            return null;
        return new YMKPrimitiveData.Primitive(PanelDataCenter.getPalette(adapter.getSelectedItem().getGuid()),
                PanelDataCenter.getPattern(skuUnit.getPattern().getGuid()), colors);
    }

    /**
     * Starts with loadSelection, which replaces the list and adapter. The SKU actions, items and
     * both tap handlers are then attached to the new adapter before it is set on the list. A
     * colour row selects through scrollToPattern; the NONE row selects itself and applies the
     * selection.
     */
    private void refreshIfReady()
    {
        loadSelection();

        new SkuUnit(skuManager.getPanel())
                .attachActions(paletteAdapter);

        paletteAdapter.setItems(skuManager.getPalettes());
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new ItemEventAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(final ItemEventAdapter.BaseViewHolder holder)
                    {
                        LiveBaseFragment.logTryoutShown();
                        scrollToPattern(holder.getItemPosition());
                        return true;
                    }
                });
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                new ItemEventAdapter.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder)
                    {
                        LiveBaseFragment.logTryoutShown();
                        paletteAdapter.setSelectedPosition(holder.getItemPosition());
                        paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                        applySelection();
                        return true;
                    }
                });
        recyclerView.setAdapter(paletteAdapter);
    }

    private void loadSelection()
    {
        recyclerView = createRecyclerView();
        // The cast holds because createPaletteAdapter in this class returns a LivePaletteAdapter.
        paletteAdapter = (MultiBrandPaletteAdapter.LivePaletteAdapter) createPaletteAdapter();
    }

    @Override
    protected void setPatternIndex(int index)
    {
        // mascara don't have second layer
    }

    /**
     * With no pattern list, both pattern accessors and createAdapter return null.
     */
    @Override
    protected RecyclerView getPatternRecyclerView()
    {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter()
    {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView)
    {
        return null;
    }

    @Override
    protected ColorListAdapter<?, ?> getPrimaryAdapter()
    {
        return paletteAdapter;
    }

    @Override
    protected boolean hasBrands()
    {
        return true;
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter()
    {
        // Uses the MASCARA feature mode; this is the adapter type loadSelection casts to.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter()
    {
        return LiveMakeupDataProvider.getEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType()
    {
        return listener;
    }

    /**
     * Returns early when the permission check fails. The focus chain matches the two-level
     * panel's, except that the pattern button leads to the sub-menu RecyclerView id.
     */
    @Override
    public void onPanelCreated(Activity activity)
    {
        final PermissionChecker permissionChecker = PermissionChecker.forActivity(activity);
        if (!permissionChecker.pass())
            return;

        View topBar = activity.findViewById(R.id.cameraTopBarContainer);
        View topLrBar = activity.findViewById(R.id.brand_watermark_container);
        View bottomLeftBar = activity.findViewById(R.id.consultation_mode_preview_text);
        View topBackground = activity.findViewById(R.id.live_makeup_main_menu);
        View bottomBackground = activity.findViewById(R.id.liveCameraCategoryContainer);
        View cameraSwitchButton = activity.findViewById(R.id.cameraMediaButtonContainer);
        View subMenuPanel = activity.findViewById(R.id.liveCamShowPatternButton);

        ViewUtils.setNextFocusId(topBar, R.id.consultation_mode_preview_text);
        ViewUtils.setNextFocusId(bottomLeftBar, R.id.brand_watermark_container);
        ViewUtils.setNextFocusId(topLrBar,
                setupPanel() ? R.id.product_brand_name : R.id.onebrand_back_button);
        ViewUtils.setNextFocusId(topBackground, R.id.liveCameraCategoryContainer);
        ViewUtils.setNextFocusId(bottomBackground, R.id.cameraMediaButtonContainer);
        ViewUtils.setNextFocusId(cameraSwitchButton, R.id.cameraModeContainer);
        ViewUtils.setNextFocusId(subMenuPanel, R.id.livePanelSubMenuRecyclerView);
    }

    /**
     * Decides the watermark's next focus. Returns true only when a palette is selected, the SKU
     * name is non-empty and not "Perfect", and the palette name is non-empty. Returns false when
     * the adapter is null or nothing is selected.
     */
    boolean setupPanel()
    {
        int paletteIndex = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : -1;
        if (paletteIndex != -1)
        {
            String brand = skuManager.getSku().getName();
            String name = paletteAdapter.getSelectedItem().getPalette().getName();
            return !"Perfect".equals(brand) && !(TextUtils.isEmpty(brand)) && !(TextUtils.isEmpty(name));
        }

        return false;
    }
}
