/*
 * Lists colour palettes as swatch rows and binds each row's look. onBindViewHolder turns the row
 * by the panel mode, then fills its swatch in one of two ways: from colours already on the item
 * or, inside a BaseFragmentActivity, from the palette's colour loader. The loader runs on the
 * database query scheduler, and its colours are applied on the main thread only if the holder
 * still shows the same position. It then sets the serial number text, its visibility, the hot icon
 * and the text size. Subclasses turn palettes into items through bindItem, which toItems calls
 * once per palette, and ColorViewHolder looks up its optional sub-views once, with most of its
 * setters skipping views the layout lacks.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import com.pf.common.rx.MainScheduler;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import widget.MultiColorView;
import widget.TintableImageView;
import widget.TwoColorGradientView;

/**
 * ITEM is the row model and VH the holder; both are bound to the colour types nested below, so
 * binding can call their colour setters directly.
 */
public abstract class ColorListAdapter<ITEM extends ColorListAdapter.ColorItem, VH extends ColorListAdapter.ColorViewHolder> extends ItemListAdapter<ITEM, VH> {

    /** The panel's display mode (a rotation code, as DisplayRotation gives); -1 until a panel sets one. */
    private int mode = -1;

    /**
     * Same as the three-argument constructor with allowUnselect true, so the selection can be
     * cleared.
     */
    public ColorListAdapter(Activity activity, List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        this(activity, viewTypeFactories, true);
    }

    /**
     * With allowUnselect false, ItemListAdapter refuses setSelectedPosition calls that would clear
     * an existing selection.
     */
    public ColorListAdapter(Activity activity, List<? extends ViewTypeFactory<VH>> viewTypeFactories, boolean allowUnselect) {
        super(activity, viewTypeFactories, allowUnselect);
    }

    @Override
    public void onBindViewHolder(final VH vh, int position) {
        super.onBindViewHolder(vh, position);

        // The position is copied so the lambda and the later lookups use the one this bind was
        // for, even after the holder is reused.
        final int evtPos = position;
        ITEM item = getItem(position);
        // At -1 the rotation the holder got from DisplayRotation at construction stays; otherwise
        // mode 1 gives 90, 3 gives 270 and, for example, 2 gives 0.
        if (mode != -1) {
            vh.itemView.setRotation(mode == 1 ? 90 : mode == 3 ? 270 : 0);
        }

        // Only a BaseFragmentActivity holds the load's subscription here, so other activities get
        // the palette's colours at once through getItemColors.
        if (getActivity() instanceof BaseFragmentActivity) {

            // Colours cached by an earlier load, or the palette's own, are used directly, so a row
            // loads again only while its item has no colours.
            if (!CollectionUtils.isEmpty(item.getColors())) {
                vh.setColors(item.getColors());
            }
            else {
                BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

                // Colors are loaded off the main thread; they are applied only if the holder still shows this position.
                activity.addDisposable(
                        item.getPalette()
                                .getColorLoader()
                                .loadColors()
                                .subscribeOn(YmkDatabaseHelper.queryScheduler)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(list -> applyColorsIfCurrent(vh, evtPos, list), MainScheduler.ERROR_CONSUMER)
                );
            }
        }
        else {
            vh.setColors(getItemColors(item));
        }

        vh.setSerialNumberText(item.getSerialNumber());

        // Outside consultation mode this is false, so the serial number is hidden.
        boolean showSerialNumber = shouldShowSerialNumber(position);
        if (showSerialNumber) {
            vh.setSerialNumberVisibility(View.VISIBLE);
        }
        else {
            vh.setSerialNumberVisibility(View.GONE);
        }

        vh.setHotIconVisible(item.getPalette().isHot());

        // The size depends on the palette's try-it type and the sample id of the item at this
        // position.
        vh.setSerialNumberTextSize(ColorEventTracker.getInstance().getSerialNumberTextSize(
                getItem(evtPos).getPalette().getTryItType(),
                getItem(evtPos).getSampleId()
        ));
    }

    /**
     * The load can finish after the holder has been recycled for another row, so the captured
     * position is checked against the holder's current one: a holder bound at 5 and rebound at 12
     * drops the colours loaded for 5.
     */
    private void applyColorsIfCurrent(@NonNull VH vh,
                                      int capturedPosition,
                                      List<YMKPrimitiveData.Color> colors) throws Exception {
        if (vh.getItemPosition() != capturedPosition) {
            return;
        }
        ColorItem item = getItem(capturedPosition);
        // An item carrying the EMPTY colour sample's guid keeps its colours unchanged.
        if (item.getSampleId().equals(YMKPrimitiveData.ColorSample.EMPTY.getGuid())) {
            return;
        }
        // Caching on the item makes the next bind of this row take the direct branch instead of
        // loading again.
        item.setColors(colors);
        vh.setColors(colors);
    }

    /** Items turn with the panel's display mode (1: 90 degrees, 3: 270, any other: upright) from their next bind. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Used only when the activity is not a BaseFragmentActivity; it reads the palette directly,
     * without the loader, and ignores colours cached on the item.
     */
    @Deprecated
    protected List<YMKPrimitiveData.Color> getItemColors(ITEM item) {
        return item.getPalette().getColors();
    }

    /**
     * True only for the selected row whose SKU item is pro, premium or limited; in consultation
     * mode the consultation item must also be in preview mode.
     */
    private boolean isProEnabled(int posTmp) {
        boolean selected = posTmp == getSelectedPosition();
        ColorItem colorItem = getItem(posTmp);
        SkuUnit2.SkuItem<?> skuItem = colorItem.getSkuItem();

        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            return selected && ConsultationModeUnit.getConsultationItem().isPreviewMode() && (skuItem.isPro() || skuItem.isPremium() || skuItem.isLimited());
        }
        else {
            return selected && (skuItem.isPro() || skuItem.isPremium() || skuItem.isLimited());
        }
    }

    /**
     * Shown only in consultation mode with serial numbers enabled, and even then hidden on the row
     * isProEnabled flags, so a pro row can show its number until it is selected.
     */
    private boolean shouldShowSerialNumber(int posTmp) {
        boolean isEnablePro = isProEnabled(posTmp);
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            return ConsultationModeUnit.getConsultationItem().isSerialNumberEnabled() && !isEnablePro;
        }
        else {
            return false;
        }
    }

    /**
     * Builds one item per palette through toItems; DefaultColorListAdapter overrides it to put its
     * default item first.
     */
    @Deprecated
    public void setItems(Iterable<SkuUnit2.Palette> paletteList) {
        setItems(toItems(paletteList));
    }

    /**
     * Keeps the palettes' order and returns a new ArrayList, so callers may still insert into it,
     * as DefaultColorListAdapter does at index 0.
     */
    protected final List<ITEM> toItems(Iterable<SkuUnit2.Palette> paletteList) {
        List<ITEM> converted = new ArrayList<>();
        for (SkuUnit2.Palette palette : paletteList) {
            ITEM item = bindItem(palette);
            converted.add(item);
        }
        return converted;
    }

    /**
     * DefaultColorListAdapter calls this from a field initializer, so it can run before a
     * subclass's own fields are set.
     */
    protected abstract ITEM bindItem(SkuUnit2.Palette palette);

    /** The list holds the item's palette alone. */
    public void setData(ColorItem item) {
        // This goes through the overridable setItems, so in a DefaultColorListAdapter the default
        // item is added in front of the palette.
        setItems(Collections.singletonList(item.getPalette()));
    }

    /**
     * Matches the palette's guid against each row's SKU item guid and returns the first hit, or
     * -1.
     */
    public int indexOfPalette(SkuUnit2.Palette palette) {
        return indexOfGuid(palette.getGuid());
    }

    /** The row of the palette that the row's choice now shows; adapters whose rows change their palette override it. */
    public int indexOfSelectedSku(String guid) {
        return indexOfGuid(guid);
    }

    /** The first row of the SKU's palettes, or -1. */
    public int positionOfSku(SkuMetadata sku) {
        // Rows are compared by their SKU item's SKU guid, so several palettes of one SKU all match
        // and the lowest position wins.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getSkuItem().getSkuGuid().equals(sku.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A palette row; its brand, group and colour accessors all read the wrapped palette.
     */
    public static class ColorItem extends PaletteItem {
        public ColorItem(SkuUnit2.Palette palette) {
            super(palette);
        }

        /** The brand product (SKU) the palette belongs to. */
        public String getBrandId() {
            return getPalette().getSkuGuid();
        }

        /** Rows of one palette (its header and its sub-palettes) share the palette's guid. */
        public String getGroupKey() {
            return getPalette().getGuid();
        }

        /** The palette's colours (its loader, off the main thread), each as a sample of its own. */
        public io.reactivex.Single<List<YMKPrimitiveData.ColorSample>> loadColors() {
            // Each loaded colour becomes one sample, in the loader's order.
            return getPalette().getColorLoader().loadColors().map(colors -> {
                List<YMKPrimitiveData.ColorSample> samples = new ArrayList<>();
                for (YMKPrimitiveData.Color color : colors) {
                    samples.add(new YMKPrimitiveData.ColorSample(color));
                }
                return samples;
            });
        }
    }

    /** An item whose effect is built with a style: the palette it stands for (the effect takes it as its palette guid). */
    public static class AdvancedColorItem extends ColorItem {
        public AdvancedColorItem(SkuUnit2.Palette palette) {
            super(palette);
        }

        /**
         * The style is read as the palette's guid, the same value getGroupKey returns.
         */
        public String getStyle() {
            return getPalette().getGuid();
        }
    }

    /**
     * Holds a swatch row's views and sets the swatch colours, mask, gloss, gradient, serial number
     * and markers on them.
     */
    public static class ColorViewHolder extends PanelWidget.WidgetHolder {

        protected final MultiColorView colorView;
        private final TintableImageView maskView;
        private final View hotIconView;
        private final TextView serialNumberView;
        private final TwoColorGradientView gradientView;
        private final TintableImageView noneIcon;
        private final View glossMaskView;
        private final View adjustMarkerView;

        public ColorViewHolder(View v) {
            this(v, true);
        }

        /**
         * The row is turned to match DisplayRotation once, at creation; onBindViewHolder turns it
         * again on each bind when the adapter has a mode.
         */
        public ColorViewHolder(View v, boolean clazzChkFg) {
            super(v, clazzChkFg);

            // 1 gives 90 degrees, 3 gives 270 and any other value 0, the same mapping
            // onBindViewHolder uses for its mode.
            if (1 == DisplayRotation.getRotation()) {
                v.setRotation(90);
            }
            else if (3 == DisplayRotation.getRotation()) {
                v.setRotation(270);
            }
            else {
                v.setRotation(0);
            }

            // Every view except gradientView is checked for null before use, so layouts may leave
            // those out.
            this.colorView = (MultiColorView) findView(R.id.colorItemColor);
            this.maskView = (TintableImageView) findView(R.id.colorItemMask);
            this.hotIconView = findView(R.id.colorItemHotIcon);
            this.serialNumberView = (TextView) findView(R.id.colorItemSerialNumber);
            this.gradientView = (TwoColorGradientView) findView(R.id.colorItemGradientColor);
            this.noneIcon = (TintableImageView) findView(R.id.btn_livecam_none);
            this.glossMaskView = findView(R.id.colorGlossMask);
            this.adjustMarkerView = findView(R.id.colorPickerAdjustMarker);
        }

        /**
         * The bitmap is wrapped with the context's resources and passed through setMaskDrawable,
         * so the mask's tint is refreshed too.
         */
        public final void setMaskBitmap(Bitmap bitmap) {
            if (maskView != null) {
                setMaskDrawable(new BitmapDrawable(maskView.getContext().getResources(), bitmap));
            }
        }

        public final void setMaskDrawable(Drawable drawable) {
            if (maskView != null) {
                maskView.setImageDrawable(drawable);
                maskView.refreshTint();
            }
        }

        /**
         * Unlike setMaskBitmap, the mask is tinted with the given colour instead of having its
         * tint refreshed.
         */
        public final void setMaskBitmapWithColor(Bitmap bitmap, @ColorInt int color) {
            if (maskView != null) {
                maskView.setImageBitmap(bitmap);
                maskView.setColorFilter(ColorStateList.valueOf(color));
            }
        }

        /**
         * The gloss bitmap is drawn as the view's background and made visible; hideGloss hides it
         * again without clearing it.
         */
        public final void setGlossBitmap(Bitmap bitmap) {
            if (glossMaskView != null) {
                glossMaskView.setBackground(new BitmapDrawable(glossMaskView.getContext().getResources(), bitmap));
                glossMaskView.setVisibility(View.VISIBLE);
            }
        }

        public final void hideGloss() {
            if (glossMaskView != null) {
                glossMaskView.setVisibility(View.GONE);
            }
        }

        /** Shows one to four colors; any other count clears the background. */
        public void setColors(List<YMKPrimitiveData.Color> colors) {
            if (colorView == null) {
                return;
            }

            // One colour fills the background, and two to four are handed to the multi-colour
            // view, three of them with a fixed 0.8f argument; zero, or five and more, leave it
            // transparent.
            switch (colors.size()) {
            case 1:
                YMKPrimitiveData.Color color = colors.get(0);
                // Only the single-colour case adjusts the serial number colour; with other counts
                // it keeps its last colour.
                setSerialNumberColor(color);
                colorView.setBackgroundColor(color.getColor());
                break;
            case 2:
                YMKPrimitiveData.Color color1 = colors.get(0);
                YMKPrimitiveData.Color color2 = colors.get(1);
                colorView.setColors(color1.getColor(), color2.getColor());
                break;
            case 3:
                YMKPrimitiveData.Color color1_3 = colors.get(0);
                YMKPrimitiveData.Color color2_3 = colors.get(1);
                YMKPrimitiveData.Color color3 = colors.get(2);
                colorView.setColors(color1_3.getColor(), color2_3.getColor(), color3.getColor(), 0.8f);
                break;
            case 4:
                YMKPrimitiveData.Color color1_4 = colors.get(0);
                YMKPrimitiveData.Color color2_4 = colors.get(1);
                YMKPrimitiveData.Color color3_4 = colors.get(2);
                YMKPrimitiveData.Color color4 = colors.get(3);
                colorView.setColors(
                        color1_4.getColor(), color2_4.getColor(),
                        color3_4.getColor(), color4.getColor()
                );
                break;
            default:
                colorView.setBackgroundColor(Color.TRANSPARENT);
                break;
            }
        }

        protected void setSerialNumberColor(YMKPrimitiveData.Color color) {
            if (serialNumberView == null) {
                return;
            }

            int textColor;

            // Each channel at 0xE6 (230) or above counts as near-white and gets grey text: (240,
            // 240, 240) turns grey, while (255, 255, 224) keeps the default.
            if (color != null && color.getRed() >= 0xE6 && color.getGreen() >= 0xE6 && color.getBlue() >= 0xE6) {
                textColor = Color.rgb(0x8A, 0x8A, 0x8A);
            }
            else {
                textColor = getDefaultSerialNumberColor();
            }
            serialNumberView.setTextColor(textColor);
        }

        /**
         * Subclasses override it for a different text colour on swatches that are not near-white.
         */
        protected int getDefaultSerialNumberColor() {
            return Color.WHITE;
        }

        protected final void setHotIconVisible(boolean visible) {
            if (hotIconView != null) {
                hotIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        public final void setSerialNumberText(String text) {
            // The literal text "null", in any case, is skipped and the previous text stays.
            if (serialNumberView != null && !"null".equalsIgnoreCase(text)) {
                serialNumberView.setText(text);
            }
        }

        /** What a screen reader says for the row. */
        public final void setAccessibilityText(String text) {
            itemView.setContentDescription(text);
        }

        public final void setSerialNumberVisibility(int visibility) {
            if (serialNumberView != null) {
                serialNumberView.setVisibility(visibility);
            }
        }

        public final void setSerialNumberTextSize(int dimenRes) {
            if (serialNumberView != null) {
                // The value is applied as a size in pixels.
                serialNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenRes);
            }
        }

        public final void setSerialNumberTypeface(Typeface typeface) {
            if (serialNumberView != null) {
                serialNumberView.setTypeface(typeface);
            }
        }

        void setGradientColors(int startingColor, int endingColor) {
            gradientView.setColors(startingColor, endingColor);
        }

        void setGradientVisible(boolean visible) {
            gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The gradient shows only for palettes of two or more colours whose lipstick style exists
         * and is not solid, and it blends the first two: a three-colour non-solid palette blends
         * colours 0 and 1.
         */
        public void bindItem(SkuUnit2.Palette palette) {

            if (palette.getColors().size() < 2) {
                setGradientVisible(false);
            }
            else {
                YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getGuid());
                if (style == null || style.getStyle().isSolid()) {
                    setGradientVisible(false);
                }
                else {
                    YMKPrimitiveData.Color color1 = palette.getColors().get(0);
                    YMKPrimitiveData.Color color2 = palette.getColors().get(1);
                    setGradientColors(color1.getColor(), color2.getColor());
                    setGradientVisible(true);
                }
            }
        }

        /**
         * Tints the "none" icon with one colour.
         */
        public void setNoneColor(@ColorInt int color) {
            if (noneIcon != null) {
                noneIcon.setColorFilter(ColorStateList.valueOf(color));
            }
        }

        void setAdjustMarkerVisible(boolean visible) {
            if (adjustMarkerView != null) {
                adjustMarkerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

}
