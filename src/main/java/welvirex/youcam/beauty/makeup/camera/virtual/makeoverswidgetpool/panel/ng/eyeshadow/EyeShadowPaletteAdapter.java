/*
 * Builds the eye-shadow palette list: a default slot first, then for each palette GUID one PALETTE
 * header row followed by its sub-palette rows. setItems lays out that order, and createEntry picks
 * each sub-palette row's layout from how many colours it shows, one to five. onBindViewHolder
 * titles every row. For sub-palette rows it also fills the swatches, sets adjust markers from
 * ColorEventTracker, shows a gap before the next header and builds an accessibility label.
 * updateColors and applyColors replace the stored colours of entries with a given palette GUID and
 * then refresh the list.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.ColorEventTracker;

import widget.RoundedColorView;

public class EyeShadowPaletteAdapter extends DefaultColorListAdapter<EyeShadowPaletteAdapter.PaletteEntry, EyeShadowPaletteAdapter.PaletteViewHolder> {
    /**
     * Groups the plain colour, general texture and shimmer views that make up one swatch.
     */
    public static class SwatchViews {
        public final RoundedColorView colorView;
        public final RoundedImageView textureView;
        public final RoundedImageView shimmerView;

        public SwatchViews(View itemView) {
            this.colorView = (RoundedColorView) itemView.findViewById(R.id.colorView);
            this.textureView = (RoundedImageView) itemView.findViewById(R.id.textureGeneralImageView);
            this.shimmerView = (RoundedImageView) itemView.findViewById(R.id.textureShimmerImageView);
        }
    }

    public static class SubPaletteViewHolder extends PaletteViewHolder {

        /**
         * One marker per swatch slot; its size, five, also caps how many swatches a sub-palette
         * row fills.
         */
        private static final List<Integer> adjustMarkerIds = ImmutableList.of(
                R.id.colorPickerAdjustMarker1,
                R.id.colorPickerAdjustMarker2,
                R.id.colorPickerAdjustMarker3,
                R.id.colorPickerAdjustMarker4,
                R.id.colorPickerAdjustMarker5
        );

        private final List<SwatchViews> swatches;
        private final View gapView;

        public SubPaletteViewHolder(View itemView) {
            super(itemView);
            this.swatches = ImmutableList.of(
                    new SwatchViews(itemView.findViewById(R.id.color1)),
                    new SwatchViews(itemView.findViewById(R.id.color2)),
                    new SwatchViews(itemView.findViewById(R.id.color3)),
                    new SwatchViews(itemView.findViewById(R.id.color4)),
                    new SwatchViews(itemView.findViewById(R.id.color5))
            );
            this.gapView = findView(R.id.color_gap);
        }

        @Override
        void setColorSamples(List<YMKPrimitiveData.Color> colors) {
            // A null or empty list returns early, so the row keeps whatever it showed before.
            if (CollectionUtils.isEmpty((Collection<?>) colors)) {
                return;
            }

            // Slots beyond the number of colours are left untouched.
            for (int j = 0; j < swatches.size(); j++) {
                if (j < colors.size()) {
                    YMKPrimitiveData.Color color = colors.get(j);
                    SwatchViews swatch = swatches.get(j);
                    swatch.colorView.setColor(color.getColor());
                    // Shimmer colours swap the general texture for the shimmer overlay; INVISIBLE
                    // rather than GONE keeps the swatch size fixed.
                    swatch.textureView.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
                    swatch.shimmerView.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        // Shows the adjust marker of a swatch whose color was changed in the color picker.
        @Override
        void bindSubItem(int position, PaletteEntry item, int colorIndex) {
            // position selects the marker slot (0 to 4), while colorIndex is the palette's own
            // colour index used for the adjusted-state lookup.
            ViewGroupUtils.findViews(itemView, adjustMarkerIds.get(position))
                    .setVisibility(ColorEventTracker.getInstance().isAdjusted(item.getPalette().getSkuGuid(), item.getPalette().getGuid(), colorIndex) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        void setGapVisible(boolean visible) {
            // GONE removes the gap's space entirely rather than just hiding it.
            gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Base holder for header and none rows; its sub-palette hooks do nothing and are overridden by
     * SubPaletteViewHolder.
     */
    public static class PaletteViewHolder extends ColorListAdapter.ColorViewHolder {

        private final TextView nameView;

        public PaletteViewHolder(View itemView) {
            this(itemView, true);
        }

        public PaletteViewHolder(View itemView, boolean strict) {
            super(itemView, strict);
            this.nameView = (TextView) findView(R.id.itemName);
        }

        /**
         * Does nothing here; swatches are filled through setColorSamples from onBindViewHolder
         * instead.
         */
        @Override
        public void setColors(List<YMKPrimitiveData.Color> colors) {
        }

        void setColorSamples(List<YMKPrimitiveData.Color> colors) {
        }

        void bindSubItem(int position, PaletteEntry item, int colorIndex) {
        }

        void setGapVisible(boolean visible) {
        }

        /** The holder keeps no selected swatch, so selecting one is a no-op. */
        public void setSelection(int index) {
        }

        public void setTitle(CharSequence title) {
            // A null or empty title hides the name but keeps its space.
            if (TextUtils.isEmpty(title)) {
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(title);
            }
        }

        public void setTextVisibility(int visiblity) {
            // Skips the call when no itemName view was found in the layout.
            if (nameView != null) {
                nameView.setVisibility(visiblity);
            }
        }
    }

    /**
     * getItemViewType returns these ordinals, and the constructor registers the factories in
     * values() order, so each ordinal lines up with its factory's index in that list.
     */
    enum ViewType implements ItemEventAdapter.ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new PaletteViewHolder(root);
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
                return new PaletteViewHolder(root);
            }
        },
        /**
         * The number in each name is the swatch count; createEntry maps counts 1 to 5 onto these
         * constants.
         */
        SUB_PALETTE_COLOR_1 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
                return new SubPaletteViewHolder(root);
            }
        },
        SUB_PALETTE_COLOR_2 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
                return new SubPaletteViewHolder(root);
            }
        },
        SUB_PALETTE_COLOR_3 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
                return new SubPaletteViewHolder(root);
            }
        },
        SUB_PALETTE_COLOR_4 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
                return new SubPaletteViewHolder(root);
            }
        },
        SUB_PALETTE_COLOR_5 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
                return new SubPaletteViewHolder(root);
            }
        },
    }

    /** The rows of the palette show these colours (the colours the user picked for it). */
    public void updateColors(List<YMKPrimitiveData.Color> colors, String paletteGuid) {
        // Every entry with the GUID, including the header, gets the new colours. Each match is
        // notified on its own.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getPalette().getGuid().equals(paletteGuid)) {
                getItem(i).setColors(colors);
                notifyItemChanged(i);
            }
        }
    }

    public static final class PaletteEntry extends ColorListAdapter.ColorItem {
        /**
         * Fixed when the entry is created; it chooses the layout and whether onBindViewHolder
         * fills swatches.
         */
        private final ViewType viewType;

        public PaletteEntry(SkuUnit2.Palette item, ViewType viewType) {
            super(item);
            this.viewType = viewType;
        }
    }

    @Override
    protected PaletteEntry bindItem(SkuUnit2.Palette palette) {
        // Routes entries built by the superclass through createEntry, so they too get a layout by
        // colour count.
        return createEntry(palette);
    }

    EyeShadowPaletteAdapter(Activity activity) {
        this(activity, Arrays.asList(ViewType.values()));
    }

    public EyeShadowPaletteAdapter(Activity activity, List typeFactories) {
        super(activity, typeFactories, false);
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The row is activated only when its position is the selected one.
        boolean isSelected = isSelectedPosition(position);

        holder.itemView.setActivated(isSelected);

        PaletteEntry item = getItem(position);
        // Consultation counts as enabled when the palette has more-info, buy or action links. In
        // consultation mode it additionally requires the consultation item to be enabled.
        boolean isConsultationEnabled = item.getPalette().hasMoreInfo()
                || item.getPalette().hasBuyUrl()
                || item.getPalette().hasActionUrl();
        isConsultationEnabled &= QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()
                ? ConsultationModeUnit.getConsultationItem().isEnabled()
                : true;

        holder.setTitle(primaryName(item));
        holder.setTitle(fallbackName(item));
        // The name shows only when it is non-empty and the row is not both selected and
        // consultation-enabled. For example, a selected row with a buy URL hides its name with
        // GONE.
        holder.setTextVisibility(!TextUtils.isEmpty(fallbackName(item)) && (!isSelected || !isConsultationEnabled) ? View.VISIBLE : View.GONE);

        // Header and none rows need nothing beyond the title.
        if (item.viewType == ViewType.NONE || item.viewType == ViewType.PALETTE) {
            return;
        }

        List<YMKPrimitiveData.Color> colors;

        List<Integer> indexes = item.getPalette().getColorIndexes();
        // Without colour indexes, all colours are shown in order, and each colour's own index is
        // also its marker slot.
        if (CollectionUtils.isEmpty((Collection<?>) indexes)) {
            colors = item.getColors();
            for (int colorIndex = 0; colorIndex < colors.size(); colorIndex++) {
                holder.bindSubItem(colorIndex, item, colorIndex);
            }
        } else {
            colors = new ArrayList<>();
            // With indexes, only listed colours inside the colour list are shown, up to five. For
            // example, indexes [4, 0, 9] over six colours fill slot 0 with colour 4 and slot 1
            // with colour 0, and 9 is skipped.
            for (int i = 0; i < indexes.size() && colors.size() < SubPaletteViewHolder.adjustMarkerIds.size(); i++) {
                int colorIndex = indexes.get(i);
                if (colorIndex < item.getColors().size()) {
                    // Called before the add, so colors.size() is the slot the colour is about to
                    // fill.
                    holder.bindSubItem(colors.size(), item, colorIndex);
                    colors.add(item.getColors().get(colorIndex));
                }
            }
        }
        holder.setColorSamples(colors);

        boolean gapVisible = false;
        // The gap shows only when the next row is a header, meaning this is the last sub-palette
        // of its palette. The last row in the list never shows it.
        if (position + 1 < getItemCount()) {
            PaletteEntry nextItem = getItem(position + 1);
            gapVisible = nextItem.viewType == ViewType.PALETTE;
        }
        holder.setGapVisible(gapVisible);

        // setItems puts the header before its sub-palettes, so the first entry found for this GUID
        // is the header.
        int parentPaletteIndex = indexOfPalette(item.getPalette().getGuid());

        String itemName = "";

        SkuUnit2.Palette palette = item.getPalette();
        // The accessibility name is preferred; the plain item name is used when it is empty.
        String name = SkuManager2.getInstance().getAccessibilityName(palette.getSkuGuid(), palette.getGuid(), SkuUnit2.isWhiteListed(palette.getSkuGuid()));
        if (TextUtils.isEmpty(name)) {
            name = SkuManager2.getInstance().getItemName(palette.getSkuGuid(), palette.getGuid(), SkuUnit2.isWhiteListed(palette.getSkuGuid()));
        }

        int numOfSubPalette = colors.size();
        // Counts from the header: the first sub-palette under it is number 1.
        String itemNumber = position - parentPaletteIndex + "";
        // For example, a three-colour sub-palette that is second under its header gives "3", the
        // sub-palette string, then "2".
        itemName += numOfSubPalette + Globals.getInstance().getString(R.string.accessibility_sub_palette) + itemNumber;

        String buttonText = Globals.getInstance().getString(R.string.accessibility_button);

        String accessibilityStringForAdjust = name;
        // Final label: palette name, a space, the sub-palette part, then the button word.
        accessibilityStringForAdjust += " " + itemName + buttonText;

        holder.setAccessibilityText(accessibilityStringForAdjust);
    }

    // Inserts a palette header before the first sub-palette of each palette.
    @Override
    public void setItems(Iterable items) {

        // Left raw because it mixes defaultItem with PaletteEntry objects.
        List entries = new ArrayList<>();
        // Records GUIDs that already have a header. Each header is placed at the GUID's first
        // appearance, even when later sub-palettes of that GUID are not adjacent to it.
        Collection<String> paletteIds = new ArrayList<>();

        // The default item is placed first, ahead of all headers and sub-palettes.
        entries.add(defaultItem);

        for (SkuUnit2.Palette palette : (Iterable<SkuUnit2.Palette>) items) {
            if (!paletteIds.contains(palette.getGuid())) {
                entries.add(new PaletteEntry(palette, ViewType.PALETTE));
                paletteIds.add(palette.getGuid());
            }
            entries.add(createEntry(palette));
        }

        // The whole list is swapped at once, headers included.
        replaceItems(entries);
    }

    @Override
    public int getItemViewType(int position) {
        // The default slot is checked first, so it gets NONE whatever its entry holds.
        if (isDefaultPosition(position)) {
            return ViewType.NONE.ordinal();
        }

        PaletteEntry entry = getItem(position);
        return entry.viewType.ordinal();
    }

    /**
     * Counts all colours when there is no index text; otherwise the count is capped by the
     * palette's colour count. For example, three indexes over a five-colour palette give 3, which
     * maps to SUB_PALETTE_COLOR_3.
     */
    protected PaletteEntry createEntry(SkuUnit2.Palette palette) {
        int colorSampleCount = TextUtils.isEmpty(palette.getColorIndexText())
                ? palette.getData().getColorCount()
                : Math.min(palette.getColorIndexes().size(), palette.getData().getColorCount());

        ViewType viewType;
        switch (colorSampleCount) {
            case 1:
                viewType = ViewType.SUB_PALETTE_COLOR_1;
                break;
            case 2:
                viewType = ViewType.SUB_PALETTE_COLOR_2;
                break;
            case 3:
                viewType = ViewType.SUB_PALETTE_COLOR_3;
                break;
            case 4:
                viewType = ViewType.SUB_PALETTE_COLOR_4;
                break;
            case 5:
                viewType = ViewType.SUB_PALETTE_COLOR_5;
                break;
            default:
                // Counts of zero or more than five fall back to the none layout, and binding skips
                // their swatches.
                viewType = ViewType.NONE;
        }

        return new PaletteEntry(palette, viewType);
    }

    /** The palette a row draws: the item's own palette. */
    public static SkuUnit2.Palette getPreview(ColorListAdapter.ColorItem item) {
        return item.getPalette();
    }

    /**
     * Looks up the name by SKU GUID and sub-palette id, passing the SKU's whitelist flag.
     */
    public static String primaryName(ColorListAdapter.ColorItem item) {
        String category = item.getPalette().getSkuGuid();
        String paletteId = item.getPalette().getSubPaletteId();
        return SkuManager2.getInstance().getItemName(category, paletteId, SkuUnit2.isWhiteListed(category));
    }

    /**
     * Uses the same SKU GUID, sub-palette id and whitelist lookup as primaryName.
     */
    public static String fallbackName(ColorListAdapter.ColorItem item) {
        String category = item.getPalette().getSkuGuid();
        String paletteId = item.getPalette().getSubPaletteId();
        return SkuManager2.getInstance().getItemName(category, paletteId, SkuUnit2.isWhiteListed(category));
    }

    public int indexOfPalette(String paletteId) {
        // Returns the index of the first entry with a matching GUID, or -1 when none matches.
        for (PaletteEntry entry : (List<PaletteEntry>) items) {
            if (entry.getPalette().getGuid().equals(paletteId)) {
                return items.indexOf(entry);
            }
        }
        return -1;
    }

    /**
     * Unlike updateColors, only sub-palette rows are changed, headers are skipped, and the list is
     * refreshed once at the end. A null paletteId throws here.
     */
    void applyColors(List<YMKPrimitiveData.Color> colors, String paletteId) {
        for (int i = 0; i < getItemCount(); i++) {
            PaletteEntry entry = getItem(i);
            if (paletteId.equals(entry.getPalette().getGuid())
                    && (entry.viewType == ViewType.SUB_PALETTE_COLOR_1
                    || entry.viewType == ViewType.SUB_PALETTE_COLOR_2
                    || entry.viewType == ViewType.SUB_PALETTE_COLOR_3
                    || entry.viewType == ViewType.SUB_PALETTE_COLOR_4
                    || entry.viewType == ViewType.SUB_PALETTE_COLOR_5)) {

                entry.setColors(colors);
            }
        }
        notifyItemsChanged();
    }
}
