/*
 * Runs the face-art panel of the editor. It shows a RecyclerView of paint patterns that the user
 * can select, delete or add to from the download store. The pattern adapter holds the selection,
 * both as list positions and as names of addable patterns that are not in the list. The session's
 * DataEditCenter edit data holds the saved pattern names. Each user change goes from the adapter
 * to saveMakeupState and then to saveLookState, and a style request is applied only when the
 * stored name list really changed. onActivityCreated builds the adapter before attaching it and
 * restoring the selection; onStart, undo/redo and templates then resync the adapter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facepaint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKFacePaintStoreEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateChangedEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ModeToolbar;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExtraDownloadActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.PanelWidget;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ToastHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;

import widget.BarrierView;
import widget.dialogs.AlertDialog;
import widget.dialogs.BusyIndicatorDialog;

/**
 * recyclerView and adapter stay null until onActivityCreated, so every helper and listener below
 * assumes it has already run.
 */
public class FacePaintPanel extends EditingSessionPanel {
   private RecyclerView recyclerView;
   private FacePaintPatternAdapter adapter;
   private ModeToolbar moreButtonHelper;
   /**
    * Shown by showMaxPatternWarning when a template or a tap would add a pattern while three are
    * already selected.
    */
   private final ToastHelper.Message warningToast = new ToastHelper.Message(R.string.face_tattoo_maximum_pattern_warning_message);
   /**
    * Returned from getSkuPanelMode. Only onDownload is overridden, and it sends a FaceArt
    * feature-room page view.
    */
   private final SkuPanel.SkuPanelListener skuPanelListener = new SkuPanel.SkuPanelItemListener() {
      @Override
      public void onDownload() {
         (new FeatureRoomPageView(YMKFeatures.EventFeature.FaceArt)).send();
      }
   };

   @Override
   public BeautyMode getBeautyMode() {
      return BeautyMode.FACE_ART;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.panel_face_paint, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      this.recyclerView = (RecyclerView)this.findView(R.id.patternRecyclerView);
      this.updateCompareButton();
      this.setupNewColorPicker();
      this.setupColorPickerButton();
   }

   @Override
   protected Completable prepareTemplate(TemplateItem template) {
      TemplateItem selected = template;
      return Completable.fromRunnable((Runnable)(() -> {
         this.onTemplateSelected(selected);
      }));
   }

   /**
    * Applies a template's pattern on top of the current selection, or resets to position 0 when
    * the template has no pattern id.
    */
   private void onTemplateSelected(TemplateItem template) {
      if (!TextUtils.isEmpty(template.getPatternId())) {
         List<String> patternNames = this.adapter.getSelectedPatternNames();
         if (!patternNames.contains(template.getPatternId())) {
            // The names from findTypePosition are appended so they are kept when the list is
            // resynced. They are subtracted again below, so they never count toward the limit of
            // three.
            List<String> extraPatterns = this.adapter.findTypePosition();
            patternNames.addAll(extraPatterns);
            // Example: selected ["a","b"] plus one extra gives size 3 minus 1 = 2, so the template
            // id is added. With ["a","b","c"] the result is 3 and the warning is shown instead.
            if (patternNames.size() - this.adapter.findTypePosition().size() >= 3) {
               this.showMaxPatternWarning();
            } else {
               patternNames.add(template.getPatternId());
               this.syncPatterns(patternNames);
               // The names are read back from the adapter after syncPatterns, so a template id
               // that is neither in the list nor addable is not saved.
               if (this.saveMakeupState(this.adapter.getSelectedPatternNames())) {
                  this.saveLookState();
               }
            }
         }
      } else if (CollectionUtils.isEmpty(this.shouldShowToolbar().getPatternNames())) {
         this.selectPattern(0, false);
      }

   }

   @Override
   public void onStart() {
      super.onStart();
      this.setupQuickLaunch();
   }

   public void onPanelClose() {
      EditViewActivity activity = this.getEditViewActivity();
      if (activity != null) {
         activity.hideBarrier();
         // Edit mode is left only when the barrier is really gone after hideBarrier.
         if (!activity.isBarrierShown()) {
            this.adapter.exitEditMode();
         }
      }

   }

   private void resetViewer() {
      // Wires the more button. A tap leaves edit mode, hides the barrier, logs a store visit from
      // the feature room and opens the download store.
      this.moreButtonHelper = new ModeToolbar(this.findView(R.id.moreButtonView), this.getBeautyMode());
      this.moreButtonHelper.setOnClickListener(this.getClickHandler().wrap(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            FacePaintPanel.this.adapter.exitEditMode();
            FacePaintPanel.this.onPanelClose();
            YMKFacePaintStoreEvent.send(YMKFacePaintStoreEvent.Source.FEATURE_ROOM);
            FacePaintPanel.this.setupButtons();
         }
      }));
   }

   private void setupButtons() {
      // Opens ExtraDownloadActivity filtered to the face-paint category. The extras ask it to use
      // the item after download, not to return to the main screen and not to hide the top new tab.
      Intent intent = new Intent(this.getActivity(), ExtraDownloadActivity.class);
      intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
      intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.beautifier_face_art));
      intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.FACE_PAINT);
      intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
      intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
      DownloadUseUtils.setUseAfterDownload(intent, true);
      this.startActivity(intent);
   }

   private void updateCompareButton() {
      // The adapter must exist before setupNewColorPicker attaches it and before any later step
      // reads this.adapter.
      this.adapter = new FacePaintPatternAdapter(this, this.recyclerView);
      // NONE items act as a single-choice reset. Tapping one that is not already selected clears
      // every pattern and saves; tapping the selected one does nothing.
      this.adapter.setOnTriggerListener(FacePaintPatternAdapter.ViewType.NONE.ordinal(), new ItemEventAdapter.OnTriggerListener() {
         @Override
         public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
            if (FacePaintPanel.this.adapter.getSelectedPosition() != holder.getAdapterPosition()) {
               FacePaintPanel.onFinishStylist();
               FacePaintPanel.this.selectPattern(holder.getAdapterPosition(), true);
            }

            return true;
         }
      });
      // In edit mode a tap only leaves edit mode. Otherwise it toggles the pattern and applies the
      // look if the stored names changed.
      ItemEventAdapter.OnTriggerListener patternClickListener = new ItemEventAdapter.OnTriggerListener() {
         @Override
         public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
            FacePaintPatternAdapter patternAdapter = FacePaintPanel.this.adapter;
            if (patternAdapter.isEditMode()) {
               FacePaintPanel.this.onPanelClose();
            } else {
               FacePaintPanel.this.togglePattern(patternAdapter, holder.getAdapterPosition());
               if (FacePaintPanel.this.saveMakeupState(FacePaintPanel.this.adapter.getSelectedPatternNames())) {
                  FacePaintPanel.this.saveLookState();
               }
            }

            return true;
         }
      };
      this.adapter.setOnTriggerListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), patternClickListener);
      ItemEventAdapter.OnTriggerListener patternLongClickListener = new ItemEventAdapter.OnTriggerListener() {
         // Touches inside the barrier return false and pass through to the list. A touch outside
         // closes edit mode and is consumed.
         private final BarrierView.OnBarrierTouchListener barrierListener = new BarrierView.OnBarrierTouchListener() {
            @Override
            public boolean onBarrierTouch(View view, MotionEvent event, boolean inside) {
               boolean handled;
               if (inside) {
                  handled = false;
               } else {
                  FacePaintPanel.this.onPanelClose();
                  handled = true;
               }

               return handled;
            }
         };

         @Override
         public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
            FacePaintPatternAdapter patternAdapter = FacePaintPanel.this.adapter;
            // A long press enters edit mode only on a deletable item and only when not already
            // editing. Returning false otherwise leaves the press unconsumed.
            if (!patternAdapter.isEditMode() && patternAdapter.getItem(holder.getAdapterPosition()).isDeletable()) {
               patternAdapter.enterEditMode();
               FacePaintPanel.this.showBarrier(FacePaintPanel.this.recyclerView, this.barrierListener);
               return true;
            } else {
               return false;
            }
         }
      };
      this.adapter.setOnLongClickListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), patternLongClickListener);
      ItemEventAdapter.OnTriggerListener deleteListener = new ItemEventAdapter.OnTriggerListener() {
         @Override
         public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
            // The guid is read now, before the async check, because positions can change before
            // the callback runs.
            String patternName = ((PanelWidget.WidgetItem)FacePaintPanel.this.adapter.getItem(holder.getAdapterPosition())).getGuid();
            PanelDataCenter.isPatternInUse(patternName).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>)((inUse) -> {
               this.confirmDelete(patternName, inUse);
            }), MainScheduler.ERROR_CONSUMER);
            return true;
         }

         private void confirmDelete(String patternName, Boolean inUse) throws Exception {
            // A pattern in use asks for confirmation, and "no" does nothing. When the pattern is
            // not in use, or the activity is no longer alive, it is deleted directly.
            if (inUse && ActivityUtils.isAlive(FacePaintPanel.this.getActivity())) {
               (new AlertDialog.Builder(FacePaintPanel.this.getActivity())).withoutTitle().setMessage(R.string.beautifier_download_delete_warning).setPositiveButton(R.string.btn_yes, (dialog, which) -> {
                  this.onDeleteConfirmed(patternName, dialog, which);
               }).setNegativeButton(R.string.btn_no, (DialogInterface.OnClickListener)null).show();
            } else {
               this.deletePattern(patternName);
            }

         }

         private void onDeleteConfirmed(String patternName, DialogInterface dialog, int which) {
            this.deletePattern(patternName);
         }

         private void deletePattern(String patternName) {
            this.removeFromDataCenter(patternName);
         }

         private void removeFromDataCenter(String patternName) {
            // Removal is asynchronous, and the selection is fixed up on the main thread once the
            // data center reports back.
            PanelDataCenter.deleteItem(false, patternName).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>)((result) -> {
               this.onDataRemoved(patternName, result);
            }), MainScheduler.ERROR_CONSUMER);
         }

         private void onDataRemoved(String patternName, Boolean result) throws Exception {
            // Rebuilds the selected positions to match the list after reload. Example: selected
            // {1,4,6} with the removed item at 4 gives remaining {1,6}, then shifted {1,5}, with
            // removed = true.
            Set<Integer> positions = FacePaintPanel.this.adapter.getSelectedPositions();
            Collection<Integer> remaining = new LinkedHashSet<>(positions);
            // Looked up before loadPatterns, so this is still the old index. It is -1 when the
            // guid is not in the list, and then no position is shifted.
            int removedPosition = FacePaintPanel.this.adapter.indexOfGuid(patternName);
            Set<Integer> shifted = new LinkedHashSet<>();
            boolean removed = remaining.remove(removedPosition);
            Iterator<Integer> iterator = remaining.iterator();

            // Positions after the removed item move up by one.
            while(iterator.hasNext()) {
               int position = iterator.next();
               if (removedPosition < 0 || position <= removedPosition) {
                  shifted.add(position);
               } else {
                  --position;
                  shifted.add(position);
               }
            }

            FacePaintPanel.this.adapter.setSelectedPositions(shifted);
            // The reload runs after the shifted positions are set, so they refer to the list
            // without the removed item.
            FacePaintPanel.this.adapter.loadPatterns();
            // Once nothing deletable is left, edit mode and the barrier are closed.
            if (!FacePaintPanel.this.adapter.hasDeletableItems()) {
               FacePaintPanel.this.onPanelClose();
            }
            // The look is reapplied only when the deleted pattern was part of the selection and
            // the stored names changed.
            if (removed && FacePaintPanel.this.saveMakeupState(FacePaintPanel.this.adapter.getSelectedPatternNames())) {
               FacePaintPanel.this.saveLookState();
            }

         }
      };
      this.adapter.setOnDeleteListener(deleteListener);
   }

   private void selectPattern(int position, boolean save) {
      // Both the positional selection and the by-name selection of addable patterns are cleared,
      // so exactly one position remains selected.
      this.adapter.clearSelections();
      this.adapter.clearSelection();
      this.adapter.setSelectedPosition(position);
      RecyclerViewScrollUtils.scrollToPosition(this.recyclerView, position);
      if (save && this.saveMakeupState(this.adapter.getSelectedPatternNames())) {
         this.saveLookState();
      }

   }

   private void setupNewColorPicker() {
      this.recyclerView.setAdapter(this.adapter);
   }

   private void setupColorPickerButton() {
      // Restores the selection from the edit data, dropping names that PanelDataCenter no longer
      // knows, such as deleted patterns.
      List<String> patternNames = new ArrayList<>();
      Iterator<String> iterator = this.shouldShowToolbar().getPatternNames().iterator();

      while(iterator.hasNext()) {
         String patternName = iterator.next();
         if (PanelDataCenter.getPattern(patternName) != null) {
            patternNames.add(patternName);
         }
      }

      this.syncPatterns(patternNames);
      Stylist.getInstance().setModeChanged(BeautyMode.FACE_ART, false);
      // The return value is ignored here. The filtered names are stored, but no style request is
      // made while the panel opens.
      this.saveMakeupState(patternNames);
      this.resetViewer();
   }

   private void togglePattern(FacePaintPatternAdapter patternAdapter, int position) {
      // Read before position 0 is cleared, and position 0 is cleared first so it never counts
      // toward the limit of three.
      boolean wasSelected = patternAdapter.isSelectedPosition(position);
      if (patternAdapter.isSelectedPosition(0)) {
         patternAdapter.removeSelectedPosition(0);
      }

      if (wasSelected) {
         // onFinishStylist is called only on paths that really change the selection; the warning
         // path leaves the applied mark alone.
         onFinishStylist();
         patternAdapter.removeSelectedPosition(position);
      } else if (patternAdapter.getSelectedCount() >= 3) {
         this.showMaxPatternWarning();
      } else {
         onFinishStylist();
         patternAdapter.addSelectedPosition(position);
      }

      // With no positions and no extras left, position 0 is selected again, so the selection is
      // never empty.
      if (patternAdapter.getSelectedPositions().isEmpty() && patternAdapter.findTypePosition().isEmpty()) {
         patternAdapter.setSelectedPosition(0);
      }

   }

   private void syncPatterns(Iterable<String> patternNames) {
      this.adapter.clearSelections();
      this.adapter.clearSelection();
      int position = -1;

      // After the loop, position holds the index of the last name only.
      for (String patternName : patternNames) {
         position = this.adapter.indexOfGuid(patternName);
         // Only names found in the list are selected by position.
         if (position >= 0) {
            this.adapter.addSelectedPosition(position);
         }
         if (position < 0) {
            // Patterns not shown in the list are kept when flagged.
            YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(patternName);
            if (pattern != null) {
               // Only patterns whose addable flag is YES are kept by name; any other value drops
               // the name from the selection.
               switch(pattern.getAddable()) {
               case YES:
                  this.adapter.addSelection(patternName);
                  break;
               default:
                  break;
               }
            }
         }
      }

      // Example: for ["a","b"] with "b" at index 5 the list scrolls to 5. If "b" is not listed,
      // position is -1 and nothing scrolls, even when "a" was found.
      if (position >= 0) {
         int target = position;
         // The scroll is posted to the view's message queue, so it runs after the selection change
         // has been handled.
         this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
               FacePaintPanel.this.recyclerView.smoothScrollToPosition(target);
            }
         });
      }
   }

   private void setupQuickLaunch() {
      // Reloads the pattern list and moves the selection by the change in item count. Example: 10
      // items become 12 and {3} becomes {5}.
      Set<Integer> positions = this.adapter.getSelectedPositions();
      Set<Integer> shifted = new HashSet<>();
      int oldCount = this.adapter.getItemCount();
      this.adapter.loadPatterns();
      int newCount = this.adapter.getItemCount();
      // When the count is unchanged or the edit data holds no patterns, the positions are kept as
      // they were.
      if (oldCount != newCount && !this.shouldShowToolbar().getPatternNames().isEmpty()) {
         int offset = newCount - oldCount;
         Iterator<Integer> iterator = positions.iterator();

         while(iterator.hasNext()) {
            int position = iterator.next();
            shifted.add(position + offset);
         }
      } else {
         shifted.addAll(positions);
      }

      this.adapter.setSelectedPositions(shifted);
   }

   private void showMaxPatternWarning() {
      this.warningToast.show(this.getActivity(), 2000, false);
   }

   /**
    * Returns the current edit data, creating and storing an empty one when none exists, so callers
    * never get null.
    */
   private DataEditCenter.EditData shouldShowToolbar() {
      DataEditCenter editCenter = this.getEditCenter();
      DataEditCenter.EditData editData = editCenter.getEditData();
      if (editData == null) {
         editData = new DataEditCenter.EditData();
         editCenter.setEditData(editData);
      }

      return editData;
   }

   /**
    * Stores the given names followed by the adapter's extra names. It returns true only when this
    * list differs from the stored one, and callers apply the look only then.
    */
   private boolean saveMakeupState(List<String> patternNames) {
      List<String> state = new ArrayList<>();
      state.addAll(patternNames);
      List<String> extraPatterns = this.adapter.findTypePosition();
      state.addAll(extraPatterns);
      Log.debug("FacePaintPanel", "saveMakeupState::" + state, new Throwable());
      DataEditCenter.EditData editData = this.shouldShowToolbar();
      // The comparison is a List equals, so a different order also counts as a change and is
      // saved.
      if (editData.getPatternNames().equals(state)) {
         return false;
      } else {
         editData.setPatternNames(state);
         return true;
      }
   }

   private void saveLookState() {
      // Default task settings are used for every face-art application.
      BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withDefaults().build();
      // The request is built on a new DataEditCenter made from the current one. It is applied,
      // shown and recorded in the history, with a busy indicator.
      Stylist.StyleRequest request = (new Stylist.StyleRequest.Builder(new DataEditCenter(this.getEditCenter()), taskInfo)).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).setCallback(Stylist.getInstance().defaultCallback).build();
      this.applyStyle(request);
   }

   @Override
   public void onImageStateChanged(ImageStateChangedEvent event) {
      super.onImageStateChanged(event);
      // Only undo and redo resync the panel; other image state changes just reach the superclass.
      if (event.isUndoRedo()) {
         SessionState state = event.getSessionState();
         if (state.getDataEditCenter() != null && state.getDataEditCenter().getEditData() != null) {
            // The names are read from this panel's edit center, not from the event's session
            // state, which is only checked for edit data.
            this.syncPatterns(this.shouldShowToolbar().getPatternNames());
         } else {
            // With no edit data in the restored state, the selection falls back to position 0
            // without saving, so undo/redo adds no new style request.
            this.selectPattern(0, false);
         }

      }
   }

   @Override
   public SkuPanel.SkuPanelListener getSkuPanelMode() {
      return this.skuPanelListener;
   }

   /**
    * Marks an apply on the event class and is called just before each selection change made by a
    * tap.
    */
   private static void onFinishStylist() {
      YMKApplyBaseEvent.markApplied();
   }
}
