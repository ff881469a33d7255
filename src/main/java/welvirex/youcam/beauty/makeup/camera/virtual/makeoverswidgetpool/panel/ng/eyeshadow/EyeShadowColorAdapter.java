/*
 * Builds a list of eye-shadow colour swatches, each drawn as a colour seen through an oval mask.
 * The constructor turns the two given drawables into oval-clipped bitmaps, then starts loading the
 * eye-shadow colours from PanelDataCenter on an IO thread. On the main thread the loaded colours
 * are appended to colorItems and handed to setItems. Every bound row uses the one mask held in
 * currentSwatch, which setSelectedState switches between the normal and selected bitmaps before it
 * rebinds all rows.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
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
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

import widget.NailColorView;

final class EyeShadowColorAdapter extends ItemListAdapter<EyeShadowColorAdapter.ColorItem, EyeShadowColorAdapter.ColorViewHolder> {
    /**
     * Backing list passed to setItems; replaceColorItem writes into it directly.
     */
    private final List<ColorItem> colorItems = new ArrayList<>();

    private final Bitmap normalSwatch;
    private final Bitmap selectedSwatch;

    /**
     * Stays null until setSelectedState is first called, so rows bound before then get a null
     * mask.
     */
    private Bitmap currentSwatch;

    public EyeShadowColorAdapter(Activity activity, Drawable normalSwatch, Drawable selectedSwatch) {
        super(activity, Arrays.asList(ViewType.values()));
        this.normalSwatch = createMask(normalSwatch);
        this.selectedSwatch = createMask(selectedSwatch);
        loadColors();
    }

    /**
     * The callable runs on the IO scheduler and the consumer on the main thread. Errors are
     * dropped by the empty consumer, leaving the list empty. The returned Disposable is the only
     * handle that can cancel the load.
     */
    private Disposable loadColors() {
        return Single
                .fromCallable(new Callable<List<ColorItem>>() {
                    @Override
                    public List<ColorItem> call() throws Exception {
                        List<ColorItem> items = new ArrayList<>();
                        List<YMKPrimitiveData.Color> colorInfos = PanelDataCenter.getColors(BeautyMode.EYE_SHADOW);
                        for (YMKPrimitiveData.Color colorInfo : colorInfos) {
                            items.add(new ColorItem(colorInfo));
                        }
                        return items;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ColorItem>>() {
                    @Override
                    public void accept(List<ColorItem> items) throws Exception {
                        // Appends rather than replaces, so the loaded colours are added after
                        // whatever the list already holds.
                        colorItems.addAll(items);
                        setItems(colorItems);
                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * Linear scan over the bound items. Ids are colour values, so when two entries share a colour
     * the first position wins; -1 means no match.
     */
    public int findPositionById(int id) {
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            ColorItem entry = getItem(i);
            if (entry.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ColorItem entry = getItem(position);
        // All rows share the same mask; only the colour differs per row.
        holder.bindColor(currentSwatch, entry.getId());
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, so every position maps to COLOR's ordinal.
        return ViewType.COLOR.ordinal();
    }

    public ColorItem replaceColorItem(int index, ColorItem colorItem) {
        // Returns the entry that was replaced. It sends no change notification and throws for an
        // index outside the list.
        return colorItems.set(index, colorItem);
    }

    public void setSelectedState(boolean selected) {
        // A full refresh is needed because the mask change affects every visible row at once.
        currentSwatch = selected ? selectedSwatch : normalSwatch;
        notifyDataSetChanged();
    }

    private static Bitmap createMask(Drawable drawable) {
        return createMask(BitmapUtils.toBitmap(drawable));
    }

    // Clips the image to an oval the size of the image.
    private static Bitmap createMask(Bitmap image) {
        final Bitmap result = BitmapUtils.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

        final Paint paint = BitmapUtils.createPaint();
        Canvas canvas = new Canvas();

        canvas.setBitmap(result);
        paint.setColor(Color.BLACK);
        // The oval fills the image's bounds: a 40x30 image gives a 40x30 ellipse, leaving the
        // corners empty.
        canvas.drawOval(new RectF(0, 0, image.getWidth(), image.getHeight()), paint);

        // SRC_IN keeps image pixels only where the oval was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, 0, 0, paint);

        // Detaches the result from the canvas once drawing is finished.
        canvas.setBitmap(null);
        return result;
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<EyeShadowColorAdapter.ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_eye_shadow, parent, false);
                return new ColorViewHolder(root);
            }
        }
    }

    static class ColorItem implements ItemListAdapter.ListItem {
        private final YMKPrimitiveData.Color sample;

        public ColorItem(YMKPrimitiveData.Color sample) {
            // Wraps a new Color built from the given one rather than keeping the caller's
            // instance.
            this.sample = new YMKPrimitiveData.Color(sample);
        }

        public int getId() {
            // The id is the ARGB colour value, so entries with equal colours share an id.
            return sample.getColor();
        }
    }

    static class ColorViewHolder extends ItemEventAdapter.BaseViewHolder {

        private final NailColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);

            this.colorView = (NailColorView) itemView.findViewById(R.id.colorView);
        }

        public void bindColor(Bitmap swatchMask, int color) {
            colorView.setColor(swatchMask, color);
        }
    }
}
