/*
 * Builds the face contour palette list and the views for it. setItems lays the rows out as the
 * default row, then, for each palette guid, a PALETTE header at its first appearance followed by
 * one row per incoming palette; getItemViewType maps each row to the layout stored in its
 * PaletteItem. Headers can fold their rows into foldedSubPalettes and bring them back through
 * toggleSubPalettes, which edits the backing list in place. Binding a sub row picks its colours by
 * the palette's colour indexes, draws them with a ColorChooserPanel using bitmaps from the shared
 * bitmapCache, and sets markers and accessibility text.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import com.pf.common.utility.BitmapUtils;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.cache.BitmapCache;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;

/**
 * Lists face contour palettes, each palette header followed by its sub-palette items.
 */
public class FaceContourPaletteAdapter extends DefaultColorListAdapter<FaceContourPaletteAdapter.PaletteItem, FaceContourPaletteAdapter.PaletteViewHolder> {

   /** The sub-palette rows folded away under their palette header, by palette guid. */
   private final Map<String, List<PaletteItem>> foldedSubPalettes = new HashMap<>();

   /**
    * Passes all three view types in declaration order, matching the ordinals that getItemViewType
    * returns.
    */
   public FaceContourPaletteAdapter(Activity activity) {
      this(activity, Arrays.asList(ViewType.values()));
   }

   public FaceContourPaletteAdapter(Activity activity, List<? extends ItemEventAdapter.ViewTypeFactory<PaletteViewHolder>> viewTypeList) {
      super(activity, viewTypeList, false);
   }

   enum ViewType implements ItemEventAdapter.ViewTypeFactory<PaletteViewHolder> {
      NONE {
         @Override
         public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_template_face_contour_none, parent, false);
            return new PaletteViewHolder(itemView);
         }
      },
      PALETTE {
         @Override
         public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_template_face_contour, parent, false);
            return new PaletteViewHolder(itemView);
         }
      },
      SUB_PALETTE {
         @Override
         public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
            return new PaletteViewHolder(itemView);
         }
      }
   }

   @Override
   public void onBindViewHolder(PaletteViewHolder holder, int position) {
      super.onBindViewHolder(holder, position);
      // selected uses getSelectedPosition while the activated state uses isSelectedPosition; only
      // selected feeds the title rule below.
      final boolean selected = position == getSelectedPosition();
      holder.itemView.setActivated(isSelectedPosition(position));
      final PaletteItem item = getItem(position);
      // A palette whose colour, intensity or shimmer is adjustable is the case whose title can be
      // hidden while its row is selected.
      boolean isLipstickItem = item.getPalette().isColorAdjustable() || item.getPalette().isIntensityAdjustable() || item.getPalette().isShimmerAdjustable();
      // In consultation mode the hiding also requires the consultation item to be active; outside
      // that mode the adjustable flag alone decides.
      boolean hideWhenSelected = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? isLipstickItem & ConsultationModeUnit.getConsultationItem().isActive() : isLipstickItem;
      holder.setSerialNumberText(getPaletteName(item));
      holder.setTitle(getSubtitle(item));
      // Runs after setTitle, so it replaces setTitle's INVISIBLE with GONE for an empty subtitle,
      // and it also collapses the title of a selected adjustable row.
      holder.setTitleVisibility(TextUtils.isEmpty(getSubtitle(item)) || (selected && hideWhenSelected) ? View.GONE : View.VISIBLE);
      if(item.viewType == ViewType.SUB_PALETTE) {
         // Colour indexes choose and order the colours to draw. For example, indexes [2, 0] give
         // [colors[2], colors[0]], with marker 0 tracking pick 2 and marker 1 tracking pick 0.
         // With no indexes, all colours are drawn and no marker is touched. At most two indexes
         // fit, one per marker id.
         List<Integer> indexList = item.getPalette().getColorIndexes();
         List<YMKPrimitiveData.Color> subPalette = new ArrayList<>();
         if(CollectionUtils.isEmpty(indexList)) {
            subPalette = item.getColors();
         } else {
            for (int i = 0; i < indexList.size(); i++) {
               int index = indexList.get(i);
               subPalette.add(item.getColors().get(index));
               holder.setMarkerVisibility(i, item, index);
            }
         }
         holder.bindSubPalette(subPalette);
         // The first row with this guid is its header, because setItems adds the header before any
         // sub row. Position minus that index is therefore the row's 1-based number under the
         // header: a header at 3 and a row at 5 give 2.
         final int paletteIndex = findPaletteIndex(item.getPalette().getGuid());
         SkuUnit2.Palette palette = item.getPalette();
         String lipstickName = SkuManager2.getInstance().getPaletteFullName(palette.getSkuGuid(), palette.getGuid(), SkuUnit2.getCategory(palette.getSkuGuid()));
         // Falls back to the subtitle when no full name exists.
         if(TextUtils.isEmpty(lipstickName)) {
            lipstickName = SkuManager2.getInstance().getPaletteSubtitle(palette.getSkuGuid(), palette.getGuid(),SkuUnit2.getCategory(palette.getSkuGuid()));
         }
         // The spoken text is the colour count, a label, then the row's number under its header.
         String colorNumber = subPalette.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (position - paletteIndex);
         String extraInfo = lipstickName + " " + colorNumber + Globals.getInstance().getString(R.string.accessibility_button);
         holder.setAccessibilityText(extraInfo);
      }
   }

   @Override
   protected PaletteItem bindItem(SkuUnit2.Palette palette) {
      // A single palette bound through the superclass follows the same NONE or SUB_PALETTE rule as
      // the sub rows built in setItems.
      return createPaletteItem(palette);
   }

   public static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder {
      /**
       * There are two marker ids, so setMarkerVisibility accepts only indexes 0 and 1.
       */
      private static final List<Integer> MARKER_IDS = ImmutableList.of(R.id.colorPickerAdjustMarkerIndex1,
              R.id.colorPickerAdjustMarkerIndex2);
      private final TextView titleView;
      private View multiColorView;
      private ColorChooserPanel subPalette;

      public PaletteViewHolder(View itemView) {
         this(itemView, true);
      }

      public PaletteViewHolder(View itemView, boolean hasDefaultHint) {
         super(itemView, hasDefaultHint);
         titleView = (TextView) findView(R.id.itemName);
         multiColorView = findView(R.id.paletteMultiColor);
      }

      public void setTitle(CharSequence title) {
         if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.INVISIBLE);
         } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
         }
      }

      public void setTitleVisibility(int visibility) {
         if (titleView != null) {
            titleView.setVisibility(visibility);
         }
      }


      private void setMarkerVisibility(int index, PaletteItem item, int pick) {
         // A marker shows when ColorEventTracker records that colour index of this sku and palette
         // as adjusted; otherwise it is INVISIBLE, which keeps its space.
         boolean show = ColorEventTracker.getInstance().isAdjusted(item.getPalette().getSkuGuid(), item.getPalette().getGuid(), pick);
         findView(MARKER_IDS.get(index)).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      }

      void bindSubPalette(List<YMKPrimitiveData.Color> sample) {
         // A new panel is built on every bind over the same multiColorView. Its item ids are cut
         // to the number of colours and it has no indicator ids, so it only draws the swatches.
         subPalette = new ColorChooserPanel.Builder(multiColorView)
                 .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, sample.size()))
                 .setIndicatorIds(Collections.emptyList())
                 .setNormalDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                 .setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                 .build();

         if (multiColorView != null)
            multiColorView.setVisibility(View.VISIBLE);

         if (subPalette != null) {
            subPalette.setColors(sample);
            // With one colour, the second chooser and the second marker are removed from the
            // layout entirely.
            if (sample.size() == 1) {
               subPalette.getRootView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
               findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
            } else {
               subPalette.getRootView().findViewById(R.id.colorChooser2).setVisibility(View.VISIBLE);
               View marker2 = findView(R.id.colorPickerAdjustMarkerIndex2);
               // A holder recycled from a one-colour row still has marker 2 GONE. This restores
               // its space, while a marker that setMarkerVisibility already made VISIBLE is left
               // alone.
               if (marker2.getVisibility() == View.GONE) {
                  marker2.setVisibility(View.INVISIBLE);
               }
            }
         }
      }

      @Override
      public void setColors(List<YMKPrimitiveData.Color> sample) {
          // Sub-palette colors are drawn by bindSubPalette.
      }
   }

   public static final class PaletteItem extends ColorListAdapter.ColorItem {
      /**
       * Decides the row layout through getItemViewType and is fixed at construction.
       */
      private final ViewType viewType;

      public PaletteItem(SkuUnit2.Palette palette, ViewType viewType) {
         super(palette);
         this.viewType = viewType;
      }
   }

   @Override
   public int getItemViewType(int position) {
      // The default row always uses the none layout, whatever its item holds.
      if (isDefaultPosition(position))
         return ViewType.NONE.ordinal();

      PaletteItem palette = getItem(position);
      return palette.viewType.ordinal();
   }

   @Override
   public void setItems(Iterable<SkuUnit2.Palette> itemIt) {
      // Folded rows belong to the old list, so they are dropped before rebuilding; otherwise a
      // later toggle would reinsert stale rows.
      foldedSubPalettes.clear();
      List<PaletteItem> itemList = new ArrayList<>();
      // Keep track the palette we added.
      Collection<String> addedList = new ArrayList<>();

      // The default row always sits at index 0.
      itemList.add(defaultItem);

      // Headers are added only at a guid's first appearance. Input [A1, A2, B1] gives [default, A,
      // A1, A2, B, B1], but [A1, B1, A2] puts A2 after B's rows. Folding and isExpandable assume
      // that each guid's rows follow its header contiguously.
      for (SkuUnit2.Palette palette : itemIt) {
         // Add palette if we never add it before.
         if(!addedList.contains(palette.getGuid())) {
            itemList.add(new PaletteItem(palette, ViewType.PALETTE));
            addedList.add(palette.getGuid());
         }

         // Each palette also becomes a sub row, or a NONE row for the NONE sentinel.
         itemList.add(createPaletteItem(palette));
      }

      setItems(itemList);
   }

   /** A palette header with sub-palette rows, shown or folded away. */
   public boolean isExpandable(int position) {
      // Only an in-range header row can expand.
      if (position < 0 || position >= getItemCount() || getItem(position).viewType != ViewType.PALETTE) {
         return false;
      }
      final String guid = getItem(position).getPalette().getGuid();
      // True when the header's rows are folded away, or when a later row shares its guid. A header
      // at 1 whose guid is last seen at 3 gives true.
      return foldedSubPalettes.containsKey(guid) || getLastIndexOf(guid) > position;
   }

   /** Some palette shows its sub-palette rows. */
   public boolean isSubPaletteExpanded() {
      // Checks only the rows currently in the list, so folded rows don't count.
      for (PaletteItem item : items) {
         if (item.viewType == ViewType.SUB_PALETTE) {
            return true;
         }
      }
      return false;
   }

   /** Folds the sub-palette rows under the header at position away, or shows them again. */
   @SuppressWarnings("unchecked")
   public void toggleSubPalettes(int position) {
      // Mutates the superclass's backing list in place, and position must point at a header.
      final List<PaletteItem> rows = (List<PaletteItem>) items;
      final String guid = rows.get(position).getPalette().getGuid();
      List<PaletteItem> folded = foldedSubPalettes.remove(guid);
      if (folded != null) {
         // Reinserts the folded rows right after the header, in their original order.
         rows.addAll(position + 1, folded);
      } else {
         folded = new ArrayList<>();
         // Removes from the last row down to position + 1 so that the remaining indexes stay
         // valid, and inserting each row at index 0 keeps the original order. With a header at 1
         // and rows at 2 and 3, row 3 is removed first, then row 2, giving [row2, row3].
         for (int i = getLastIndexOf(guid); i > position; --i) {
            folded.add(0, rows.remove(i));
         }
         foldedSubPalettes.put(guid, folded);
      }
      // All rows are refreshed because every position after the header shifts.
      notifyItemsChanged();
   }

   protected PaletteItem createPaletteItem(SkuUnit2.Palette palette){
       // Identity comparison with the NONE sentinel, not equals.
       if (palette == SkuUnit2.Palette.NONE)
           return new PaletteItem(palette, ViewType.NONE);
       else
           return new PaletteItem(palette, ViewType.SUB_PALETTE);
   }

   /** The palette a row draws: the item's own palette. */
   public static SkuUnit2.Palette getPreview(ColorListAdapter.ColorItem item) {
      return item.getPalette();
   }

   /**
    * The name is looked up by the palette's sku guid, the item's guid and the category derived
    * from that sku; getSubtitle uses the same three keys.
    */
   public static String getPaletteName(ColorListAdapter.ColorItem colorItem) {
      SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
      String sku = colorItem.getPalette().getSkuGuid();
      String itemName = colorItem.getGuid();
      return SkuManager2.getInstance().getPaletteName(sku, itemName, SkuUnit2.getCategory(sku));
   }

   public static String getSubtitle(ColorListAdapter.ColorItem colorItem) {
      SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
      String sku = colorItem.getPalette().getSkuGuid();
      String itemName = colorItem.getGuid();
      return SkuManager2.getInstance().getPaletteSubtitle(sku, itemName, SkuUnit2.getCategory(sku));
   }

   /**
    * Returns the first row with this guid, which is the header when one exists, or -1 if the guid
    * is absent; indexOf scans again to find that row's index.
    */
   public int findPaletteIndex(String paletteId) {
      for (PaletteItem item : items) {
         if (item.getPalette().getGuid().equals(paletteId))
            return items.indexOf(item);
      }
      return -1;
   }

   /** The last row with this palette guid (its last sub-palette); -1 if absent. */
   public int getLastIndexOf(String paletteId) {
      for (int i = items.size() - 1; i >= 0; --i) {
         if (items.get(i).getPalette().getGuid().equals(paletteId))
            return i;
      }
      return -1;
   }

    /**
     * Updates every sub row of this palette that is currently in the list; folded rows and headers
     * keep their old colours. paletteId must not be null.
     */
    void updateSubPalette(List<YMKPrimitiveData.Color> sample, String paletteId) {
        for (int i = 0; i < getItemCount(); ++i) {
            PaletteItem item = getItem(i);
            if (item.viewType == ViewType.SUB_PALETTE
                    && paletteId.equals(item.getPalette().getGuid())) {
                item.setColors(sample);
            }
        }
        notifyItemsChanged();
    }

   /**
    * Shared by all holders. create always returns a bitmap, ending with a blank 1x1 ARGB bitmap
    * when neither the cache's own create nor the resource decode gives a valid one.
    */
   public static final BitmapCache<Integer> bitmapCache =
           new BitmapCache<Integer>(64) {
              @Override
              protected Bitmap create(Integer key) {
                 Bitmap bitmap = super.create(key);
                 if (BitmapUtils.isValid(bitmap))
                    return bitmap;

                 // Fall back to decoding the resource directly when the cached bitmap is missing or invalid.
                 Bitmap decodeBitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), key);
                 if (BitmapUtils.isValid(decodeBitmap))
                    return decodeBitmap;

                 return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
              }
           };

   @Override
   public List<SkuUnit2.Pattern2> getTextureList(SkuUnit2 unit) {
      // Textures come only from the first non-default row; when there is none, the result is an
      // empty list.
      int firstNonDefaultPosition = firstNonDefaultPosition();
      if(firstNonDefaultPosition == -1) {
         return Collections.emptyList();
      }
      List<SkuUnit2.Pattern2> textureList = new ArrayList<>();
      // A unit with the HIGHLIGHT subtype asks for highlight patterns and any other unit asks for
      // contour patterns; patterns tagged with both positions combined are requested either way.
      TemplateConsts.PatternPosition targetPosition =  unit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
              : TemplateConsts.PatternPosition.CONTOUR;
      Integer primaryPosition = targetPosition.getValue();
      Integer subPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
      List<Integer> positionList = Arrays.asList(primaryPosition, subPosition);

      // blockingGet waits on the calling thread for the query result.
      List<String> faceContourList = PanelDataCenter.queryPatternGuids(getItem(firstNonDefaultPosition).getPalette().getData().getGuid(),
              getItem(firstNonDefaultPosition).getPalette().getSubPaletteId(), positionList, null).blockingGet();
      if(!CollectionUtils.isEmpty(faceContourList))
         for (String texture : faceContourList)
            textureList.add(new SkuUnit2.Pattern2(unit.getSkuGuid(), texture));
      // When no guids are found, the unit's own patterns are used instead.
      if (textureList.isEmpty())
         textureList = unit.getPatterns();
      return textureList;
   }
}
