/*
 * Runs the live hair-dye panel in consultation mode. It fills a palette list from the SKU manager
 * and sets up two sliders, one for colour intensity and one for shine. It then turns the selected
 * palette colour and the slider values into an effect on the camera's live makeup filter.
 * refreshPanel must build the sliders before the palette, because setupPalette loads saved values
 * into both sliders. A colour tap stores the palette in the SKU manager and rebuilds the filter
 * only after the sliders reload, while a slider drag rebuilds the filter at once.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MultiColorParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKTryoutEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.FeatureGate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.HairDyePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;

public final class HairDyeConsultationPanel extends ConsultationBasePanel {

    /**
     * Replaced by a new adapter each time initAdapters runs, both from applyPanelStyle and on
     * every refreshPanel, so items and listeners must be attached after that call.
     */
    protected ColorListAdapter<?, ?> paletteAdapter;

    private RecyclerView paletteRecycler;
    /**
     * Null until setupSeekBars runs from refreshPanel; createFilter reads its progress as the
     * colour intensity of the applied colour.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Null until setupSeekBars runs; its progress is used as the shine intensity, both on the
     * colour and on the effect builder.
     */
    private SeekBarUnit shineSeekBar;

    /**
     * Hair dye does nothing when the SKU panel is ready, unlike the other consultation panels,
     * which send a page-view event at that point.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new PanelSkuListener() {
        @Override
        public void onPanelReady() {
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is kept in rootView for
        // the base panel.
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base_hair_dye, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns the makeup filter on only while the feature gate is off; onDestroy turns it off
        // under the same condition, so the two calls stay paired.
        if (!FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getMakeupCtrl().setFilterEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!FeatureGate.isEnabled()) {
            cameraHost.getApplyEffectCtrl().getMakeupCtrl().setFilterEnabled(false);
        }
    }


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }


    /**
     * Builds and applies the hair-dye effect synchronously and returns the live filter. It returns
     * null when there is no live filter, nothing is selected, no colour resolves, or the apply
     * fails. The chosen colour takes the colour slider as intensity and the shine slider as shine,
     * and is paired with the brand id in multi-colour params. Because the apply blocks on get(),
     * slider callbacks that call this method wait until the effect is in place.
     */
    @Override
    protected CLMakeupLiveFilter createFilter() {
        final CLMakeupLiveFilter mkupFilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (mkupFilter == null || !this.isItemSelected()) {
            return null;
        }
        List<YMKPrimitiveData.Color> paletteList = new ArrayList<>();
        MultiColorParams.Builder msBuilder = new MultiColorParams.Builder();
        // Assumes the selected item is a ColorItem; its brand id serves as both the SKU set guid
        // and the single key of the multi-colour entries.
        String brandId = ((ColorListAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getBrandId();
        YMKPrimitiveData.Color paletteData = getDefaultColorItem(this.skuManager, getBeautyMode(), this.paletteAdapter);
        // No colour for this mode: any hair-dye effect already drawn is cleared, so the preview
        // does not keep showing the previous colour.
        if (paletteData == null) {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
        }

        // Slider values are copied onto the colour here, so they must already hold the selected
        // palette's values; loadSeekBarsThenFilter ensures this after a palette change.
        paletteData.setIntensity(this.colorSeekBar.getProgress());
        paletteData.setShineIntensity(this.shineSeekBar.getProgress());
        paletteList.add(paletteData);
        // Brand ids and colours are paired by position, and each list holds exactly one entry
        // here.
        msBuilder.setColorEntries(MultiColorParams.toColorEntries(Collections
            .singletonList(brandId), paletteList));
        // The pattern guid is empty because this panel has no pattern list.
        ApplyEffectCtrl.EffectBuilder paletteTaskBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid("").setSkuSetGuid(brandId).setColors(paletteList).setShineIntensity(this.shineSeekBar.getProgress()).setMultiColorParams(msBuilder
                        .build());
        // Saved as the live setting before the task is applied, so the setting is recorded even
        // when the apply below fails.
        PanelDataCenter.setLiveSetting(this.getBeautyMode(), paletteTaskBuilder.buildSetting(0));
        ApplyEffectCtrl.EffectTask lPaletteTask = paletteTaskBuilder.build();

        try {
            // get() blocks until the apply task finishes; an interrupt or a task failure is logged
            // and reported as null instead of being thrown.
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
        this.setupSeekBars();
        this.setupPalette();
        this.scrollToPatternPosition();
        int paletteBtnIndex = this.paletteAdapter.getSelectedPosition();
        if (paletteBtnIndex != -1) {
            ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) this.paletteAdapter
                .getSelectedItem();
            this.applySkuSubtype(paletteItem.getPalette());
            loadSeekBarsThenFilter();
        }
    }


    @Override
    protected ColorListAdapter<?, ?> getPrimaryAdapter() {
        return this.paletteAdapter;
    }


    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getHairDyeData();
    }


    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuPanelListener;
    }


    /**
     * Takes the main menu recycler from the base panel and builds a new palette adapter, dropping
     * any earlier adapter with its items and listeners.
     */
    private void initAdapters() {
        this.paletteRecycler = getMainMenuRecyclerView();
        this.paletteAdapter = this.createPaletteAdapter();
    }


    /**
     * Recreates the adapter, attaches SKU actions, fills it with the SKU manager's palettes and
     * installs it on the recycler before any listeners are added. The slider load here only fills
     * values and builds no filter; errors go to the shared error consumer.
     */
    private void setupPalette() {
        this.initAdapters();
        SkuUnit skuUnit = new SkuUnit(this.skuManager.getPanel());
        skuUnit.attachActions(this.paletteAdapter);
        this.paletteAdapter.setItems(this.skuManager.getPalettes());
        this.paletteRecycler.setAdapter(this.paletteAdapter);
        this.setupPaletteListeners();
        HairDyePanel.loadSeekBarValues(skuManager, colorSeekBar, shineSeekBar)
                   .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER);
    }



    /**
     * A colour tap goes through scrollToPattern, which stores the palette and rebuilds the filter.
     * A tap on the none item only selects that position and calls applySelection, which hides the
     * sliders.
     */
    private void setupPaletteListeners() {
        this.paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter
                .ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder item) {
                LiveBaseFragment.logTryoutShown();
                HairDyeConsultationPanel.this.scrollToPattern(item.getPosition());
                return true;
            }
        });
        this.paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter
                .ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder item) {
                LiveBaseFragment.logTryoutShown();
                HairDyeConsultationPanel.this.paletteAdapter.setSelectedPosition(item.getPosition());
                HairDyeConsultationPanel.this.applySelection();
                return true;
            }
        });
    }


    /**
     * The selection is set before getSelectedItem, so the item read back is the one at pos. The
     * palette is stored in the SKU manager before loadSeekBarsThenFilter, so the loaded slider
     * values belong to the new palette.
     */
    @Override
    protected void scrollToPattern(int pos) {
        this.paletteAdapter.setSelectedPosition(pos);
        RecyclerViewScrollUtils.smoothScrollToPosition(this.paletteRecycler, pos);
        ColorListAdapter.ColorItem paletteItem = (ColorListAdapter.ColorItem) this.paletteAdapter
            .getSelectedItem();
        this.applySkuSubtype(paletteItem.getPalette());
        skuManager.setPalette(paletteItem.getPalette());
        loadSeekBarsThenFilter();
    }

    /** Loads the filter once the seek bars hold the selected SKU item's values. */
    private void loadSeekBarsThenFilter() {
        // loadFilter runs only after the load completes. Without this wait, createFilter would
        // read the previous palette's slider values.
        HairDyePanel.loadSeekBarValues(skuManager, colorSeekBar, shineSeekBar)
                .subscribe(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        loadFilter();
                    }
                }, MainScheduler.ERROR_CONSUMER);
    }


    @Override
    protected void applySelection() {
        super.applySelection();
        // The sliders are hidden after the base selection handling; setSeekBarVisibility returns
        // early if they were never created.
        this.setSeekBarVisibility(View.INVISIBLE);
    }


    /**
     * Creates new sliders on each call, starts both at 50 and registers them with the SKU manager.
     * Only user-driven changes rebuild the filter, and the analytics event is sent only for
     * changes not marked as finished.
     */
    private void setupSeekBars() {
        this.colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isFinish) {
                if (fromUser) {
                    // Called for its side effect of applying the effect; the returned filter is
                    // not used.
                    HairDyeConsultationPanel.this.createFilter();
                    if (!isFinish) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };

        colorSeekBar.setProgressValue(50);
        colorSeekBar.setTitleText(R.string.beautifier_color);

        this.shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isFinish) {
                if (fromUser) {
                    HairDyeConsultationPanel.this.createFilter();

                    if (!isFinish)
                    {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };

        shineSeekBar.setProgressValue(50);
        shineSeekBar.setTitleText(R.string.beautifier_hair_dye_shine);

        // Must be repeated each time the sliders are recreated, since every refreshPanel builds
        // new instances.
        this.skuManager.addSeekBars(this.colorSeekBar, this.shineSeekBar);
    }

    private void setSeekBarVisibility(int visibility) {
        if (this.colorSeekBar == null || this.shineSeekBar == null) {
            return;
        }

        this.colorSeekBar.setVisibility(visibility);
        this.shineSeekBar.setVisibility(visibility);
    }

    @Override
    SkuUnit2.SkuUnitBuilder createSkuManagerBuilder() {
        return super.createSkuManagerBuilder().setSupportedMode(SupportedMode.HAIR_DYE);
    }

    @Override
    YMKTryoutEvent.Page getPage()
    {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    /**
     * This panel has no separate pattern list, so the pattern hooks return null, setting a pattern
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
