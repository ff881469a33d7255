/*
 * Shows eyelash palettes in a colour list. setItems turns the palettes into ColorItems and puts
 * the adapter's defaultItem first; the default position uses the NONE layout, labelled for
 * accessibility as the "turn off" choice, and the other positions use COLOR. On each bind the
 * thumbnail comes from a database lookup of the palette's pattern guids, taking the pattern of the
 * first guid from PanelDataCenter, and the name label is hidden when the name is empty.
 * PaletteViewHolder finds and holds the name, thumbnail and badge views.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

class OneBrandLiveEyelashesPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, OneBrandLiveEyelashesPaletteAdapter.PaletteViewHolder> {
    OneBrandLiveEyelashesPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void setItems(Iterable<SkuUnit2.Palette> palettes) {
        List<ColorListAdapter.ColorItem> items = toItems(palettes);
        // Inserting at index 0 makes position 0 the default item, which the position == 0 check in
        // onBindViewHolder relies on.
        items.add(0, defaultItem);
        setItems(items);
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ColorItem item = getItem(position);
        // resolveTemplate runs a database query on every bind, including rebinds of the same row.
        holder.setThumbnail(resolveTemplate(item.getPalette()).getThumbnailPath());
        holder.setItemName(item.getName());
        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the label.
        holder.setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        holder.setItemSelected(position == getSelectedPosition());
        // The first position is the "turn off" item
        if (position == 0) {
            Resources r = AppContext.getContext().getResources();
            // The spoken label is three strings joined with no separator, in the order turn off,
            // eye lashes, button.
            holder.itemView.setContentDescription(r.getString(R.string.accessibility_turn_off) + r.getString(R.string.accessibility_eye_lashes) + r.getString(R.string.accessibility_button));
        }
    }

    private static YMKPrimitiveData.Pattern resolveTemplate(SkuUnit2.Palette palette) {
        List<String> templateGuids = PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(),
                palette.getGuid(), (YMKPrimitiveData.SourceType) null);
        // Only the first guid is used; when the list is empty, PanelDataCenter is asked for an
        // empty guid instead.
        return PanelDataCenter.getPattern(CollectionUtils.isEmpty((Collection) templateGuids) ? "" : templateGuids.get(0));
    }

    @Override
    protected ColorItem bindItem(SkuUnit2.Palette palette) {
        return new ColorItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // NONE is ordinal 0 and COLOR is ordinal 1, which matches their order in the factory list
        // given to the constructor.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return inflateHolder(layoutInflater, parent);
            }

            public PaletteViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return new PaletteViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAutoEnabled() ?
                        R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        COLOR {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return inflateHolder(layoutInflater, parent);
            }

            public PaletteViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return new PaletteViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAutoEnabled() ?
                        R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        };
    }

    static class PaletteViewHolder extends ColorViewHolder {
        private final TextView nameView;
        private final View closeIcon;
        private final View newIcon;

        public PaletteViewHolder(View view) {
            super(view);
            // The close and new badges are hidden once here, and nothing in this class shows them
            // again.
            nameView = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(CharSequence itemName) {
            Log.d("eyelash", "itemName: " + itemName);
            nameView.setText(itemName);
        }

        private void setNameVisibility(int visibility) {
            // The null check lets this run on a holder whose layout has no name view.
            if(nameView != null) {
                nameView.setVisibility(visibility);
            }
        }

        /** Shows the lash pattern's thumbnail (a file path); an empty path leaves the image as it is. */
        public void setThumbnail(String path) {
            // The image view is looked up on every call rather than kept in a field.
            final ImageView image = findView(R.id.panel_beautify_template_button_image);
            if (image != null && !TextUtils.isEmpty(path)) {
                image.setImageURI(Uri.parse(path));
            }
        }
    }
}
