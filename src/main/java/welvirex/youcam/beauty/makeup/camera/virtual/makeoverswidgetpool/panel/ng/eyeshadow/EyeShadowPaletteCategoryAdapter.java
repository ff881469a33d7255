/*
 * Supplies the row of eye-shadow palette categories, each shown with an image and a label. The
 * constructor builds the list once: an optional FAVORITE entry first, then the color-count
 * categories from five colors down to one. Binding loads each category's image and text into a
 * series layout. indexOf and isFavoritePosition let the panel convert between categories and
 * adapter positions, which shift depending on whether FAVORITE is present.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPanel.PaletteCategory;

final class EyeShadowPaletteCategoryAdapter extends ItemListAdapter<EyeShadowPaletteCategoryAdapter.PaletteCategoryItem, EyeShadowPaletteCategoryAdapter.CategoryViewHolder> {

    EyeShadowPaletteCategoryAdapter(Activity activity)
    {
        // Only one view type exists, so every row is inflated by ViewType.CATEGORY.
        super(activity, Collections.singletonList(ViewType.CATEGORY));
        final List<PaletteCategoryItem> items = new ArrayList<>();

        // FAVORITE appears only when custom eye-shadow sources are enabled. When it is present,
        // every other category moves down one position, so callers should look positions up
        // through indexOf rather than assume fixed indices.
        if(PanelDataCenter.isEnabled(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM)) {
            items.add(new PaletteCategoryItem(PaletteCategory.FAVORITE));
        }

        // Categories are listed in descending color count; for example, COLOR_5 is at index 0
        // without FAVORITE and at index 1 with it.
        items.add(new PaletteCategoryItem(PaletteCategory.COLOR_5));
        items.add(new PaletteCategoryItem(PaletteCategory.COLOR_4));
        items.add(new PaletteCategoryItem(PaletteCategory.COLOR_3));
        items.add(new PaletteCategoryItem(PaletteCategory.COLOR_2));
        items.add(new PaletteCategoryItem(PaletteCategory.COLOR_1));

        setItems(items);
    }

    @Override
    public final void onBindViewHolder(final CategoryViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    int indexOf(PaletteCategory category)
    {
        // Linear scan over the current items; returns -1 for a category that was never added, such
        // as FAVORITE when custom sources are disabled.
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).category == category) {
                return i;
            }
        }
        return -1;
    }

    boolean isFavoritePosition(final int position)
    {
        // No bounds check is done, so position must be within 0..getItemCount()-1.
        return getItem(position).category == PaletteCategory.FAVORITE;
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<CategoryViewHolder>
    {
        CATEGORY;

        @Override
        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            // Inflates with the parent's context instead of the passed inflater, attaching to
            // nothing so the RecyclerView can add the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_perfect_series, parent, false);
            return new CategoryViewHolder(view);
        }
    }

    static class PaletteCategoryItem implements ItemListAdapter.ListItem
    {
        final PaletteCategory category;
        private PaletteCategoryItem(final PaletteCategory category)
        {
            this.category = category;
        }
    }

    static class CategoryViewHolder extends ItemEventAdapter.BaseViewHolder
    {
        private final ImageView seriesImage;
        private final ImageView seriesThumbnailImage;
        private final TextView seriesText;

        CategoryViewHolder(View view) {
            super(view);
            this.seriesImage = findView(R.id.sku_series_image);
            this.seriesThumbnailImage = findView(R.id.sku_series_thumbnail_image);
            this.seriesText = findView(R.id.sku_series_text);
        }

        void bind(final PaletteCategoryItem item)
        {
            ImageLoader2.load(this.seriesImage, item.category.imagePath);
            this.seriesText.setText(item.category.textRes);
            // INVISIBLE hides the thumbnail but keeps its layout space, so every category row
            // keeps the same size.
            this.seriesThumbnailImage.setVisibility(View.INVISIBLE);
        }
    }
}
