/*
 * Shows a row of colour swatches for the face contour panel, each painted by a NailColorView
 * through an oval mask. The constructor turns the normal and shine drawables into oval-clipped
 * bitmaps once. setShineEnabled chooses which of the two currentMask points at, and every bind
 * passes that mask to the holder together with the item's colour value. setColors wraps each
 * incoming colour in a ColorItem and replaces the list. Both setters refresh all rows, because the
 * mask and the enabled flag live in the adapter and not in the items.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

import widget.NailColorView;

final class FaceContourColorAdapter extends ItemListAdapter<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorViewHolder> {
   private final Bitmap normalMask;
   private final Bitmap shineMask;
   /**
    * Null until setShineEnabled is first called, so rows bound before that get a null mask.
    */
   private Bitmap currentMask;
   /**
    * Starts true, so rows are enabled until setSelectable(false) is called.
    */
   private boolean selectable = true;

   public FaceContourColorAdapter(Activity activity, Drawable normalMaskDrawable, Drawable shineMaskDrawable) {
      super(activity, Arrays.asList(ViewType.values()));
      this.normalMask = createMask(normalMaskDrawable);
      this.shineMask = createMask(shineMaskDrawable);
   }

   @Override
   public void onBindViewHolder(ColorViewHolder holder, int position) {
      super.onBindViewHolder(holder, position);
      ColorItem colorItem = getItem(position);
      // The colour value doubles as the item's id (see getColorId), and the mask comes from the
      // adapter-wide currentMask rather than from the item.
      holder.setMaskBitmapWithColor(this.currentMask, colorItem.getColorId());
      // Set on every bind so that a recycled row picks up the current flag instead of keeping the
      // one from its previous position.
      holder.itemView.setEnabled(selectable);
   }

   @Override
   public int getItemViewType(int position) {
      // Only one layout exists, so every position maps to ordinal 0 of the factory list passed to
      // the superclass.
      return ViewType.COLOR.ordinal();
   }

   /** The colours take taps only while the slot they fill is a valid selection. */
   public void setSelectable(boolean selectable) {
      this.selectable = selectable;
      notifyItemsChanged();
   }

   /**
    * A linear scan that returns the first row whose colour value matches, so with duplicate
    * colours the earliest wins; it returns -1 when nothing matches or the list is empty.
    */
   public int findPositionByColorId(int colorId) {
      for (int i = 0, size = getItemCount(); i < size; i++) {
         if (getItem(i).getColorId() == colorId) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Replaces the whole list; an empty Iterable leaves the adapter empty.
    */
   public void setColors(Iterable<YMKPrimitiveData.Color> colorList) {
      List<ColorItem> colorItemList = new ArrayList<>();
      for (YMKPrimitiveData.Color color : colorList) {
         ColorItem colorItem = new ColorItem(color);
         colorItemList.add(colorItem);
      }
      setItems(colorItemList);
      Log.debug("FaceContourColorAdapter", "setColors, colorSize:" + colorItemList.size());
   }

   public void setShineEnabled(boolean glitter) {
      // Only switches which prebuilt mask is used; no bitmap is redrawn here.
      this.currentMask = glitter ? shineMask : normalMask;
      notifyItemsChanged();
   }

   private static Bitmap createMask(Drawable drawable) {
      Bitmap source = BitmapUtils.toBitmap(drawable);
      return createMask(source);
   }

   // Clips the source bitmap to an oval of the same size.
   private static Bitmap createMask(Bitmap src) {
      // The mask matches the source size exactly: a 120x80 source gives a 120x80 mask with a
      // 120x80 ellipse inscribed in it.
      Bitmap mask = BitmapUtils.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
      Paint paint = BitmapUtils.createPaint();
      Canvas canvas = new Canvas();
      canvas.setBitmap(mask);
      // Any opaque colour works here, since only the oval's alpha matters for the SRC_IN step
      // below.
      paint.setColor(Color.BLACK);
      canvas.drawOval(new RectF(0f, 0f, src.getWidth(), src.getHeight()), paint);
      // SRC_IN keeps source pixels only where the oval was drawn, so the corners outside the
      // ellipse stay transparent.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(src, 0 , 0, paint);
      // Detaches the mask from the canvas before the mask is returned.
      canvas.setBitmap(null);
      return mask;
   }

   static class ColorViewHolder extends ItemEventAdapter.BaseViewHolder {
      private final NailColorView colorView;

      public ColorViewHolder(View itemView) {
         super(itemView);
         colorView = (NailColorView) itemView.findViewById(R.id.colorView);
      }

      public void setMaskBitmapWithColor(Bitmap mask, int color) {
         colorView.setColor(mask, color);
      }
   }

   enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorViewHolder> {
      COLOR {
         @Override
         public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_color_face_contour, parent, false);
            return new ColorViewHolder(itemView);
         }
      }
   }

   /**
    * Wraps one colour. A new Color is built from the one passed in, both at construction and in
    * setSample, instead of keeping the caller's instance.
    */
   static class ColorItem implements ItemListAdapter.ListItem {
      private YMKPrimitiveData.Color sample;

      public ColorItem(YMKPrimitiveData.Color sample) {
         this.sample = new YMKPrimitiveData.Color(sample);
      }

      public void setSample(YMKPrimitiveData.Color sample) {
         this.sample = new YMKPrimitiveData.Color(sample);
      }

      public int getColorId() {
         return sample.getColor();
      }

      /** The item holds one colour, its sample. */
      public List<YMKPrimitiveData.Color> getColors() {
         return Arrays.asList(sample);
      }
   }
}
