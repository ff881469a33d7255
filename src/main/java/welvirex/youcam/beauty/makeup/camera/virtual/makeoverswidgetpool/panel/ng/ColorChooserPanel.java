/*
 * Manages a row of preinflated color swatches and a matching row of arrow views found under one
 * root view. Callers fill the swatches with colors or images, mark one selected and show the arrow
 * for one. Builder holds defaults and optional hooks, and the constructor resolves every item and
 * arrow view once, so the row must already be inflated when build() runs. Selection is stored only
 * as each swatch view's activated flag, and getSelectedIndex scans for it. A click reads the
 * tapped view's activated flag, clears every selection and arrow, and then reports the index and
 * that earlier flag to OnColorClickListener, so the caller must reselect.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.RoundedColorView;
import widget.StrokeTextView;

public final class ColorChooserPanel {

    /**
     * Default swatch ids; their order fixes each item's index 0 to 4, and with numbering on, item
     * i is labelled i + 1.
     */
    public static final List<Integer> ITEM_IDS = ImmutableList.of(R.id.colorChooser1, R.id.colorChooser2, R.id.colorChooser3, R.id.colorChooser4, R.id.colorChooser5);
    /**
     * Arrow ids line up with ITEM_IDS by position; showIndicator(i) shows the arrow at the
     * same index as item i.
     */
    public static final List<Integer> colorArrowIds = ImmutableList.of(R.id.colorArrow1, R.id.colorArrow2, R.id.colorArrow3, R.id.colorArrow4, R.id.colorArrow5);

    private final View rootView;
    /**
     * One holder per builder item id, in the same order; unmodifiable, so the item count is fixed
     * once the panel is built.
     */
    private final List<ColorItemHolder> colorItems;
    /**
     * Resolved from the builder's indicator ids; if that list is empty, the panel never shows an
     * arrow.
     */
    private final List<View> arrowViews;
    private final int textFillColor;
    private final int textStrokeColor;
    private final Drawable normalDrawable;
    private final Drawable activeDrawable;
    /**
     * A Glide BitmapTransformation taken from the builder; each holder gets its own reference and
     * applies it in loadImage.
     */
    private final BitmapTransformation loadListener;

    private ColorChooserPanel(Builder builder) {

        rootView = builder.view;
        textFillColor = builder.textFillColor;
        textStrokeColor = builder.textStrokeColor;
        normalDrawable = builder.normalDrawable;
        activeDrawable = builder.activeDrawable;
        loadListener = builder.loadListener;

        // These lookups read rootView and the text colors, so the field assignments above must
        // come first. hideIndicators then starts every arrow as INVISIBLE.
        colorItems = createItems(builder);
        arrowViews = createViews(builder.indicatorIds);

        hideIndicators();
    }

    private List<ColorItemHolder> createItems(Builder builder) {
        List<ColorItemHolder> items = new ArrayList<ColorItemHolder>();
        for (int i = 0; i < builder.itemIds.size(); ++i) {
            int itemId = builder.itemIds.get(i);
            // Each id must resolve under rootView. A null view makes the holder constructor throw
            // when it calls findViewById on it.
            items.add(createItem(rootView.findViewById(itemId), i, builder));
        }
        return Collections.unmodifiableList(items);
    }

    private ColorItemHolder createItem(View itemView, int colorIndex, Builder builder) {
        // Without a builder listener, no click handler is installed, so taps do nothing.
        final View.OnClickListener listener = (null == builder.listener) ? null : createClickListener(colorIndex, builder.listener);
        final ColorItemHolder result = new ColorItemHolder(itemView, listener);
        if (builder.enableNumbering) {
            result.setTextFillColor(textFillColor);
            result.setTextStrokeColor(textStrokeColor);
            // Labels are 1-based: the item at index 0 shows "1".
            result.setLabel(String.valueOf(colorIndex + 1));
            result.setTextHeightRatio(builder.textHeightRatio);
        }
        // When no transformation was given, the holder's field stays null and loadImage loads
        // images untransformed.
        if (null != builder.loadListener)
            result.setLoadListener(builder.loadListener);
        return result;
    }

    private View.OnClickListener createClickListener(final int colorIndex, final OnColorClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before clearSelection resets it. A tap on the already-selected item reports
                // true, and a tap on any other item reports false.
                final boolean isActive = v.isActivated();
                clearSelection();
                hideIndicators();
                // By now no item is selected and no arrow is visible; the caller restores state
                // through selectItem and showIndicator.
                listener.onColorClick(colorIndex, isActive);
            }
        };
    }

    private List<View> createViews(Iterable<Integer> viewIds) {
        List<View> result = new ArrayList<View>();
        for (int viewId : viewIds)
            result.add(rootView.findViewById(viewId));
        return Collections.unmodifiableList(result);
    }

    /**
     * A null or empty list returns early and leaves every item as it was, not hidden. For a
     * 3-color list and 5 items, items 0 to 2 show and items 3 and 4 become GONE; colors beyond the
     * item count are ignored.
     */
    public void setColors(List<YMKPrimitiveData.Color> colorList) {
        if (null == colorList || colorList.isEmpty())
            return;
        for (int i = 0; i < colorItems.size(); ++i) {
            final ColorItemHolder item = colorItems.get(i);
            if (i < colorList.size()) {
                final YMKPrimitiveData.Color colorData = colorList.get(i);
                item.show();
                item.setColor(colorData.getColor());
                // The texture view gets the active or normal drawable, depending on that color's
                // isActive flag; either may be null if the builder never set it.
                item.setImage(backgroundFor(colorData.isActive()));
            }
            else {
                item.hide();
            }
        }
    }

    /**
     * imagePaths must not be null. An empty path at index i is skipped with continue, so that item
     * keeps its previous visibility and image.
     */
    public void setImages(Context context, List<String> imagePaths) {
        for (int i = 0; i < colorItems.size(); ++i) {
            final ColorItemHolder item = colorItems.get(i);
            if (i < imagePaths.size()) {
                String imagePath = imagePaths.get(i);
                if (TextUtils.isEmpty(imagePath))
                    continue;
                item.show();
                item.loadImage(context, imagePath);
            }
            else {
                item.hide();
            }
        }
    }

    /**
     * colorIndex must lie within the item list, or get throws. Clearing first means at most one
     * item is selected after the call.
     */
    public void selectItem(int colorIndex) {
        clearSelection();
        colorItems.get(colorIndex).setSelected(true);
    }

    /**
     * Returns the first item whose view is activated, or -1 when none is.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < colorItems.size(); ++i) {
            if (colorItems.get(i).isSelected())
                return i;
        }
        return -1;
    }

    private Drawable backgroundFor(boolean active) {
        return active ? activeDrawable : normalDrawable;
    }

    /**
     * Hiding all arrows first keeps at most one arrow visible. When arrows exist, colorIndex must
     * lie within their list.
     */
    public void showIndicator(int colorIndex) {
        hideIndicators();
        if (arrowViews.isEmpty())
            return;
        arrowViews.get(colorIndex).setVisibility(View.VISIBLE);
    }

    /**
     * Clears the same state as a click, but calls no listener.
     */
    public void reset() {
        clearSelection();
        hideIndicators();
    }

    public void clearSelection() {
        for (ColorItemHolder colorItem : colorItems)
            colorItem.setSelected(false);
    }

    /**
     * INVISIBLE keeps each arrow's layout space, unlike item hide(), which uses GONE.
     */
    private void hideIndicators() {
        for (View arrowView : arrowViews)
            arrowView.setVisibility(View.INVISIBLE);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Wraps one swatch view and its color, texture and text children. The texture and text
     * children are null-checked before use, but colorView is not, so setColor needs it to exist.
     */
    private static final class ColorItemHolder {
        private final View view;
        private final RoundedColorView colorView;
        private final RoundedImageView textureImageView;
        private final StrokeTextView strokeText;
        private BitmapTransformation loadListener;

        public ColorItemHolder(View itemView, View.OnClickListener listener) {
            view = itemView;
            if (null != listener)
                view.setOnClickListener(listener);
            colorView = (RoundedColorView) itemView.findViewById(R.id.colorView);
            textureImageView = (RoundedImageView) itemView.findViewById(R.id.textureImageView);
            strokeText = (StrokeTextView) itemView.findViewById(R.id.strokeText);
        }

        /**
         * Selection is only the view's activated flag; nothing else records it.
         */
        public void setSelected(boolean selected) {
            view.setActivated(selected);
        }

        public boolean isSelected() {
            return view.isActivated();
        }

        public void show() {
            view.setVisibility(View.VISIBLE);
        }

        public void hide() {
            view.setVisibility(View.GONE);
        }

        public void setColor(int color) {
            colorView.setColor(color);
        }

        public void setImage(Drawable backgroundDrawable) {
            if (null == textureImageView)
                return;
            textureImageView.setImageDrawable(backgroundDrawable);
        }

        public void loadImage(Context context, String url) {
            if (null == textureImageView)
                return;
            // The current drawable is captured as the placeholder before the next line empties the
            // view, so Glide shows the previous image while the new one loads.
            RequestOptions requestOptions = new RequestOptions().placeholder(textureImageView.getDrawable());
            // The transformation is added only when one was configured.
            if (null != loadListener)
                requestOptions.transform(loadListener);
            textureImageView.setImageBitmap(null);
            // The loaded image cross-fades in over the placeholder.
            Glide
                    .with(context)
                    .load(url)
                    .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                    .apply(requestOptions)
                    .into(textureImageView);
        }

        public void setTextHeightRatio(float textHeightRatio) {
            if (null == strokeText)
                return;
            strokeText.setTextHeightRatio(textHeightRatio);
        }

        public void setTextFillColor(int color) {
            if (null == strokeText)
                return;
            strokeText.setTextFillColor(color);
        }

        public void setTextStrokeColor(int color) {
            if (null == strokeText)
                return;
            strokeText.setTextStrokeColor(color);
        }

        public void setLabel(String text) {
            if (null == strokeText)
                return;
            strokeText.setText(text);
        }

        public void setLoadListener(BitmapTransformation loadListener) {
            this.loadListener = loadListener;
        }
    }

    /**
     * Defaults: the standard five item and arrow ids, fixed text fill and stroke colors, text
     * height ratio 0.4, numbering off, and no listener, drawables or transformation.
     */
    public static final class Builder {

        private final View view;
        private int textFillColor;
        private int textStrokeColor;
        private OnColorClickListener listener;
        private Drawable normalDrawable;
        private Drawable activeDrawable;
        private List<Integer> itemIds;
        private List<Integer> indicatorIds;
        private float textHeightRatio;
        private boolean enableNumbering;
        private BitmapTransformation loadListener;

        public Builder(View view) {
            textFillColor = Color.parseColor("#FF3A3A3A");
            textStrokeColor = Color.parseColor("#99FFFFFF");
            itemIds = ITEM_IDS;
            indicatorIds = colorArrowIds;
            textHeightRatio = 0.4f;
            this.view = view;
        }

        public Builder setListener(OnColorClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Text colors and the height ratio are applied to items only when numbering is on.
         */
        public Builder enableNumbering() {
            this.enableNumbering = true;
            return this;
        }

        public Builder setNormalDrawable(Drawable normalDrawable) {
            this.normalDrawable = normalDrawable;
            return this;
        }

        public Builder setActiveDrawable(Drawable activeDrawable) {
            this.activeDrawable = activeDrawable;
            return this;
        }

        /**
         * The collection's iteration order sets item indices. Guava's copyOf rejects null
         * elements.
         */
        public Builder setItemIds(Collection<Integer> itemIds) {
            this.itemIds = ImmutableList.copyOf(itemIds);
            return this;
        }

        /**
         * showIndicator(i) indexes this list with item index i; an empty list turns arrows off.
         */
        public Builder setIndicatorIds(Collection<Integer> indicatorIds) {
            this.indicatorIds = ImmutableList.copyOf(indicatorIds);
            return this;
        }

        public Builder setTextHeightRatio(float textHeightRatio) {
            this.textHeightRatio = textHeightRatio;
            return this;
        }

        public Builder setLoadListener(BitmapTransformation loadListener) {
            this.loadListener = loadListener;
            return this;
        }

        /**
         * Views are looked up right here, so the root view's children must already exist.
         */
        public ColorChooserPanel build() {
            return new ColorChooserPanel(this);
        }
    }

    /**
     * isActive is the tapped item's activated flag from before the click cleared it.
     */
    public interface OnColorClickListener {
        void onColorClick(int colorIndex, boolean isActive);
    }
}
