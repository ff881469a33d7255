/*
 * Runs the eyelashes consultation panel, which has a single palette list and no pattern list; the
 * lash pattern comes from skuManager instead. refreshIfReady builds a fresh palette adapter, fills
 * it with the SKU palettes and wires the tap listeners. Color taps go through scrollToPattern,
 * which updates the selection, skuManager, the subtype, the focus links and then the filter. None
 * taps only change the selection and re-apply it. createFilter turns the SKU pattern and its
 * default color into a single-color effect, or clears the effect when no default color exists.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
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
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.CameraPatternPalettePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public final class EyelashesPanel2 extends ConsultationBasePanel {
   /**
    * This is the main menu list; it is assigned in loadSelection, so it stays null until
    * refreshIfReady has run.
    */
   private RecyclerView recyclerView;
   /**
    * A new adapter replaces this one on every refreshIfReady, so listeners and items must be set
    * on it each time.
    */
   private LiveEyelashesPaletteAdapter paletteAdapter;
   /**
    * A color tap makes the tapped holder the selection and runs the full SKU update in
    * scrollToPattern.
    */
   private final ItemEventAdapter.OnTriggerListener colorTriggerListener = new ItemEventAdapter.OnTriggerListener() {
      @Override
      public boolean onTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
         LiveBaseFragment.logTryoutShown();
         EyelashesPanel2.this.scrollToPattern(viewHolder.getItemPosition());
         return true;
      }
   };
   /**
    * A None tap selects the holder and redraws just that row, then re-applies without touching
    * skuManager.
    */
   private final ItemEventAdapter.OnTriggerListener noneTriggerListener = new ItemEventAdapter.OnTriggerListener() {
      @Override
      public boolean onTrigger(ItemEventAdapter.BaseViewHolder viewHolder) {
         LiveBaseFragment.logTryoutShown();
         EyelashesPanel2.this.paletteAdapter.setSelectedPosition(viewHolder.getItemPosition());
         EyelashesPanel2.this.paletteAdapter.notifyItemChanged(EyelashesPanel2.this.paletteAdapter.getSelectedPosition());
         EyelashesPanel2.this.applySelection();
         return true;
      }
   };

   @Override
   public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
   {
      // The inflated view is kept in the inherited rootView and returned unattached.
      rootView = layoutInflater.inflate(R.layout.panel_live_cam_base_eyelashes, viewGroup, false);
      return rootView;
   }

   @Override
   public BeautyMode getBeautyMode() {
      return BeautyMode.EYE_LASHES;
   }

   @Override
   protected CLMakeupLiveFilter createFilter() {
      // A missing live filter or a missing selection means no effect is built.
      CLMakeupLiveFilter livefilter = cameraHost.getApplyEffectCtrl().getMakeupCtrl().getLiveFilter();
      if (livefilter == null) {
         return null;
      } else if (!this.isItemSelected()) {
         return null;
      } else {
         ColorListAdapter.ColorItem paletteItem = this.paletteAdapter.getSelectedItem();
         String colorId = paletteItem.getGuid();
         SkuUnit2.Pattern2 patternItem = this.skuManager.getPattern();
         // Without a default color the eyelash effect is cleared and null is returned, so a prior
         // lash effect does not linger.
         YMKPrimitiveData.Color googleParam = getDefaultColorItem(this.skuManager, this.getBeautyMode(), this.paletteAdapter);
         if(googleParam==null)
         {
            PanelEffectHelper.clearEffect(cameraHost, getBeautyMode());
            return null;
         }

         // The pattern guid comes from the SKU pattern, not from a pattern list, and exactly one
         // color is sent.
         ApplyEffectCtrl.EffectBuilder builder = cameraHost.getApplyEffectCtrl().newEffectBuilder().setBeautyMode(this.getBeautyMode()).setPatternGuid(patternItem.getGuid()).setPaletteGuid(colorId).setColors(Collections.singletonList(googleParam));
         // The setting is stored before the apply, as in the other panels.
         PanelDataCenter.setLiveSetting(this.getBeautyMode(), builder.buildSetting(0));
         ApplyEffectCtrl.EffectTask applyEffectCtrl = builder.build();

         try {
            // This blocks until the apply completes; an interrupted or failed apply is logged and
            // yields null.
            cameraHost.getApplyEffectCtrl().apply(applyEffectCtrl).get();
         } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandEyelashesPanel", "", e);
            return null;
         }

         return livefilter;
      }
   }

   @Override
   public void onPanelReset() {
      // After a reset, the adapter is rebuilt so the list reflects the reset SKU state.
      super.onPanelReset();
      this.refreshIfReady();
   }

   @Override
   protected void refreshPanel() {
      // The adapter is rebuilt first, because the scroll, the subtype and the filter all read its
      // selection.
      this.refreshIfReady();
      this.scrollToPatternPosition();
      if (this.paletteAdapter != null) {
         // This assumes the adapter has a selected item whenever it exists.
         this.applySkuSubtype(this.paletteAdapter.getSelectedItem().getSkuItem());
      }

      this.loadFilter();
   }

   @Override
   public ItemSubType getSubType() {
      return ItemSubType.EYELASHES;
   }

   private void refreshIfReady() {
      this.loadSelection();
      (new SkuUnit(this.skuManager.getPanel())).attachActions(this.paletteAdapter);
      this.paletteAdapter.setItems(this.skuManager.getPalettes());
      this.paletteAdapter.setOnTriggerListener(LiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), this.colorTriggerListener);
      this.paletteAdapter.setOnTriggerListener(LiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), this.noneTriggerListener);
      this.recyclerView.setAdapter(this.paletteAdapter);
   }

   /**
    * This creates the adapter itself rather than reusing one, which is why refreshIfReady re-wires
    * everything.
    */
   private void loadSelection() {
      this.recyclerView = this.getMainMenuRecyclerView();
      this.paletteAdapter = (LiveEyelashesPaletteAdapter)this.createPaletteAdapter();
   }

   @Override
   protected void scrollToPattern(int paletteHolderIdx) {
      // The selection is updated and its row redrawn before skuManager reads getSelectedItem
      // below.
      this.paletteAdapter.setSelectedPosition(paletteHolderIdx);
      this.paletteAdapter.notifyItemChanged(paletteHolderIdx);
      RecyclerViewScrollUtils.smoothScrollToPosition(this.recyclerView, paletteHolderIdx);
      this.skuManager.setSelectedItem(this.paletteAdapter.getSelectedItem().getSkuItem());
      this.skuManager.refreshPattern(true); // after None, the SKU's own lashes
      // The SKU is marked changed, and the subtype is applied before loadFilter, so the filter
      // sees the new SKU item.
      this.skuManager.setChanged(true);
      this.applySkuSubtype(this.paletteAdapter.getSelectedItem().getSkuItem());
      // Focus links are rewired here because the bottom-sheet target depends on hasProductName,
      // which depends on the new selection.
      this.onPanelCreated(this.getActivity());
      this.loadFilter();
   }

   @Override
   protected ColorListAdapter<?, ?> getPrimaryAdapter() {
      return this.paletteAdapter;
   }

   @Override
   protected ColorListAdapter<?, ?> createPaletteAdapter() {
      return new LiveEyelashesPaletteAdapter(this.getActivity());
   }

   @Override
   public void onFling(FlingGestureListener.Direction flingDirection) {
      ColorListAdapter<?, ?> adapter = this.getPrimaryAdapter();
      // Flings are ignored on an empty list or while LiveMakeupCtrl reports busy. Otherwise the
      // next index is scrolled to and then selected.
      if (adapter != null && adapter.getItemCount() != 0) {
         if (LiveMakeupCtrl.isBusy()) {
            return;
         }

         int p = CameraPatternPalettePanel.findNextIndex(flingDirection, 1, adapter.getItemCount(), adapter.getSelectedPositions());
         RecyclerViewScrollUtils.scrollToPosition(this.getMainMenuRecyclerView(), p);
         this.scrollToPattern(p);
      }

   }

   @Override
   protected DataEditCenter.DataEditItem getEditCenter() {
      return LiveMakeupDataProvider.getEyeLashesData();
   }

   SkuPanel.SkuPanelListener skuListener=new ConsultationBasePanel.PanelSkuListener() {
      @Override
      public void onPanelReady() {
         LiveCamFeatureRoomPageView featureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes);
         featureRoomPageView.send();
      }

   };

   @Override
   public SkuPanel.SkuPanelListener getSkuPanelType()
   {
      return skuListener;
   }


   /**
    * The focus links are set only when the activity passes PermissionChecker; each call sets the
    * given view's next-focus id.
    */
   @Override
   public void onPanelCreated(Activity activity) {
      if(PermissionChecker.forActivity(activity).pass()){
         View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
         View cameraBottomSheet = activity.findViewById(R.id.brand_watermark_container);
         View previewContainer = activity.findViewById(R.id.consultation_mode_preview_text);
         View dock = activity.findViewById(R.id.live_makeup_main_menu);
         View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
         View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
         View showPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
         ViewUtils.setNextFocusId(cameraTopBarContainer, R.id.consultation_mode_preview_text);
         ViewUtils.setNextFocusId(previewContainer, R.id.brand_watermark_container);
         // The bottom sheet leads to the brand name when one is shown, otherwise to the back
         // button.
         ViewUtils.setNextFocusId(cameraBottomSheet, this.hasProductName() ? R.id.product_brand_name : R.id.onebrand_back_button);
         ViewUtils.setNextFocusId(dock, R.id.liveCameraCategoryContainer);
         ViewUtils.setNextFocusId(categoryContainer, R.id.cameraMediaButtonContainer);
         ViewUtils.setNextFocusId(cameraMediaButtonContainer, R.id.cameraModeContainer);
         ViewUtils.setNextFocusId(showPatternButton, R.id.livePanelSubMenuRecyclerView);
      }

   }

   /**
    * Returns true only when an adapter exists, the SKU vendor is non-empty and not "Perfect", and
    * the selected item's vendor is non-empty. For example, vendors "Perfect" and "X" give false.
    */
   boolean hasProductName() {
      int itemIndex = this.paletteAdapter != null?this.paletteAdapter.getSelectedPosition():-1;
      if(itemIndex == -1) {
         return false;
      } else {
         String name = this.skuManager.getSku().getVendor();
         String logoName = this.paletteAdapter.getSelectedItem().getSkuItem().getVendor();
         return !"Perfect".equals(name) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(logoName);
      }
   }

   /**
    * There is no pattern list, so the pattern index is ignored.
    */
   @Override
   protected void setPatternIndex(int patternIndex) {
   }

   /**
    * There is no pattern adapter; patterns come from skuManager.
    */
   @Override
   protected MultiBrandPatternAdapter getPatternAdapter() {
      return null;
   }

   @Override
   protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView) {
      return null;
   }

   @Override
   protected boolean hasBrands() {
      // Reports brands as present, like the eye-shadow panel.
      return true;
   }

   @Override
   protected RecyclerView getPatternRecyclerView() {
      return null;
   }
}
