package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The live panels' colour list: LiveColorAdapter whose cells a subclass can draw its own way
 * (bindViewHolder), e.g. a tinted icon instead of the plain swatch.
 */
class LiveMakeupAdapter extends LiveColorAdapter {
    /** The icon a cell's colour is drawn with by ItemHolder.setColor. */
    int iconResId = R.drawable.live_color_swatch;

    LiveMakeupAdapter(Context context, BeautyMode beautyMode) {
        super(context, beautyMode);
    }

    LiveMakeupAdapter(Context context, BeautyMode beautyMode, int levelGroup) {
        super(context, beautyMode, levelGroup);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LiveColorItemView view = (LiveColorItemView) super.getView(position, convertView, parent);
        if (position > 0) {
            bindViewHolder(new ItemHolder(view), position);
        }
        return view;
    }

    protected void bindViewHolder(ItemHolder holder, int position) {
        holder.itemView.setColor(getColor(position));
        applyImage(holder.itemView, position);
    }

    static final class ItemHolder {
        final LiveColorItemView itemView;

        ItemHolder(LiveColorItemView itemView) {
            this.itemView = itemView;
        }

        /** Shows the icon tinted with the colour instead of the plain swatch. */
        void setColor(int iconResId, int color) {
            final Drawable icon = itemView.getContext().getDrawable(iconResId).mutate();
            icon.setTint(0xFF000000 | color);
            itemView.colorView.setBackground(icon);
        }

        void setImage(Bitmap image) {
            itemView.setImage(image);
        }

        void clear() {
            itemView.prepareColors();
        }
    }
}
