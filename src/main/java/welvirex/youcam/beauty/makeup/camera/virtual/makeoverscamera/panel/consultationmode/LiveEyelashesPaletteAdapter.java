/*
 * Shows eyelash palettes in the live camera list with two view types: NONE for the default
 * position and COLOR for every other one. getItemViewType chooses between them by returning the
 * constant's ordinal. bindItem wraps each palette in a ColorItem. On bind, the holder gets the
 * palette's color name, the item name, name visibility and selection, and the default row also
 * gets a spoken turn-off label. getPaletteData resolves a palette to primitive data by a database
 * lookup of its first pattern guid.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;

/**
 * Adapter for RecyclerView used in Live Camera.
 */
public class LiveEyelashesPaletteAdapter
    extends DefaultColorListAdapter<ColorItem, LiveEyelashesPaletteAdapter.EyelashViewHolder> {

    LiveEyelashesPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(EyelashViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ColorItem item = getItem(position);
        // The color name comes from getPaletteData, a synchronous database query made each time a
        // row is bound.
        holder.setColor(getPaletteData(item.getPalette()).getName());
        holder.setItemName(item.getName());
        // A null or empty name hides the name view with GONE, so it takes no space in the row.
        holder.setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        // Selection compares the position with the adapter's single selected position, so at most
        // one row shows as selected.
        holder.setItemSelected(position == getSelectedPosition());
        // Only the default row gets this label, and getItemViewType always gives that row the NONE
        // view type.
        if (isDefaultPosition(position)) {
            Resources resources = AppContext.getContext().getResources();
            // The three strings are concatenated without separators.
            String strAccessbility = resources.getString(R.string.accessibility_turn_off) +
                    resources.getString(R.string.accessibility_eye_lashes) +
                    resources.getString(R.string.accessibility_button);
            holder.itemView.setContentDescription(strAccessbility);
        }
    }

    /**
     * Both NONE and COLOR build this holder, so each of their layouts must contain the close and
     * new icon views that the initializer block hides.
     */
    static class EyelashViewHolder extends ColorViewHolder {
        /**
         * Field initializers run after super(itemView) returns, so findView can already search the
         * item view.
         */
        private final TextView nameView = (TextView) findView(R.id.panel_beautify_template_name);
        private final View closeIcon = findView(R.id.panel_beautify_template_close_icon);
        private final View newIcon = findView(R.id.panel_beautify_template_new_icon);

        {
            // The instance block runs after the field initializers above, so both icons are
            // already looked up when they are hidden.
            closeIcon.setVisibility(View.GONE);
            newIcon.setVisibility(View.GONE);
        }

        public EyelashViewHolder(View itemView) {
            super(itemView);
        }

        /** The eyelash row has no colour view, so the palette's colour name shows nowhere; a no-op. */
        public void setColor(String colorName) {
        }

        public void setItemName(CharSequence itemName) {
            // Each name set on a holder is logged at debug level under the eyelash tag.
            Log.d("eyelash", "itemName: " + itemName);
            nameView.setText(itemName);
        }
        public final void setNameVisibility(int visibility) {
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }
    }

    public enum ViewType implements ViewTypeFactory<EyelashViewHolder> {
        NONE {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public EyelashViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    itemView = inflater.inflate(R.layout.item_color_none_accessibility, parent, false);
                } else {
                    itemView = inflater.inflate(R.layout.item_color_none, parent, false);
                }
                return new EyelashViewHolder(itemView);
            }
        },
        COLOR {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public EyelashViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    itemView = inflater.inflate(R.layout.item_live_sku_eyelash_accessibility_palette, parent, false);
                } else {
                    itemView = inflater.inflate(R.layout.item_live_sku_eyelash_palette, parent, false);
                }
                return new EyelashViewHolder(itemView);
            }
        };
    }


    public static YMKPrimitiveData.ColorSample getPaletteData(SkuUnit2.Palette palette) {
        // Looks up the pattern guids for the palette's guid on the readable database, with no
        // source type filter.
        List<String> list = PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(), palette.getGuid(), (YMKPrimitiveData.SourceType) null);
        // Only the first guid is used; a null or empty result becomes an empty id instead of
        // failing on get(0).
        String patternid = CollectionUtils.isEmpty(list) ? "" : list.get(0);
        return PanelDataCenter.getPrimitiveData(patternid);
    }
    /** The eyelash row of a palette, as the camera's palette list shows it. */
    public static EyelashItem toEyelashItem(SkuUnit2.Palette palette) {
        return new EyelashItem(palette);
    }

    public static final class EyelashItem {
        /**
         * The wrapped palette, handed back unchanged by getPreview.
         */
        private final SkuUnit2.Palette palette;

        EyelashItem(SkuUnit2.Palette palette) {
            this.palette = palette;
        }

        /** The palette the row draws: an eyelash palette shows its own colours. */
        public SkuUnit2.Palette getPreview() {
            return palette;
        }
    }

    @Override
    protected ColorItem bindItem(SkuUnit2.Palette palette) {
        // Each palette becomes a plain ColorItem; the row's name and color name are read from it
        // at bind time.
        return new ColorItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is COLOR unless the base adapter reports it as the default position,
        // which becomes NONE. The ordinal returned matches the ViewType order given to the base
        // adapter in the constructor.
        ViewType viewType = ViewType.COLOR;
        if (isDefaultPosition(position)) {
            viewType = ViewType.NONE;
        }
        return viewType.ordinal();
    }

}
