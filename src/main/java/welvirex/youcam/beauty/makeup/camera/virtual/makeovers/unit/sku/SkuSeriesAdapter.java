/*
 * Binds a list of SkuPanel items to views inflated from a single layout resource, showing each
 * item's icon, title and luxury styling, with a checkmark on the adapter's selected position. Each
 * item view's margins, scale and rotation are fixed when its view holder is created, from a static
 * mode index that every adapter instance shares. Text size and line count are set at bind time
 * from consultation mode and the compact flag. indexOfMetadata finds an item by its metadata guid,
 * and isDirty reports whether any item still has no icon path.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

class SkuSeriesAdapter extends ItemListAdapter<SkuPanel.SkuPanelItem, SkuSeriesAdapter.SkuSeriesViewHolder> {

    private static final int itemMargin = ResourceUtils.getDimensionPixelSize(R.dimen.t4dp);
    /**
     * Static, so one value serves every adapter. It starts from the consultation item's default
     * mode when the class loads. View holders read it only in their constructor, so a later change
     * affects only holders created after it.
     */
    private static int selectedIndex = ConsultationModeUnit.getConsultationItem().getDefaultMode();
    private final boolean compact;

    SkuSeriesAdapter(Activity appCompatActivity, List<SkuPanel.SkuPanelItem> skuSets,
                        final int itemResId, boolean compact) {
        // Only one view type exists, so every row is inflated from itemResId by the same factory.
        super(appCompatActivity, Collections.singletonList(createViewHolderFactory(itemResId)));

        this.compact = compact;
        setItems(skuSets);
    }
    @Override
    public final void onBindViewHolder(SkuSeriesViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Binding the content first and the checkmark second lets a recycled view shed the
        // checkmark of the item it showed before.
        holder.bind(this, getItem(position), compact);
        // Only the row whose position equals the adapter's selected position shows the checkmark;
        // every other row hides it with GONE.
        holder.setCheckmarkVisible(position == getSelectedPosition());
    }

    private static ItemEventAdapter.ViewTypeFactory<SkuSeriesViewHolder> createViewHolderFactory(final int itemResId) {
        return new ItemEventAdapter.ViewTypeFactory<SkuSeriesViewHolder>() {
            @Override
            public SkuSeriesViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return inflateViewHolder(layoutInflater, parent);
            }

            public SkuSeriesViewHolder inflateViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                // attachToRoot is false, so the list adds the view itself. The view still gets
                // layout params from the parent, which the holder's constructor casts.
                final View view = LayoutInflater.from(parent.getContext()).inflate(itemResId, parent, false);
                // The layout id is kept so that bind can pick text sizes for the one-brand
                // layouts.
                return new SkuSeriesViewHolder(view, itemResId);
            }
        };
    }

    /**
     * Does a linear scan that compares guids with equals. It returns the first matching position,
     * or -1 when no item shares the guid of the given metadata.
     */
    int indexOfMetadata(SkuMetadata metadata) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).metadata.getGuid().equals(metadata.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether some item still lacks its image (its SKU is being downloaded), so a refresh may show it. */
    boolean isDirty() {
        for (int i = 0; i < getItemCount(); ++i) {
            if (TextUtils.isEmpty(getItem(i).iconPath)) {
                return true;
            }
        }
        return false;
    }

    static class SkuSeriesViewHolder extends ItemEventAdapter.BaseViewHolder {

        private final ImageView imageView;
        private final ImageView thumbnailImageView;
        private final TextView textView;
        private final View backgroundView;
        private final View checkmarkView;
        private final int layoutResId;
        private final Drawable defaultTextBg;
        private final Drawable defaultBg;

        SkuSeriesViewHolder(View view, int itemResId) {
            super(view);

            // Modes 1 and 3 show the item rotated by 90 and 270 degrees
            final MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            // For example, with mode 1 the view loses its side margins, shrinks to 90% and turns
            // 90 degrees. Mode 3 does the same but turns 270 degrees.
            if (1 == getSelectedIndex()) {
                params.setMargins(0, 0, 0, 0);
                view.setLayoutParams(params);
                view.setScaleX(0.9f);
                view.setScaleY(0.9f);
                view.setRotation(90);
            } else if (3 == getSelectedIndex()) {
                params.setMargins(0, 0, 0, 0);
                view.setLayoutParams(params);
                view.setScaleX(0.9f);
                view.setScaleY(0.9f);
                view.setRotation(270);
            } else {
                // Every other mode resets all values set above, so a view from a rotated mode
                // cannot keep them. It uses itemMargin on the left and right only.
                params.setMargins(itemMargin, 0, itemMargin, 0);
                view.setLayoutParams(params);
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setRotation(0);
            }

            imageView = (ImageView) findView(R.id.sku_series_image);
            thumbnailImageView = (ImageView) findView(R.id.sku_series_thumbnail_image);
            textView = (TextView) findView(R.id.sku_series_text);
            backgroundView = findView(R.id.sku_series_background);
            checkmarkView = findView(R.id.checkmarkIcon);
            // Taken before any bind can change them, so bind can put the layout's own text and
            // item backgrounds back for non-luxury SKUs.
            defaultTextBg = textView.getBackground();
            defaultBg = backgroundView.getBackground();

            this.layoutResId = itemResId;
        }

        void bind(SkuSeriesAdapter adapter, SkuPanel.SkuPanelItem skuItem, boolean compact) {
            // Selectable items show their icon in the thumbnail view and the others in the main
            // image. The unused view is made INVISIBLE, so it keeps its space in the layout.
            if (skuItem.selectable) {
                ImageLoader2.load(thumbnailImageView, skuItem.iconPath);
            } else {
                ImageLoader2.load(imageView, skuItem.iconPath);
            }
            imageView.setVisibility(skuItem.selectable ? View.INVISIBLE : View.VISIBLE);
            thumbnailImageView.setVisibility(skuItem.selectable ? View.VISIBLE : View.INVISIBLE);

            // Text size and line count change only in consultation mode. Otherwise the layout's
            // own values stay. Both the compact and regular branches use smaller sizes for the two
            // one-brand layouts (t6dp or t9dp) than for other layouts (t7dp or t10dp).
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                if (compact) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            layoutResId == R.layout.item_live_one_brand_sku_series ||
                                    layoutResId == R.layout.item_live_one_brand_sku_series_accessibility
                                    ? ResourceUtils.getDimensionPixelSize(R.dimen.t6dp)
                                    : ResourceUtils.getDimensionPixelSize(R.dimen.t7dp));
                    textView.setLines(2);
                } else {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            layoutResId == R.layout.item_live_one_brand_sku_series ||
                                    layoutResId == R.layout.item_live_one_brand_sku_series_accessibility
                                    ? ResourceUtils.getDimensionPixelSize(R.dimen.t9dp)
                                    : ResourceUtils.getDimensionPixelSize(R.dimen.t10dp));
                    textView.setLines(1);
                    // Only the one-line, non-compact case clears the text padding.
                    textView.setPadding(0, 0, 0, 0);
                }

            }

            String name = skuItem.title;
            if (!TextUtils.isEmpty(name)) {
                textView.setText(name);
                textView.setVisibility(View.VISIBLE);
                // The accessibility label is the title followed by the accessibility_button
                // string.
                textView.setContentDescription(name + Globals.getInstance().getString(R.string.accessibility_button));
            } else {
                // An empty or null title hides the text but keeps its space, so items still line
                // up.
                textView.setVisibility(View.INVISIBLE);
            }

            // Luxury backgrounds are set here, and the layout's own backgrounds put back for other
            // SKUs, so a recycled view that showed a luxury SKU does not keep them.
            if (SkuUnit2.isLuxurySku(skuItem.metadata)) {
                textView.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                backgroundView.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            } else {
                textView.setBackground(defaultTextBg);
                backgroundView.setBackground(defaultBg);
            }
        }

        void setCheckmarkVisible(boolean checkmarkVisible) {
            // checkmarkView can be null, for a layout that has no view with that id. In that case
            // the call does nothing.
            if (null != checkmarkView) {
                checkmarkView.setVisibility(checkmarkVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Returns the shared mode index that the view holder constructor reads when choosing rotation.
     */
    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Although this is an instance method, it writes the static field, so the change reaches
     * holders created by every adapter.
     */
    public void setSelectedIndex(int index) {
        SkuSeriesAdapter.selectedIndex = index;
    }
}
