/*
 * Applies a single brand's lipstick palette to the live camera as the LIP_STICK effect.
 * createFilter reads the chosen colour and pattern from the palette and pattern adapters and
 * builds an effect that carries the palette's colours. It records that effect as the live setting,
 * then blocks until the apply finishes and returns the live filter, or null. createFilterFuture
 * fills the palette with the current SKU's colour item before showing it. isEnabled2 reports the
 * panel as enabled only while a non-default colour is selected.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class LipOneBrandPanel extends ConsultationPanel {
  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.LIP_STICK;
  }

  @Override
  protected CLMakeupLiveFilter createFilter() {
    CLMakeupLiveFilter liveFilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
    // With no live filter or no valid selection, nothing is applied and null tells the caller
    // there is no filter.
    if (liveFilter == null || !hasValidSelection()) {
      return null;
    }

    String colorId;
    {
      // The selected item's name, not a guid, serves as the palette guid.
      ColorListAdapter.ColorItem colorItem = (ColorListAdapter.ColorItem)paletteAdapter.getSelectedItem();
      colorId = colorItem.getName();
    }

    String patternId = patternAdapter.getSelectedItem().getName();

    List<YMKPrimitiveData.Look> looks;
    {
      looks = buildLooks(skuSeriesController, getBeautyMode(), paletteAdapter);
      if (looks == null) {
        PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
        return null;
      }
    }

    // This task holds only the mode, palette and pattern, and exists to be turned into effect
    // params for the real builder below.
    ApplyEffectCtrl.EffectTask ams =
        new ApplyEffectCtrl.EffectBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(colorId).setPatternGuid(patternId).build();

    ApplyEffectCtrl.EffectBuilder af =
        cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(colorId)
            .setLooks(looks).setColors(((ColorListAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getColors())
            .setEffectParams(PanelDataCenter.toEffectParams(ams));

    // The setting is stored before the apply runs, so it stays recorded even when the apply fails.
    PanelDataCenter.setLiveSetting(getBeautyMode(), af.buildSetting(0));

    ApplyEffectCtrl.EffectTask action = af.build();
    try {
      // get() blocks the calling thread until the effect is applied or fails.
      cameraHost.getApplyEffectCtrl().apply(action).get();
    } catch (InterruptedException | ExecutionException ex) {
      Log.error("OneBrandLipstickPanel", "", ex);
      return null;
    }
    return liveFilter;
  }

  /**
   * On panel ready, sends a LipColor feature-room page view.
   */
  SkuPanel.SkuPanelListener skuListener = new TryoutListener(){

    @Override
    public void onPanelReady() {
      new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
    }
  };

  @Override
  protected boolean isEnabled2() {
    // Before the palette exists, the panel counts as disabled.
    if (paletteAdapter == null) {
      return false;
    }

    // The cast expects the LipstickPaletteAdapter2 that createPaletteAdapter builds.
    OneBrandPaletteAdapter.LipstickPaletteAdapter2 p = (OneBrandPaletteAdapter.LipstickPaletteAdapter2)paletteAdapter;
    ColorListAdapter.ColorItem c = paletteAdapter.getSelectedItem();
    boolean state = p.isDefaultItem(c);
    return !state;
  }

  @Override
  protected ColorListAdapter<?, ?> createPaletteAdapter() {
    return new OneBrandPaletteAdapter.LipstickPaletteAdapter2(getActivity());
  }

  @Override
  void createFilterFuture() {
    (new SkuUnit(skuSeriesController.getPanel())).attachActions(paletteAdapter);
    // The palette is cleared first so it ends up holding just the colour item for the current SKU.
    paletteAdapter.clearItems();
    ColorListAdapter.ColorItem curr = skuSeriesController.getColorItem(skuSeriesController.getSku());
    paletteAdapter.setData(curr);
    mainRecycler.setAdapter(paletteAdapter);
    setUpFromIntent();
  }

  @Override
  protected DataEditCenter.DataEditItem getEditor() {
    return LiveMakeupDataProvider.getLipstickData();
  }

  @Override
  public SkuPanel.SkuPanelListener getSkuPanelType() {
    return skuListener;
  }

  /**
   * The looks drawn with the selected lipstick palette. The SKU data holds no looks for a
   * one-brand palette, so the list is empty and the palette's colours and the pattern make the effect.
   */
  private static List<YMKPrimitiveData.Look> buildLooks(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2 skuUnit,
      BeautyMode mode, ColorListAdapter<?, ?> adapter) {
    return java.util.Collections.emptyList();
  }
}
