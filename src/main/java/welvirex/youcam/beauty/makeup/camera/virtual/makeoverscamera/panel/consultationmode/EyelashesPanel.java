/*
 * Drives a false eyelash panel that has its own palette adapter and RecyclerView and no pattern
 * list. A color tap or a fling goes to setMenuIndex, which pushes the chosen palette into the SKU
 * series controller, applies it and loads the filter asynchronously. createFilter then builds a
 * single-color effect from the controller's pattern and a default color, or clears the effect when
 * there is no color. The none item resets the effect instead. setPanelEnabled rebuilds the adapter
 * from the controller's palettes before it syncs the selection.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraPatternPalettePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class EyelashesPanel extends OneBrandBasePanel {

    /**
     * Both fields are replaced together by initPaletteAdapter. Each rebuild creates a new adapter,
     * so anything set on the old adapter is lost.
     */
    private RecyclerView recyclerView;
    private OneBrandLiveEyelashesPaletteAdapter paletteAdapter;
    /**
     * A color tap logs the tryout and routes through setMenuIndex, which updates the controller
     * and reloads the filter.
     */
    private final ItemEventAdapter.OnTriggerListener colorListener =
            new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder item) {
                    LiveBaseFragment.logTryoutShown();
                    setMenuIndex(item.getItemPosition());
                    return true;
                }
            };
    /**
     * A tap on the none item resets and applies the effect first, then marks the none item as
     * selected.
     */
    private final ItemEventAdapter.OnTriggerListener noneListener =
            new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder item) {
                    LiveBaseFragment.logTryoutShown();
                    resetAndApply();
                    paletteAdapter.setSelectedPosition(item.getItemPosition());
                    return true;
                }
            };

    /**
     * When the SKU panel reports that it is ready, this sends a feature room page view event
     * tagged FakeEyelashes.
     */
    SkuPanel.SkuPanelListener skuListener = new TryoutListener() {
        @Override
        public void onPanelReady() {
            (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes)).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // The color guid comes from the adapter's selection, while the pattern comes from the
        // series controller. Null is returned when there is no filter or valid selection, no
        // default color, or a failed apply.
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();

        if (filter != null && hasValidSelection()) {
            // ===== Fetch properties
            String colorId = paletteAdapter.getSelectedItem().getGuid();
            SkuUnit2.Pattern2 pattern = skuSeriesController.getPattern();
            YMKPrimitiveData.Color primitive = getDefaultColorItem(skuSeriesController,
                    getBeautyMode(),
                    paletteAdapter);
            // With no default color for the selection, the effect is cleared so that the last
            // lashes do not stay on screen.
            if (primitive == null) {
                PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
                return null;
            }
            ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern
                    .getGuid()).setPaletteGuid(colorId).setColors(Collections.singletonList(primitive));
            // The live setting is stored before the task is applied. get() then blocks until the
            // apply ends, and an interruption or failure is logged and returns null.
            PanelDataCenter.setLiveSetting(getBeautyMode(),
                    builder.buildSetting(0));
            ApplyEffectCtrl.EffectTask task = builder.build();

            try {
                cameraHost.getApplyEffectCtrl().apply(task).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.error("OneBrandEyelashesPanel", "", e);
                return null;
            }
            return filter;
        } else {
            return null;
        }
    }

    @Override
    protected void setupLiveCamViews() {
        // After the base setup, this caches the RecyclerView and creates the first adapter, so
        // getPaletteAdapter is not null before the panel is enabled.
        super.setupLiveCamViews();
        initPaletteAdapter();
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        // ====Updating data
        setUpPalette();
        syncSelections();
        if (paletteAdapter != null) {
            applySeriesItem(paletteAdapter.getSelectedItem().getPalette());
        }
        if (enabled) {
            loadFilterAsync();
        }

    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.EYELASHES;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        ColorListAdapter<?, ?> paletteAdapter = getPaletteAdapter();
        if (paletteAdapter == null || paletteAdapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()
                ) {
            return;
        }

        final int detectedIndex = CameraPatternPalettePanel.findNextIndex(direction,
                1,
                paletteAdapter.getItemCount(),
                paletteAdapter.getSelectedPositions());

        RecyclerViewScrollUtils.scrollToPosition(getRecyclerView(), detectedIndex);
        setMenuIndex(detectedIndex);
    }

    /**
     * Each call starts from a new adapter. It attaches the SKU actions, loads the controller's
     * palettes, registers the COLOR and NONE listeners and finally sets the adapter on the
     * RecyclerView.
     */
    private void setUpPalette() {
        initPaletteAdapter();
        // ===== Data binding
        new SkuUnit(skuSeriesController.getPanel()).attachActions(paletteAdapter);
        paletteAdapter.setItems(skuSeriesController.getPalettes());

        // ===== Event handling
        paletteAdapter.setOnTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(),
                colorListener);
        paletteAdapter.setOnTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneListener);

        // ===== Set Up RecyclerView
        recyclerView.setAdapter(paletteAdapter);
    }

    private void initPaletteAdapter() {
        // ===== Creating Data Adapter
        recyclerView = getRecyclerView();
        paletteAdapter = (OneBrandLiveEyelashesPaletteAdapter) createPaletteAdapter();
    }

    @Override
    protected void setMenuIndex(int index) {
        // The order matters here: the selection is set first, because the palette is read back
        // from the selected item. The palette is pushed to the controller and marked changed
        // before it is applied and the filter is reloaded.
        paletteAdapter.setSelectedPosition(index);

        RecyclerViewScrollUtils.smoothScrollToPosition(recyclerView, index);
        SkuUnit2.Palette palette = paletteAdapter.getSelectedItem().getPalette();
        skuSeriesController.setPalette(palette);
        skuSeriesController.setChanged(true);
        applySeriesItem(palette);
        setPatternIndex(palette.getPatternIndex());

        loadFilterAsync();
    }

    @Override
    protected ColorListAdapter<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandLiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    protected DataEditCenter.DataEditItem getEditor() {
        return LiveMakeupDataProvider.getEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected void setPatternIndex(int index) {
        // Do Nothing
    }

    @Override
    protected RecyclerView getPatternRecyclerView() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected boolean isPatternMode() {
        // Eyelashes have no pattern list, so the panel never runs in pattern mode.
        return false;
    }
}
