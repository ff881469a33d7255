/*
 * Drives the one-brand mascara panel: it builds its own palette adapter and recycler, wires their
 * taps, and applies the chosen palette as an EYE_LASHES effect. setPanelEnabled prepares the
 * palette, syncs selections and applies the selected item's SKU metadata, and it starts the async
 * filter load only on init. setMenuIndex does the same for a tapped colour after storing it in the
 * SKU series controller. createFilter combines the palette guid with a pattern made from the
 * current SKU, records the setting and waits for the apply. There is no pattern list, so the
 * pattern adapter and recycler getters return null while isPatternMode reports true.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.LiveCamFeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class MascaraOneBrandPanel extends OneBrandBasePanel {
  private RecyclerView recycler;
  /**
   * initViews replaces this adapter, so setupLiveCamViews and initPalette each create a fresh one;
   * getPaletteAdapter hands it to the base panel.
   */
  private OneBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;

  @Override
  protected void setupLiveCamViews() {
    super.setupLiveCamViews();
    initViews();
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.EYE_LASHES;
  }

  @Override
  protected CLMakeupLiveFilter createFilter() {
    CLMakeupLiveFilter liveFilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
    if (liveFilter == null || !hasValidSelection()) {
      return null;
    }

    String colorId =
        paletteAdapter.getSelectedItem().getGuid();
    // The pattern comes from the current SKU and uses that SKU's guid; only its guid reaches the
    // effect.
    SkuUnit2.Pattern2 pattern = new SkuUnit2.Pattern2(skuSeriesController.getSku(), skuSeriesController.getSku().getGuid());

    YMKPrimitiveData.Look look;
    {
      look = buildLook(skuSeriesController, getBeautyMode(), paletteAdapter);
      if (look == null) {
        PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
        return null;
      }
    }

    ApplyEffectCtrl.EffectBuilder af =
        cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern.getGuid()).setPaletteGuid(colorId)
            .setLooks(Collections.singletonList(look));

    PanelDataCenter.setLiveSetting(getBeautyMode(), af.buildSetting(0));

    ApplyEffectCtrl.EffectTask action = af.build();
    try {
      // Blocks until the effect is applied; an interrupt or failure is logged and yields null.
      cameraHost.getApplyEffectCtrl().apply(action).get();
    } catch (InterruptedException | ExecutionException ex) {
      Log.error("OneBrandMascaraPanel", "", ex);
      return null;
    }
    return liveFilter;
  }

  SkuPanel.SkuPanelListener skuListener = new TryoutListener(){

    @Override
    public void onPanelReady() {
      new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
    }
  };

  @Override
  protected void setPanelEnabled(boolean init) {
    initPalette();
    syncSelections();
    // Expects a selected item once syncSelections has run; its SKU info drives the metadata shown.
    applyMetadata(paletteAdapter.getSelectedItem().getSkuInfo());
    if (init) {
      loadFilterAsync();
    }
  }

  @Override
  public ItemSubType getSubType() {
    return ItemSubType.MASCARA;
  }

  private void initPalette() {
    initViews();
    (new SkuUnit(skuSeriesController.getPanel())).attachActions(paletteAdapter);
    // Starts from the controller's default colour item, not the current SKU's item.
    ColorListAdapter.ColorItem curr = skuSeriesController.getDefaultColorItem();
    paletteAdapter.setData(curr);
    // COLOR taps go through setMenuIndex, which stores the selection and reloads the filter.
    paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ItemEventAdapter.OnTriggerListener() {
      @Override
      public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
        setMenuIndex(vh.getItemPosition());
        return true;
      }
    });
    // A NONE tap selects that row and calls resetAndApply instead of loading a palette.
    paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
      @Override
      public boolean onTrigger(ItemEventAdapter.BaseViewHolder vh) {
        paletteAdapter.setSelectedPosition(vh.getItemPosition());
        resetAndApply();
        return true;
      }
    });
    // The recycler gets the newly built adapter, so the rows show the data and listeners set
    // above.
    recycler.setAdapter(paletteAdapter);
  }

  @Override
  protected void setMenuIndex(int realDataIndex) {
    // The adapter selection is set first because the palette is read back from it just below, and
    // createFilter reads its guid the same way.
    paletteAdapter.setSelectedPosition(realDataIndex);
    RecyclerViewScrollUtils.scrollToPosition(recycler, realDataIndex);

    SkuUnit2.Palette item = paletteAdapter.getSelectedItem().getPalette();

    skuSeriesController.setSelectedItem(item);
    // The controller gets the new palette and is marked changed before the metadata and series
    // item are applied.
    skuSeriesController.setChanged(true);
    applyMetadata(item.getSkuInfo());

    applySeriesItem(item);
    loadFilterAsync();
  }

  private void initViews() {
    // Re-fetches the recycler and builds a new adapter; any earlier adapter and its listeners are
    // dropped.
    recycler = getRecyclerView();
    paletteAdapter = (OneBrandPaletteAdapter.LivePaletteAdapter)createPaletteAdapter();
  }

  @Override
  protected void setPatternIndex(int realDataIndex) {
  }

  @Override
  protected ColorListAdapter<?, ?> getPaletteAdapter() {
    return paletteAdapter;
  }

  @Override
  protected ColorListAdapter<?, ?> createPaletteAdapter() {
    // The adapter is built for the MASCARA feature mode, and initViews casts it to
    // LivePaletteAdapter.
    return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
  }

  @Override
  protected OneBrandPatternAdapter createPatternAdapter(RecyclerView listview) {
    // There is no pattern list, so no pattern adapter is made.
    return null;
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
  protected boolean isPatternMode() {
    return true;
  }

  @Override
  protected OneBrandPatternAdapter getPatternAdapter() {
    return null;
  }

  @Override
  protected RecyclerView getPatternRecyclerView() {
    return null;
  }

  /**
   * The look drawn with the selected mascara palette. The SKU data holds no look for a one-brand
   * palette, so this is the empty look and the palette and pattern alone make the effect.
   */
  private static YMKPrimitiveData.Look buildLook(SkuUnit2 skuUnit, BeautyMode mode, OneBrandPaletteAdapter.LivePaletteAdapter adapter) {
    return YMKPrimitiveData.Look.EMPTY;
  }
}
