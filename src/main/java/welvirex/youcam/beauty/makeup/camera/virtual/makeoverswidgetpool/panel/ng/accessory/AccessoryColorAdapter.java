/*
 * Shows a template's masks as a list of color swatches. There is one row per mask. Each bound row
 * takes its colors for that position from the template and its selected state from the base
 * adapter. There is a single view type, which inflates the swatch layout and hides its hot icon.
 * indexOf maps a mask back to its row through the template utilities, so a caller can find the row
 * that matches a given mask.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

import widget.MultiColorView;

final class AccessoryColorAdapter extends ItemEventAdapter<AccessoryColorAdapter.ColorViewHolder> {
    private final PanelDataCenter.TemplateData panelData;

    AccessoryColorAdapter(Activity activity, PanelDataCenter.TemplateData panelData) {
        super(activity, Arrays.asList(ViewType.values()));
        this.panelData = panelData;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Selection is checked against the holder's own item position from the base holder. The
        // colors use the adapter position passed in.
        holder.setItemSelected(this.isSelectedPosition(holder.getItemPosition()));
        // getColors is indexed by the same position that getItemCount bounds with the mask count.
        holder.setColors(this.panelData.getColors(position));
    }

    int indexOf(YMKPrimitiveData.Mask mask) {
        return TemplateUtils.findMaskIndex(this.panelData, mask);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single COLOR type, whose ordinal is 0. That matches the one-entry
        // ViewType list given to the base constructor.
        return ViewType.COLOR.ordinal();
    }

    public PanelDataCenter.TemplateData getTemplateData() {
        return this.panelData;
    }

    @Override
    public int getItemCount() {
        return this.panelData.getMaskCount();
    }

    public static class ColorViewHolder extends ItemEventAdapter.BaseViewHolder {
        private final MultiColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            this.colorView = (MultiColorView)itemView.findViewById(R.id.colorItemColor);
            // The hot icon is hidden and takes no space in color items.
            itemView.findViewById(R.id.colorItemHotIcon).setVisibility(View.GONE);
        }

        /**
         * The swatch style is chosen by list size. One color sets a plain background, and two,
         * three or four colors go to MultiColorView.setColors. An empty list, or five or more
         * colors, sets background 0, which is transparent as an Android color int. A null list
         * throws NullPointerException at the first size check.
         */
        public final void setColors(List<YMKPrimitiveData.Color> colors) {
            if (colors.size() == 1) {
                YMKPrimitiveData.Color color0 = colors.get(0);
                this.colorView.setBackgroundColor(color0.getColor());
            } else if (colors.size() == 2) {
                YMKPrimitiveData.Color color0 = colors.get(0);
                YMKPrimitiveData.Color color1 = colors.get(1);
                this.colorView.setColors(color0.getColor(), color1.getColor());
            } else if (colors.size() == 3) {
                YMKPrimitiveData.Color color0 = colors.get(0);
                YMKPrimitiveData.Color color1 = colors.get(1);
                YMKPrimitiveData.Color color2 = colors.get(2);
                // Only the three-color case passes the extra 0.8F argument.
                this.colorView.setColors(color0.getColor(), color1.getColor(), color2.getColor(), 0.8F);
            } else if (colors.size() == 4) {
                YMKPrimitiveData.Color color0 = colors.get(0);
                YMKPrimitiveData.Color color1 = colors.get(1);
                YMKPrimitiveData.Color color2 = colors.get(2);
                YMKPrimitiveData.Color color3 = colors.get(3);
                this.colorView.setColors(color0.getColor(), color1.getColor(), color2.getColor(), color3.getColor());
            } else {
                this.colorView.setBackgroundColor(0);
            }

        }
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
                // This uses an inflater from root's context instead of the inflater argument.
                // Passing false leaves attaching the view to the RecyclerView.
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.item_color_feature, root, false);
                return new ColorViewHolder(view);
            }
        };

        private ViewType() {
        }
    }
}
