/*
 * Shows eye shadow palettes in the live camera list. It has one view type for the default row, one
 * for palettes and five for sub-palettes by color count. The constructor hands all ViewType
 * constants to the base adapter in declaration order, and binding compares the holder's view type
 * with PALETTE.ordinal(), so the constants' order ties view type numbers to layouts. Each constant
 * picks an accessibility layout when ConsultationModeUnit.isAutoEnabled() is true at holder
 * creation. On bind, the base adapter fills the row first, then this class sets selection, a
 * spoken label for the default row, and luxury or default backgrounds for palette rows; the face
 * contour adapter shares that background step.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.AppContext;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.Arrays;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

/**
 * Adapter for RecyclerView used in Live Camera.
 */
public class LiveEyeShadowPaletteAdapter extends EyeShadowPaletteAdapter {

    LiveEyeShadowPaletteAdapter(Activity activity) {
        // The list keeps the enum's declaration order, which is also the order of the ordinals
        // used as view type numbers.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        // The steps below run after the base bind, so they take effect over anything it sets on
        // the same holder.
        super.onBindViewHolder(holder, position);
        // Selection is set on every bind, not only when it changes, because a recycled holder may
        // still show the state of the row it held before.
        holder.setItemSelected(isSelectedPosition(position));
        // The default item gets a spoken label and skips the background step, so its backgrounds
        // stay as the base bind left them.
        if (isDefaultItem(getItem(position))) {
            Resources resources = AppContext.getContext().getResources();
            // The three parts are joined with no separator, so any spacing has to come from the
            // string resources or the feature name.
            String strAccessbility = resources.getString(R.string.accessibility_turn_off) +
                    ViewUtils.getFeatureName(SkuBeautyMode.FeatureMode.EYE_SHADOW) +
                    resources.getString(R.string.accessibility_button);
            holder.itemView.setContentDescription(strAccessbility);
        } else if (holder.getItemViewType() == ViewType.PALETTE.ordinal()) {
            // Only PALETTE holders reach this step; NONE and sub-palette holders keep what the
            // base bind gave them.
            PaletteEntry item = getItem(position);
            SkuMetadata metadata = item.getPalette().getSkuInfo();
            // A false result from isLuxurySku restores the layout's own backgrounds, so a reused
            // holder does not keep luxury ones from an earlier row.
            bindLuxuryBackgrounds(holder.itemView, SkuUnit2.isLuxurySku(metadata));
        }
    }

    /**
     * Luxury backgrounds are set here, and the layout's own backgrounds, kept on first bind, are
     * put back for ordinary skus so a reused holder does not keep them. Both views must exist in
     * the PALETTE layout and in its accessibility variant, or setBackgroundResource throws.
     */
    static void bindLuxuryBackgrounds(View itemView, boolean luxury) {
        View itemNameView = itemView.findViewById(R.id.itemName);
        View itemBorderView = itemView.findViewById(R.id.itemBorder);
        // The defaults are cached on the item view under the R.id.itemBorder key as a two-element
        // array: index 0 for the name view, index 1 for the border view.
        Drawable[] defaultBackgrounds = (Drawable[]) itemView.getTag(R.id.itemBorder);
        // The cache is filled only on the first bind of this view, before any luxury background is
        // applied, so later binds restore the drawables the layout was inflated with.
        if (defaultBackgrounds == null) {
            defaultBackgrounds = new Drawable[]{itemNameView.getBackground(), itemBorderView.getBackground()};
            itemView.setTag(R.id.itemBorder, defaultBackgrounds);
        }
        if (luxury) {
            itemNameView.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
            itemBorderView.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
        } else {
            itemNameView.setBackground(defaultBackgrounds[0]);
            itemBorderView.setBackground(defaultBackgrounds[1]);
        }
    }

    /**
     * Factories for this adapter's view types; their ordinals are the numbers the binder compares
     * against. Each constant reads ConsultationModeUnit.isAutoEnabled() when a holder is created,
     * not when it is bound, so a holder keeps the layout it was inflated with for as long as it is
     * reused.
     */
    enum ViewType implements ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // createViewHolder only delegates to createHolder, here and in every constant
                // below.
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView;
                // Unlike the other constants, NONE inflates with the supplied inflater instead of
                // one built from the parent's context.
                if (ConsultationModeUnit.isAutoEnabled()) {
                    itemView = inflater.inflate(R.layout.item_color_none_accessibility, parent, false);
                } else {
                    itemView = inflater.inflate(R.layout.item_color_none, parent, false);
                }
                return new PaletteViewHolder(itemView);
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                int layoutRes;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    layoutRes = R.layout.item_template_live_eye_shadow_accessibility;
                } else {
                    layoutRes = R.layout.item_template_live_eye_shadow;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutRes, parent, false);
                // The second argument is the inverse of the flag that picked the layout: true for
                // the standard layout, false for the accessibility one.
                return new PaletteViewHolder(itemView, !ConsultationModeUnit.isAutoEnabled());
            }
        },
        /**
         * The five SUB_PALETTE_COLOR constants differ only in layout, one for each color count
         * from 1 to 5. All of them return SubPaletteViewHolder.
         */
        SUB_PALETTE_COLOR_1 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                int layoutRes;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    layoutRes = R.layout.item_palette_sku_1_color_cm_accessibility;
                } else {
                    layoutRes = R.layout.item_palette_sku_1_color_cm;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutRes, parent, false);
                // Sub-palette view types fail the PALETTE check in onBindViewHolder, so these rows
                // never get luxury backgrounds.
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_2 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                int layoutRes;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    layoutRes = R.layout.item_palette_sku_2_color_cm_accessibility;
                } else {
                    layoutRes = R.layout.item_palette_sku_2_color_cm;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutRes, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_3 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                int layoutRes;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    layoutRes = R.layout.item_palette_sku_3_color_cm_accessibility;
                } else {
                    layoutRes = R.layout.item_palette_sku_3_color_cm;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutRes, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_4 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                int layoutRes;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    layoutRes = R.layout.item_palette_sku_4_color_cm_accessibility;
                } else {
                    layoutRes = R.layout.item_palette_sku_4_color_cm;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutRes, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_5 {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                int layoutRes;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    layoutRes = R.layout.item_palette_sku_5_color_cm_accessibility;
                } else {
                    layoutRes = R.layout.item_palette_sku_5_color_cm;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutRes, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        }
    }
}
