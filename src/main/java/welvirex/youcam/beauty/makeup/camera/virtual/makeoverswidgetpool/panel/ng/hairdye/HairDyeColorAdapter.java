/*
 * Lists hair dye colours as texture swatches in a recycler-style list. setColors replaces the
 * whole list and starts a thumbnail download; when that download completes, on the main thread,
 * every row is refreshed. addColors appends only colours whose id is not listed yet and records
 * them, so removeAddedColors can later drop exactly those. The colors field and the base class
 * items are kept in step by calling setItems with the colors list after each change. Two circular
 * bitmaps are cut from the dark and light base drawables at construction, and setHighlight chooses
 * between them before refreshing the rows.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

final class HairDyeColorAdapter extends ItemListAdapter<HairDyeColorAdapter.HairDyeColorItem, HairDyeColorAdapter.HairDyeColorViewHolder>
{
    /**
     * The adapter's own mutable list: setColors replaces it with a fresh ArrayList, and addColors
     * and removeAddedColors edit it in place before passing it to setItems.
     */
    private List<HairDyeColorItem> colors = new ArrayList<>();
    /**
     * Holds the items added through addColors since the last removeAddedColors; HairDyeColorItem
     * does not override equals, so removal matches these exact objects.
     */
    private Collection<HairDyeColorItem> pendingColors = new ArrayList<>();

    private final Bitmap unselectedBitmap;
    private final Bitmap selectedBitmap;
    /**
     * Null until setHighlight is first called.
     */
    private Bitmap currentBitmap;

    HairDyeColorAdapter(Activity activity, Drawable darkBase, Drawable lightBase)
    {
        super(activity, Arrays.asList(ViewType.values()));

        unselectedBitmap = drawableToCircle(darkBase);
        selectedBitmap = drawableToCircle(lightBase);
    }

    /**
     * Linear scan that returns the first position whose colour id matches, or -1; for example, ids
     * [10, 20, 20] searched for 20 give 1.
     */
    int indexOfColorId(int colorId)
    {
        int size = getItemCount();
        for (int i = 0; i < size; ++i)
        {
            if (getItem(i).getColorId() == colorId)
                return i;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(final HairDyeColorViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);

        holder.bindColor(this, getItem(position));
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row uses the single COLOR layout, whatever the position.
        return ViewType.COLOR.ordinal();
    }

    public void setColors(Iterable<YMKPrimitiveData.Color> colors)
    {
        List<HairDyeColorItem> list = new ArrayList<>();
        for (YMKPrimitiveData.Color colorData : colors)
        {
            list.add(new HairDyeColorItem(colorData));
        }

        this.colors = list;
        setItems(list);

        Log.info("HairDyeColorAdapter", "setColors, colorSize:" + list.size());

        // The same iterable is walked a second time by the download, so it must allow more than
        // one pass; only success refreshes the rows, and errors go to the shared error consumer.
        createSetColorsCompletable(colors).subscribe(this::notifyItemsChanged, MainScheduler.ERROR_CONSUMER);
    }


    void addColors(Collection<YMKPrimitiveData.Color> colors)
    {
        // Empty input returns before any state is touched, so setItems is not called.
        if (CollectionUtils.isEmpty(colors))
        {
            return;
        }

        List<HairDyeColorItem> added = new ArrayList<>();
        for (YMKPrimitiveData.Color colorData : colors)
        {
            // Duplicates are checked only against items already listed, not against earlier
            // entries in the same call, so two colours with the same id in one call are both
            // added.
            if (indexOfColorId(colorData.getColor()) < 0)
            {
                HairDyeColorItem color = new HairDyeColorItem(colorData);
                added.add(color);
            }
        }
        // Adds only the items new in this call; they are also tracked in pendingColors.
        pendingColors.addAll(added);
        this.colors.addAll(added);
        setItems(this.colors);
    }


    void removeAddedColors()
    {
        // When nothing was added since the last removal, the method returns without calling
        // setItems.
        if (CollectionUtils.isEmpty(pendingColors))
        {
            return;
        }

        colors.removeAll(pendingColors);
        // Clearing after removal makes a second call do nothing.
        pendingColors.clear();
        setItems(this.colors);
    }

    public void setHighlight(boolean selected)
    {
        currentBitmap = selected ? selectedBitmap : unselectedBitmap;
        // Every row is refreshed so the change of bitmap applies to all of them.
        notifyItemsChanged();
    }

    private static io.reactivex.Completable createSetColorsCompletable(final Iterable<YMKPrimitiveData.Color> colors)
    {
        final VenusHelper venusHelper = VenusHelper.getInstance();
        // observeOn moves completion to the main thread for notifyItemsChanged, and ignoreElement
        // drops the emitted value so only completion or error is signalled.
        return venusHelper
                .downloadColorThumbnails(colors)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement();
    }

    private static Bitmap drawableToCircle(Drawable baseDrawable)
    {
        final Bitmap bitmap = BitmapUtils.toBitmap(baseDrawable);

        return toCircleBitmap(bitmap);
    }

    private static Bitmap toCircleBitmap(Bitmap bitmap)
    {
        // The output matches the source size, and the oval fills that rectangle; for example,
        // 80×80 gives a circle of diameter 80, while 80×60 gives an ellipse.
        Bitmap out = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        final Paint paint = BitmapUtils.createPaint();
        final Canvas canvas = new Canvas();
        canvas.setBitmap(out);

        // The opaque oval acts as a mask: with SRC_IN the source bitmap is kept only where the
        // oval was drawn, so pixels outside it stay transparent.
        paint.setColor(0xff000000);
        final RectF rect = new RectF(0.f, 0.f, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawOval(rect, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0.f, 0.f, paint);
        // Detaches the output bitmap from the canvas once drawing is done.
        canvas.setBitmap(null);

        return out;
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<HairDyeColorViewHolder>
    {
        COLOR
                {
                    @Override
                    public HairDyeColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        // The view is inflated from the parent's context instead of the passed
                        // inflater, and attachToRoot is false because the list attaches the row.
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_color_chooser_hair_dye, parent, false);
                        return new HairDyeColorViewHolder(view);
                    }
                },
    }

    static class HairDyeColorViewHolder extends ItemEventAdapter.BaseViewHolder
    {
        private final ImageView colorTexture;

        public HairDyeColorViewHolder(View itemView)
        {
            super(itemView);
            colorTexture = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
        }

        void bindColor(HairDyeColorAdapter adapter, HairDyeColorItem item)
        {
            // Clears the image first, so a recycled holder does not show the previous row's
            // texture while the new load runs.
            colorTexture.setImageBitmap(null);

            final YMKPrimitiveData.Color colorData = item.getColor();

            // The load is tied to the adapter's activity, and its path is resolved from the
            // colour's texture path and name.
            Glide.with(adapter.getActivity())
                    .load(ImagePathResolver.resolve(colorData.getTexturePath(), colorData.getTextureName()))
                    .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                    .into(colorTexture);
        }
    }

    static class HairDyeColorItem implements ItemListAdapter.ListItem
    {
        private YMKPrimitiveData.Color colorData;

        public HairDyeColorItem(YMKPrimitiveData.Color colorData)
        {
            // Stores a new Color built from the given one instead of the caller's object.
            this.colorData = new YMKPrimitiveData.Color(colorData);
        }

        public YMKPrimitiveData.Color getColor()
        {
            return colorData;
        }

        public int getColorId()
        {
            // The colour value serves as the id in indexOfColorId, so two entries with the same
            // colour count as duplicates.
            return colorData.getColor();
        }
    }
}
