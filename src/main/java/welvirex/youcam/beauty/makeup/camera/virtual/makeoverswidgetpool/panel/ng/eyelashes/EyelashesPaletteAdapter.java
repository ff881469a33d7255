/*
 * Lists the eyelash SKU palettes as pickable rows, with a fixed default item placed ahead of them.
 * The constructor builds the item list once. getItemViewType returns the ordinal of a ViewType,
 * and these ordinals follow the order of the factory list given to the base class, so the matching
 * factory inflates each row. On bind, each palette is looked up in the YMK database for its first
 * pattern, and that pattern's thumbnail goes into the row. The name label is hidden on an
 * activated row whose palette is premium, new or hot.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyelashes;

import android.database.sqlite.SQLiteDatabase;
import com.pf.common.utility.CollectionUtils;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

class EyelashesPaletteAdapter
    extends DefaultColorListAdapter<ColorListAdapter.ColorItem, EyelashesPaletteAdapter.PaletteViewHolder>
{

    /**
     * Row factories. Declaration order fixes each ordinal, and getItemViewType returns that
     * ordinal, so reordering the constants changes which layout a position gets.
     */
    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Layout for the default item at the head of the list.
                return new PaletteViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },

        PATTERN {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Pattern row layout with the image, name, close-icon and new-icon views that
                // PaletteViewHolder looks up.
                final View itemLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_template_eyelash_sku_feature, parent, false);

                return new PaletteViewHolder(itemLayout);
            }
        },
    }

    EyelashesPaletteAdapter(Activity activity,
                            List<SkuUnit2.Palette> colors)
    {
        super(activity, Arrays.asList(ViewType.values()));
        // Default item first, then the palettes converted by toItems. For palettes [a, b] the list
        // is [default, a, b], so palette i sits at position i + 1.
        setItems(CollectionUtils.concat(Collections.singletonList(defaultItem), toItems(colors)));
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        // The base bind runs first, so the thumbnail, name and visibility set below land on top of
        // whatever it set.
        super.onBindViewHolder(holder, position);

        final ColorListAdapter.ColorItem item = getItem(position);
        final SkuUnit2.Palette skuColor = item.getPalette();

        // Each bind resolves the palette's pattern afresh through resolveColor.
        final YMKPrimitiveData.Pattern color = resolveColor(skuColor);

        holder.setThumbnail(color.getThumbnailPath());
        holder.setItemName(item.getName());
        // The name shows only when it is non-empty. On an activated row it also needs the palette
        // to be neither premium, new nor hot. Example: name "A", row activated, palette premium,
        // so it is hidden; the same palette on a row that is not activated shows the name.
        final boolean active = !TextUtils.isEmpty(item.getName()) &&
                (!holder.itemView.isActivated() || (!skuColor.isPremium() && !skuColor.isNew() && !skuColor.isHot()));
        holder.setNameVisibility(active ? View.VISIBLE : View.GONE);
    }

    // Falls back to the default pattern when the palette has none.
    private static YMKPrimitiveData.Pattern resolveColor(SkuUnit2.Palette skuColor) {
        final SQLiteDatabase ymkDb = YmkDatabaseHelper.getReadableDatabase2();
        // Only the first pattern name returned is used.
        final List<String> patterns = PanelDataSource.PatternQuery.getPatternGuids(ymkDb,
                skuColor.getData().getPaletteId(), (YMKPrimitiveData.SourceType) null);
        String pattern = YMKPrimitiveData.Pattern.DEFAULT.getPatternId();

        if (!patterns.isEmpty()) {
            pattern = patterns.get(0);
        } else {
            // An empty query result is logged as a should-not-happen case, with a Throwable for
            // the stack trace, and the DEFAULT id set above stays in use.
            Log.wtf("EyelashesPaletteAdapter", "no available pattern for the palette: " + skuColor, new Throwable());
        }

        // Turns the chosen pattern id into the Pattern object whose thumbnail path the bind uses.
        return PanelDataCenter.getPattern(pattern);
    }

    @Override
    public int getItemViewType(int position) {
        // A position matched by isDefaultPosition gets NONE (ordinal 0); any other position gets
        // PATTERN (ordinal 1).
        final ViewType type = isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN;
        return type.ordinal();
    }

    @Override
    public ColorListAdapter.ColorItem bindItem(SkuUnit2.Palette skuColor) {
        // One plain ColorItem per palette, with no extra per-row data.
        return new ColorListAdapter.ColorItem(skuColor);
    }

    /**
     * Adds a name label and two badge views to the base colour holder. The same class serves both
     * the NONE and PATTERN layouts.
     */
    public static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder {
        private final TextView nameText;
        private final View closeIcon;
        private final View newIcon;
        public PaletteViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) findView(R.id.panel_beautify_template_name);

            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            // Both badges start hidden on every new holder, and nothing in this adapter shows them
            // again.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        /** The palette's pattern thumbnail, where the row's layout has the image. */
        public void setThumbnail(String path) {
            final android.widget.ImageView image = findView(R.id.pattern_item_image);
            // A missing image view or an empty path leaves the current image untouched.
            if (image != null && !TextUtils.isEmpty(path)) {
                image.setImageURI(android.net.Uri.parse(path));
            }
        }

        public void setItemName(CharSequence name) {
            Log.d("eyelash", "itemName: " + name);
            nameText.setText(name);
        }

        final void setNameVisibility(int visibility) {
            // Skips layouts that have no name view.
            if (nameText != null) {
                nameText.setVisibility(visibility);
            }
        }
    }
}
