/*
 * Shows face contour and highlight palettes in the live camera list, with NONE, PALETTE and
 * SUB_PALETTE view types. The sub type given at construction only decides which feature name goes
 * into the default row's spoken turn-off label. PALETTE rows reuse the eye shadow adapter's luxury
 * background step. getTextureList turns the selected palette into the sku's pattern list by a
 * blocking query over two pattern positions. When that query finds nothing, it falls back to the
 * sku's default patterns.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter.ViewTypeFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;

/**
 * Adapter for RecyclerView used in Live Camera.
 */
public class LiveFaceContourPaletteAdapter extends FaceContourPaletteAdapter {
    /**
     * Any sub type other than CONTOUR, including null, puts the highlight feature name into the
     * default row's label.
     */
    private final ItemSubType subType;

    LiveFaceContourPaletteAdapter(Activity activity, ItemSubType subType) {
        // The enum order goes to the base adapter, and the PALETTE check on bind relies on that
        // order matching the ordinals.
        super(activity, Arrays.asList(ViewType.values()));
        this.subType = subType;
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Selection is reapplied on each bind, after the base bind, so a recycled holder does not
        // keep an old state.
        holder.setItemSelected(isSelectedPosition(position));
        if (isDefaultPosition(position)) {
            Resources resources = AppContext.getContext().getResources();
            String strAccessbility = resources.getString(R.string.accessibility_turn_off);
            if (subType == ItemSubType.CONTOUR) {
                strAccessbility += ViewUtils.getFeatureName(SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN);
            } else {
                strAccessbility += ViewUtils.getFeatureName(SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT);
            }
            strAccessbility += resources.getString(R.string.accessibility_button);
            holder.itemView.setContentDescription(strAccessbility);
        } else if (holder.getViewType() == ViewType.PALETTE.ordinal()) {
            // Only PALETTE rows reach this step; SUB_PALETTE and NONE rows keep their backgrounds
            // from the base bind.
            PaletteItem item = getItem(position);
            SkuMetadata metadata = item.getPalette().getSkuInfo();
            // The same luxury backgrounds as the eye shadow palettes, reset for ordinary skus.
            LiveEyeShadowPaletteAdapter.bindLuxuryBackgrounds(holder.itemView, SkuUnit2.isLuxurySku(metadata));
        }
    }

    @Override
    public List<SkuUnit2.Pattern2> getTextureList(SkuUnit2 sku) {
        // With no selection, marked by -1, the method returns an empty list, not the sku's default
        // patterns.
        int position = getSelectedPosition();
        if (position == -1) {
            return Collections.emptyList();
        }

        List<SkuUnit2.Pattern2> patterns = new ArrayList<>();
        // The primary position is HIGHLIGHT when the sku lists HIGHLIGHT among its sub types,
        // otherwise CONTOUR. For example, a sku with only the CONTOUR sub type queries CONTOUR
        // plus the combined position.
        TemplateConsts.PatternPosition primaryPatternPosition = sku.getSubTypes().contains(ItemSubType.HIGHLIGHT)
                ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;
        // The combined CONTOUR and HIGHLIGHT position is queried as well, whichever position is
        // primary, so patterns made for both are included.
        int secondaryPatternPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        List<Integer> positions = Arrays.asList(primaryPatternPosition.getValue(), secondaryPatternPosition);
        // The guid and source come from the selected row, not from the sku argument; the sku only
        // supplies its sub types, its sku id and the fallback.
        String patternId = getItem(position).getPalette().getData().getGuid();
        YMKPrimitiveData.SourceType sourceType = getItem(position).getPalette().getSourceId();
        // Each queried pattern guid becomes one Pattern2 for
        // this sku, in the order returned.
        List<String> patternGuids = PanelDataCenter.queryPatternGuids(patternId, null, positions, sourceType).blockingGet();
        // The query above blocks the calling thread until it emits; a null or empty result skips
        // the loop and leaves patterns empty.
        if (!CollectionUtils.isEmpty(patternGuids)) for (String patternGuid : patternGuids) {
            patterns.add(new SkuUnit2.Pattern2(sku.getSku(), patternGuid));
        }

        // For example, two guids give two Pattern2 objects, while none gives
        // sku.getDefaultPatterns() instead of an empty list.
        return patterns.isEmpty() ? sku.getDefaultPatterns() : patterns;
    }

    /**
     * Factories for the three view types. Each reads ConsultationModeUnit.isAutoEnabled() at
     * holder creation to choose the accessibility or the standard layout.
     */
    enum ViewType implements ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    // NONE inflates with the supplied inflater, while PALETTE and SUB_PALETTE
                    // build one from the parent's context.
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
                    layoutRes = R.layout.item_template_live_contour_accessibility;
                } else {
                    layoutRes = R.layout.item_template_live_contour;
                }

                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutRes, parent, false);
                // The second argument is the inverse of the flag that chose the layout, so it is
                // true for the standard layout.
                return new PaletteViewHolder(itemView, !ConsultationModeUnit.isAutoEnabled());
            }
        },
        SUB_PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                int layoutResId;
                if (ConsultationModeUnit.isAutoEnabled()) {
                    layoutResId = R.layout.item_template_face_contour_sub_palette_accessibility;
                } else {
                    layoutResId = R.layout.item_template_face_contour_sub_palette;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View itemView = layoutInflater.inflate(layoutResId, parent, false);
                // Sub-palette holders use the one-argument constructor with either layout, and
                // bind never applies luxury backgrounds to them.
                return new PaletteViewHolder(itemView);
            }
        }
    }
}
