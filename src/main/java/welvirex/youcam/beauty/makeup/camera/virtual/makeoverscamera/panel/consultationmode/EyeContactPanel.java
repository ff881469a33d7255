/*
 * Runs the eye contact lens try-on panel in consultation mode. createSelectionObservable attaches
 * SKU actions to the pattern adapter and loads the SKU manager's patterns. Once they load,
 * showPatternMenu moves the pattern list into the palette recycler and installs the tap listener
 * through refreshIfReady. A tap goes through setPatternIndex, which either clears the look (NONE)
 * or records the pattern in the SKU manager, reloads palettes, selects palette row 1 and calls
 * loadFilter. createFilter then builds an effect from the selected pattern and palette and applies
 * it, waiting until it is done.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PatternItemSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class EyeContactPanel extends BaseConsultationPanel {
    private final boolean liveEnabled = false;
    /**
     * Assigned in the constructor and handed out by getSkuPanelType; its only override sends an
     * eye colour feature page-view event when the panel is ready.
     */
    SkuPanel.SkuPanelListener skuListener;

    public EyeContactPanel() {
        skuListener = new ConsultationBasePanel.PanelSkuListener() {
            @Override
            public void onPanelReady() {
                new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
            }
        };
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected void refreshIfReady() {
        EyeContactPanel contactPanel = this;
        // Replaces any earlier trigger listener on the pattern adapter, so calling this again does
        // not stack listeners.
        this.patternAdapter.setOnTriggerListener(holder -> contactPanel.onPaletteItemSelected(holder));
    }

    /**
     * Logs the tryout, then selects the tapped row by its adapter position; returning true reports
     * the tap as handled.
     */
    private boolean onPaletteItemSelected(ItemEventAdapter.BaseViewHolder holder) {
        logTryoutShown();
        this.setPatternIndex(holder.getItemPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createFilter() {
        // The live filter is fetched first: with no filter, or with no item selected, nothing is
        // applied and null is returned.
        CLMakeupLiveFilter filter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
        if (filter != null && this.isItemSelected()) {
            // The cast assumes every palette adapter item is a ColorListAdapter.ColorItem.
            ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem)this.paletteAdapter.getSelectedItem();
            PatternItemSource.PatternItem patternItem = this.patternAdapter.getSelectedItem();
            String paletteGuid = colorItem.getGuid();
            String patternGuid = patternItem.getGuid();
            List<YMKPrimitiveData.Color> colors = getColorListWithDefaults(this.skuManager, this.getBeautyMode(), this.paletteAdapter);
            // With no colours collected, PanelEffectHelper.clearEffect is called with the mode and no filter
            // is returned.
            if (CollectionUtils.isEmpty((Collection)colors)) {
                PanelEffectHelper.clearEffect(this.cameraHost, this.getBeautyMode());
                return null;
            } else {
                int intensity = PanelDataCenter.getIntensity(patternGuid, paletteGuid);
                // -1 means no intensity is stored for this pattern and palette pair, so an unknown
                // pair is applied at intensity 0 rather than -1.
                if (intensity == -1) {
                    intensity = 0;
                }

                ApplyEffectCtrl.EffectBuilder effectBuilder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(this.getBeautyMode()).setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setColors(colors).setIntensity(intensity);
                // PanelDataCenter receives buildSetting(0) from the builder before the task is built from it.
                PanelDataCenter.setLiveSetting(this.getBeautyMode(), effectBuilder.buildSetting(0));
                ApplyEffectCtrl.EffectTask task = effectBuilder.build();

                try {
                    // get() blocks the calling thread until the effect task finishes; an
                    // interruption or task failure is logged and yields null instead of the
                    // filter.
                    cameraHost.getApplyEffectCtrl().apply(task).get();
                    return filter;
                } catch (InterruptedException | ExecutionException e) {
                    Log.error("MultiBrandEyeColorPanel", "", e);
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    @Override
    protected ColorListAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveEyeColorPatternAdapter(this, recyclerView);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupDataProvider.getEyeContactData();
    }

    @Override
    void loadSelection() {
        // Selection is cleared before the items are swapped, so an old index cannot point into the
        // new list.
        this.paletteAdapter.clearSelection();
        this.paletteAdapter.setItems(this.skuManager.getPalettes());
        this.subMenuRecycler.setAdapter(this.paletteAdapter);
        this.setupPanel();
    }

    @Override
    io.reactivex.Completable createSelectionObservable() {
        (new SkuUnit(this.skuManager.getPanel())).attachActions(this.patternAdapter);
        // SKU actions are attached first, and old rows are dropped before the new patterns load.
        this.patternAdapter.clearItems();
        EyeContactPanel contactPanel = this;
        // Patterns load on the thread given by io.reactivex.android.schedulers.AndroidSchedulers.mainThread(). The pattern menu is then
        // shown in the palette recycler, with the sub-menu recycler hidden.
        return this.patternAdapter.loadPatterns(this.skuManager.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement().andThen(io.reactivex.Completable.fromCallable((Callable<Object>) () -> contactPanel.showPatternMenu()));
    }

    /**
     * The value returned here is discarded by Completable.fromCallable; only a normal return
     * versus an exception matters. The 8 passed to setViewsVisibility is View.GONE, hiding the
     * sub-menu recycler.
     */
    private Object showPatternMenu() throws Exception {
        this.patternButton.setVisibility(View.GONE);
        this.patternButton.setActivated(false);
        this.setViewsVisibility(8, new int[]{R.id.livePanelSubMenuRecyclerView});
        this.paletteRecycler.setAdapter(this.patternAdapter);
        this.refreshIfReady();
        return io.reactivex.Completable.complete();
    }

    @Override
    protected void setPatternIndex(int position) {
        // The adapter selection is set before reading the item, so getSelectedItem returns the
        // tapped row.
        this.patternAdapter.setSelectedPosition(position);
        SkuUnit2.Pattern2 pattern = this.patternAdapter.getSelectedItem().getPattern();
        if (pattern == SkuUnit2.Pattern2.NONE) {
            // The NONE pattern applies the empty selection and clears the palette highlight; no
            // filter is loaded on this path.
            this.applySelection();
            this.paletteAdapter.clearSelection();
        } else {
            this.skuManager.setPattern(pattern);
            this.skuManager.setChanged(true);
            this.skuManager.onSkuActivated(pattern.getSkuInfo());
            // The palette list is reloaded from the SKU when it is not in palette mode, or when the list holds no
            // palette (it was listed before the unit knew its SKU).
            if (!this.skuManager.isPaletteMode() || this.paletteAdapter.getItemCount() <= 1) {
                this.paletteAdapter.setItems(this.skuManager.getPalettes());
            }

            this.initPaletteSelection();
            this.applySkuSubtype(this.skuManager.getPalette());
            this.loadFilter();
        }

    }

    private void initPaletteSelection() {
        // Row 1 is chosen rather than 0, matching the reload check above, which treats a list of
        // one row or fewer as holding no palette.
        this.paletteAdapter.setSelectedPosition(1);
    }

    @Override
    protected void scrollToPatternPosition() {
        // Each recycler is scrolled only when its adapter exists, so this is safe to call before
        // the adapters are created.
        super.scrollToPatternPosition();
        if (this.getPrimaryAdapter() != null) {
            RecyclerViewScrollUtils.scrollToPosition(this.getMainMenuRecyclerView(), this.getSelectedIndex());
        }

        if (this.getPatternAdapter() != null) {
            RecyclerViewScrollUtils.scrollToPosition(this.getPatternRecyclerView(), this.getPatternIndex());
        }

    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelType() {
        return skuListener;
    }
}
