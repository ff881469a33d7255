/*
 * Builds the scrolling summary of a makeup look. It has a product section for the SKUs behind the
 * applied effects and a detail section with each feature's colors, patterns and intensities. The
 * constructor reads an edit center and maps each applied BeautyMode to a DetailFeature built on
 * FeatureBase. It wraps each feature in DetailItems tagged with a ViewType and splits them into
 * two lists, each headed by a section row. ViewType doubles as the holder factory: its ordinal is
 * the RecyclerView view type, and each constant inflates a layout and builds the DetailViewHolder
 * subclass whose bind() pulls values from the feature. The shared enabled flag is applied to every
 * non-PRODUCT row on each bind.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDetailPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImagePathResolver;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SkuSetProductItemInfoUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuAction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuActionHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.BitmapLoader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ProductInfoUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.skuset.TwoColorDrawable;

import widget.MultiColorView;
import widget.RoundedColorView;
import widget.TintableImageView;
import widget.TwoColorGradientView;

public class DetailAdapter extends ItemListAdapter<DetailAdapter.DetailItem, DetailAdapter.DetailViewHolder> {
    /**
     * Ordering of the fifteen parameter view types offered to callers. It leaves out the two
     * section types and the two product types. The constructor does not consult it; rows follow
     * the order of the edit center's feature list.
     */
    public static final List<ViewType> FEATURE_ORDER = ImmutableList.of(
            ViewType.GENERAL_FEATURE,
            ViewType.EYE_SHADOW,
            ViewType.EYE_BROW,
            ViewType.EYE_CONTACT,
            ViewType.EYE_LINES,
            ViewType.EYE_LASHES,
            ViewType.FOUNDATION,
            ViewType.HAIR_DYE,
            ViewType.WIG,
            ViewType.FACE_ART,
            ViewType.FACE_CONTOUR_PATTERN,
            ViewType.ACCESSORY,
            ViewType.BLUSH,
            ViewType.DOUBLE_EYELID,
            ViewType.LIPSTICK
    );

    /**
     * One adapter row. A section header carries only a title and a null feature. A feature row
     * carries the DetailFeature its holder reads from and the owning adapter, which holders use to
     * reach the Activity. The constructor is private, so only the enclosing adapter creates items.
     */
    public static class DetailItem implements ItemListAdapter.ListItem {
        private final String title;
        public final DetailFeature feature;
        public final ViewType viewType;
        private final DetailAdapter adapter;

        private DetailItem(String title, DetailFeature feature, ViewType viewType, DetailAdapter adapter) {
            this.title = title;
            this.feature = feature;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    /**
     * Each constant builds the holder and layout for one kind of row. The adapter passes values()
     * to its superclass in declaration order, and getItemViewType returns ordinal(), so a view
     * type integer equals the constant's position in that list. Adding or reordering constants
     * keeps the two in step.
     */
    public enum ViewType implements ItemEventAdapter.ViewTypeFactory<DetailViewHolder> {
        /**
         * Product and detail headers share one layout and SectionHolder. They differ only as the
         * markers that hasProductSection and hasDetailSection scan for.
         */
        SECTION_PRODUCT {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.SectionHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        SECTION_DETAIL {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.SectionHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        /**
         * Product row for a feature with a single SKU. It shows brand, names, color swatches and
         * purchase or more-info buttons.
         */
        PRODUCT {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.ProductHolder(inflater.inflate(R.layout.view_item_detail_product, parent, false));
            }
        },

        /**
         * Product row chosen when a hair dye feature has more than one color. ProductsHolder lists
         * one nested product per SKU guid in the hair dye set.
         */
        PRODUCTS {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.ProductsHolder(inflater.inflate(R.layout.view_item_detail_products, parent, false));
            }
        },
        /**
         * Plain color-and-intensity row. The constructor uses it for MUSTACHE.
         */
        GENERAL_FEATURE {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.ColorBaseHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_SHADOW {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeShadowHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
            }
        },

        EYE_BROW {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeBrowHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyebrow, parent, false));
            }
        },

        /**
         * Eye contact rows use the shape layout, which adds the strength image and size text read
         * by EyeContactHolder.
         */
        EYE_CONTACT {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeContactHolder(inflater.inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },
        /**
         * EYE_LINES, EYE_LASHES, FOUNDATION, BLUSH and DOUBLE_EYELID share the generic parameter
         * layout with GENERAL_FEATURE. They differ only in how their holder fills in the intensity
         * text.
         */
        EYE_LINES {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeLinesHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_LASHES {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeLashesHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        FOUNDATION {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.FoundationHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.WigHolder(inflater.inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.FaceArtHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        FACE_CONTOUR_PATTERN {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.FaceContourPatternHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_contour, parent, false));
            }
        },
        /**
         * Hair dye detail rows use a layout with a two-color thumbnail view in place of the
         * multi-color swatch.
         */
        HAIR_DYE {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.HairDyeColorHolder(inflater.inflate(R.layout.view_item_detail_parameter_hair_dye, parent, false));
            }
        },
        ACCESSORY {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.AccessoryHolder(inflater.inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
            }
        },
        BLUSH {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.BlushHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        DOUBLE_EYELID {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.DoubleEyelidHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.LipstickHolder(inflater.inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
            }
        },
    }

    /**
     * Read-only view of one applied feature, consumed by the holders. Implementations do not
     * support every method: FeatureBase throws UnsupportedOperationException from
     * getDefaultIntensity, getIntensityValue and getLipstickStyle unless a subclass overrides
     * them. Each holder therefore calls only what its feature type provides.
     */
    public interface DetailFeature {
        String getTitle();

        BeautyMode getBeautyMode();

        SkuUnit2.SkuItem<?> getSkuItem();

        Bitmap getThumbnail();

        /**
         * Pairs of points per feature: (0,0)-(1,0.75) from FeatureBase, (0,0)-(1,0.7) for eye
         * shadow and face contour, and (0,0)-(1,1) for wigs and accessories.
         */
        Pair<PointF, PointF> getGradientPoints();

        String getPatternPath();

        String getLabel();

        /**
         * FeatureBase returns the first of getBitmaps(), or null when there is none. Hair dye, hat
         * and hair band supply their own.
         */
        Bitmap getPreviewBitmap();

        List<Bitmap> getBitmaps();

        /**
         * The data edit item's own colors. Compare getColorList, which some features derive from
         * the SKU palette instead.
         */
        List<YMKPrimitiveData.Color> getColors();

        /**
         * Colors shown in swatches and product rows. FeatureBase falls back to getColors(). Blush
         * and lipstick read the palette's colors. Face contour and highlight return at most the
         * one selected color.
         */
        List<YMKPrimitiveData.Color> getColorList();

        SkuMetadata getSkuMetadata();

        String getSkuId();

        String getSkuName();

        /** The SKU's type, as the server names it. */
        String getSkuType();

        /** The path of the SKU's product image. */
        String getProductIcon();

        /**
         * Only EyeContactFeature implements this; it returns the eye contact size truncated to
         * int. Other features throw.
         */
        int getDefaultIntensity();

        int getIntensityValue();

        /**
         * FeatureBase reports true when the SKU metadata is the one SkuManager2.isPerfectSku
         * recognizes. Such features get no product row and are handled differently by
         * IntensityColorsHolder.
         */
        boolean isDisabled();

        SkuMetadata.SkuChoice getSkuDetail();

        DataEditCenter.DataEditItem getDataEditItem();

        YMKPrimitiveData.LipstickStyle.Style getLipstickStyle();

        ItemSubType getSubType();

        DataEditCenter getEditCenter();
    }

    /**
     * Both lists are kept after setItems so isLastInSection can match a row against each section's
     * last element. A section header is inserted at index 0 only when the list already has rows.
     */
    private final List<DetailItem> productItems;
    private final List<DetailItem> detailItems;
    /**
     * Applied by onBindViewHolder to every row except PRODUCT rows, which set their own enabled
     * state from link availability.
     */
    private boolean enabled;

    /**
     * Shows both the product and the detail section.
     */
    public DetailAdapter(Activity c, DataEditCenter editCenter) {
        this(c, editCenter, false);
    }

    /**
     * Builds every row up front, so later changes to the edit center do not reach this adapter
     * without creating a new one. With standAlone set, only the product section is handed to the
     * list.
     */
    public DetailAdapter(Activity c, DataEditCenter editCenter, boolean standAlone) {
        super(c, Arrays.asList(ViewType.values()));
        productItems = new ArrayList<>();
        detailItems = new ArrayList<>();
        enabled = true;

        // Both modes use editCenter.getCopy(). A null editCenter falls back to a new
        // DataEditCenter, which then also supplies the feature list below.
        final DataEditCenter dataEditCenter = editCenter != null ? QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? editCenter.getCopy() : editCenter.getCopy() : new DataEditCenter();
        // The order of this list sets the order of rows within each section.
        List<BeautyMode> features = QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? dataEditCenter.getConsultationFeatures() : dataEditCenter.getAppliedEffects();
        // The hair dye set is carried over explicitly onto the copy. ProductsHolder later reads
        // getHairDyeData().getGuids() from this copy.
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && editCenter != null && editCenter.hasMode(BeautyMode.HAIR_DYE)) {
            dataEditCenter.setHairDyeData(editCenter.getHairDyeData());
        }
        // Most modes yield exactly one item. FACE_CONTOUR yields zero, one or two, one each for
        // the contour and the highlight item, both shown with FACE_CONTOUR_PATTERN.
        for (BeautyMode beautyMode : features) {
            // Holds the items built for the current mode only. It is recreated on each pass so the
            // product and detail decisions below apply to this mode alone.
            Collection<DetailItem> hairDyeDetails = new ArrayList<>();
            // Holds the last feature created for this mode. When FACE_CONTOUR has both items it
            // ends as the highlight feature. When it has neither it stays null and the check below
            // throws.
            DetailFeature baseFeature = null;
            switch (beautyMode) {
            case HAIR_DYE:
                baseFeature = new HairDyeFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.HAIR_DYE, this));
                break;
            case EYE_SHADOW:
                baseFeature = new EyeShadowFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.EYE_SHADOW, this));
                break;
            case WIG:
                baseFeature = new WigFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.WIG, this));
                break;
            case BLUSH:
                baseFeature = new BlushFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.BLUSH, this));
                break;
            case EYE_BROW:
                baseFeature = new EyeBrowFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.EYE_BROW, this));
                break;
            case EYE_CONTACT:
                baseFeature = new EyeContactFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.EYE_CONTACT, this));
                break;
            case EYE_LINES:
                baseFeature = new EyeLinesFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.EYE_LINES, this));
                break;
            case EYE_LASHES:
                baseFeature = new EyeLashesFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.EYE_LASHES, this));
                break;
            // SKIN_TONER is shown with the foundation row and its bundled foundation pattern
            // image.
            case SKIN_TONER:
                baseFeature = new SkinWhitenFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.FOUNDATION, this));
                break;
            case LIP_STICK:
                baseFeature = new LipstickFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.LIPSTICK, this));
                break;
            case DOUBLE_EYELID:
                baseFeature = new DoubleEyelidFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.DOUBLE_EYELID, this));
                break;
            case FACE_CONTOUR:
                if (dataEditCenter.getContourItem() != null) {
                    baseFeature = new FaceContourFeature(dataEditCenter);
                    hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.FACE_CONTOUR_PATTERN, this));
                }
                if (dataEditCenter.getHighlightItem() != null) {
                    baseFeature = new FaceHighlightFeature(dataEditCenter);
                    hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.FACE_CONTOUR_PATTERN, this));
                }
                break;
            case FACE_ART:
                baseFeature = new FaceArtFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.FACE_ART, this));
                break;
            // The five accessory modes (eyewear, necklace, earrings, hat, hair band) all share the
            // ACCESSORY row, which shows only the name and preview.
            case EYE_WEAR:
                baseFeature = new EyewearFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.ACCESSORY, this));
                break;
            case NECKLACE:
                baseFeature = new NecklaceFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.ACCESSORY, this));
                break;
            case EARRINGS:
                baseFeature = new EarringsFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.ACCESSORY, this));
                break;
            case HAT:
                baseFeature = new HatFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.ACCESSORY, this));
                break;
            case HAIR_BAND:
                baseFeature = new HairBandFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.ACCESSORY, this));
                break;
            case MUSTACHE:
                baseFeature = new MustacheFeature(dataEditCenter);
                hairDyeDetails.add(new DetailItem(baseFeature.getTitle(), baseFeature, ViewType.GENERAL_FEATURE, this));
                break;
            // Any mode not listed above aborts construction, so the feature list may hold only
            // these modes.
            default:
                throw new IllegalArgumentException();
            }
            // Features backed by a real SKU are also listed in the product section.
            for (DetailItem item : hairDyeDetails) {
                if (!item.feature.isDisabled()) {
                    // Example: a hair dye set whose edit item holds two colors has
                    // getColorList().size() == 2, so it gets a PRODUCTS row with nested products.
                    // A single-color dye gets a plain PRODUCT row. The new item reuses the same
                    // feature object as the detail row.
                    switch (item.feature.getBeautyMode()) {
                        case HAIR_DYE:
                            if (item.feature.getColorList().size() > 1) {
                                productItems.add(new DetailItem(item.title, item.feature, ViewType.PRODUCTS, this));
                            } else {
                                productItems.add(new DetailItem(item.title, item.feature, ViewType.PRODUCT, this));
                            }
                            break;
                        default:
                            productItems.add(new DetailItem(item.title, item.feature, ViewType.PRODUCT, this));
                            break;
                    }
                }
            }

            // Reached when FACE_CONTOUR had neither a contour nor a highlight item, or when a
            // branch left baseFeature unset.
            if (baseFeature == null) {
                throw new IllegalArgumentException();
            }
            // The choice is made once per mode from baseFeature and applies to every item that
            // mode produced.
            switch (baseFeature.getBeautyMode()) {
                case FACE_ART:
                    // FaceArtFeature.getBitmaps skips patterns missing from PanelDataCenter or
                    // marked hidden in room. If nothing remains, the face art row is dropped from
                    // the details.
                    if (!baseFeature.getBitmaps().isEmpty()) {
                        detailItems.addAll(hairDyeDetails);
                    }
                    break;
                default:
                    // Accessories without a real SKU are left out of the look details.
                    if (baseFeature.isDisabled() || !baseFeature.getBeautyMode().isAccessory()) {
                        detailItems.addAll(hairDyeDetails);
                    }
                    break;
            }
        }
        // Headers go in only after all feature rows are added, so each list's last element stays a
        // feature row for isLastInSection. The product header title is the details_product string.
        if (!productItems.isEmpty()) {
            productItems.add(0, new DetailItem(Globals.getInstance().getString(R.string.details_product), null, ViewType.SECTION_PRODUCT, this));
        }
        if (!detailItems.isEmpty()) {
            // The detail header reads "shop the look" when video consultation is enabled and "look
            // details" otherwise.
            detailItems.add(0, new DetailItem(VideoConsultationUtility.isEnabled() ? AppContext.getContext().getString(R.string.shop_the_look)
                    : AppContext.getContext().getString(R.string.look_details), null, ViewType.SECTION_DETAIL, this));
        }
        // detailItems is still built in standalone mode but is not passed to setItems, so
        // hasDetailSection reports false.
        if (standAlone) {
            setItems(CollectionUtils.concat(productItems));
        } else {
            setItems(CollectionUtils.concat(productItems, detailItems));
        }
    }

    /**
     * Returns the ordinal that matches the factory's position in the list given to the superclass
     * constructor.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).viewType.ordinal();
    }

    /**
     * The call to super runs before bind, and the divider and enabled state are applied after
     * bind.
     */
    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        DetailItem item = getItem(position);
        holder.bind(item);
        // Hides the divider under the last row of each section. Section headers inherit the no-op
        // setDividerVisible from DetailViewHolder.
        holder.setDividerVisible(!isLastInSection(position));
        // PRODUCT rows are skipped because ProductHolder.bind already enables its row only when a
        // purchase or more-info button is visible, and this flag would override that.
        if (getItem(position).viewType != ViewType.PRODUCT) {
            holder.itemView.setEnabled(enabled);
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which is where onBindViewHolder applies the
     * new flag.
     */
    public void setItemsEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Linear scan for the product header. It is present exactly when at least one non-disabled
     * feature produced a product row.
     */
    public boolean hasProductSection() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).viewType == ViewType.SECTION_PRODUCT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan for the detail header. It returns false in standalone mode even when detail rows
     * were built.
     */
    public boolean hasDetailSection() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).viewType == ViewType.SECTION_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by reference (==) against the last element of each backing list. Example: the
     * product list is [header, A, B], so B is last and gets no divider, while A keeps one. Empty
     * lists never match.
     */
    private boolean isLastInSection(int position) {
        DetailItem item = getItem(position);
        if (!productItems.isEmpty() && item == productItems.get(productItems.size() - 1)) {
            return true;
        }
        if (!detailItems.isEmpty() && item == detailItems.get(detailItems.size() - 1)) {
            return true;
        }
        return false;
    }

    /**
     * Base holder whose bind and setDividerVisible do nothing. SectionHolder relies on the no-op
     * divider, and subclasses override bind for their row kind.
     */
    public static class DetailViewHolder extends ItemEventAdapter.BaseViewHolder {
        public DetailViewHolder(View itemView) {
            super(itemView);
        }

        void bind(DetailItem item) {
        }

        void setDividerVisible(boolean visible) {
        }

        /**
         * Base for every holder that shows a feature name. Its layouts must contain
         * details_divider and details_feature_name, because setDividerVisible uses divider without
         * a null check.
         */
        static class FeatureHolder extends DetailViewHolder {
            final View divider;
            final TextView featureName;

            public FeatureHolder(View itemView) {
                super(itemView);
                divider = findView(R.id.details_divider);
                featureName = (TextView) findView(R.id.details_feature_name);
            }

            @Override
            void setDividerVisible(boolean visible) {
                divider.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Detail row for hair dye. It keeps the inherited bind sequence but overrides bindColors,
         * so the colors become a two-image thumbnail instead of being drawn in the MultiColorView.
         * The colors container is hidden on every bind.
         */
        static class HairDyeColorHolder extends ColorBaseHolder {
            private final View twoColorView;
            private final View colorsContainer;

            public HairDyeColorHolder(View itemView) {
                super(itemView);
                twoColorView = findView(R.id.twoColorView);
                colorsContainer = findView(R.id.details_colors_container);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                colorsContainer.setVisibility(View.GONE);
                List<YMKPrimitiveData.Color> colors = item.feature.getColorList();
                // With two or more colors, one intensity figure would not describe the set, so the
                // intensity text is hidden.
                if (!CollectionUtils.isEmpty(colors) && colors.size() > 1) {
                    intensityText.setVisibility(View.GONE);
                }
            }

            @Override
            void bindColors(List<YMKPrimitiveData.Color> colors) {
                // This override does not store colorList, so ColorBaseHolder.getColorAt is never
                // used for hair dye rows. With no colors nothing is drawn.
                if (!CollectionUtils.isEmpty(colors)) {
                    // When every thumbnail already has a cached path, the bitmaps are decoded
                    // right away with no download.
                    if (allColorsCached(colors)) {
                        showThumbnails(colors);
                    } else {
                        // Thumbnails are downloaded first and shown on the main thread.
                        VenusHelper.getInstance().downloadColorThumbnails(colors)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(throwable -> logThumbnailError(throwable))
                                .doFinally(() -> retryThumbnails(colors))
                                .subscribe(RxObservers.from(success -> logThumbnailResult(success)));
                    }
                }
            }

            /**
             * Runs from doFinally, after the download completes or fails. Thumbnails that did
             * reach the cache are still drawn; showThumbnails skips any color that fails to
             * decode.
             */
            private void retryThumbnails(List<YMKPrimitiveData.Color> c) throws Exception {
                showThumbnails(c);
            }

            private static void logThumbnailError(Throwable e) throws Exception {
                Log.error("DetailAdapter", "initHairDyeColorThumbnails failed: ", e);
            }

            private static void logThumbnailResult(Boolean b) throws Exception {
                Log.debug("DetailAdapter", "initHairDyeColorThumbnails success: " + b);
            }

            /**
             * Returns false at the first color whose cached path is empty. An empty iterable
             * returns true.
             */
            static boolean allColorsCached(Iterable<YMKPrimitiveData.Color> colors) {
                for (YMKPrimitiveData.Color color : colors) {
                    if (TextUtils.isEmpty(ImagePathResolver.getCachedPath(color.getThumbnailUrl(), color.getGuid()))) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * One color is drawn on both halves of the TwoColorDrawable. Two colors get one half
             * each. Three or more colors set nothing. The background changes only when every
             * needed file decodes, so a failed decode leaves the previous background in place.
             */
            void showThumbnails(List<YMKPrimitiveData.Color> colors) {
                switch (colors.size()) {
                case 1:
                    Bitmap bitmap1 = BitmapFactory.decodeFile(ImagePathResolver.getCachedPath(colors.get(0).getThumbnailUrl(), colors.get(0).getGuid()));
                    if (bitmap1 != null) {
                        twoColorView.setBackground(new TwoColorDrawable(bitmap1, bitmap1));
                    }
                    break;
                case 2:
                    Bitmap bitmap = BitmapFactory.decodeFile(ImagePathResolver.getCachedPath(colors.get(0).getThumbnailUrl(), colors.get(0).getGuid()));
                    Bitmap bitmap2 = BitmapFactory.decodeFile(ImagePathResolver.getCachedPath(colors.get(1).getThumbnailUrl(), colors.get(1).getGuid()));
                    if (bitmap != null && bitmap2 != null) {
                        twoColorView.setBackground(new TwoColorDrawable(bitmap, bitmap2));
                    }
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Header row. It sets only the title and keeps the no-op divider handling.
         */
        static class SectionHolder extends DetailViewHolder {
            final TextView sectionTitle;
            public SectionHolder(View itemView) {
                super(itemView);
                sectionTitle = (TextView) itemView.findViewById(R.id.details_section_title);
            }

            @Override
            void bind(DetailItem item) {
                sectionTitle.setText(item.title);
            }
        }

        /**
         * Base for eye contact and eyebrow rows, which add a strength image and value. Its
         * intensity text is the feature's own intensity value, for example 60 becomes "60%", not
         * the first color's intensity. The feature must therefore implement getIntensityValue.
         */
        static class ShapeHolder extends ColorBaseHolder {
            final ImageView shapeImage;
            final TextView shapeIntensity;
            public ShapeHolder(View itemView) {
                super(itemView);
                shapeImage = (ImageView) findView(R.id.details_shape_image);
                shapeIntensity = (TextView) findView(R.id.details_shape_intensity);
            }

            /**
             * Binds the same fields in the same order as ColorBaseHolder.bind, without calling
             * super.
             */
            @Override
            void bind(DetailItem item) {
                featureName.setText(item.title);
                patternImage.setImageBitmap(item.feature.getPreviewBitmap());
                bindColors(item.feature.getColorList());
                intensityText.setText(getIntensityText(item.feature));
            }

            @Override
            String getIntensityText(DetailFeature feature) {
                return feature.getIntensityValue() + "%";
            }
        }

        /**
         * Row with a ColorChooserPanel and up to five percentage labels. The panel is built once,
         * in this constructor, from the subclass's createColorButton().
         */
        static abstract class IntensityColorsHolder extends ColorBaseHolder {
            static final List<Integer> intensityIds = ImmutableList.of(
                    R.id.colorIntensity1,
                    R.id.colorIntensity2,
                    R.id.colorIntensity3,
                    R.id.colorIntensity4,
                    R.id.colorIntensity5
            );
            final List<TextView> intensityLabels;
            final View intensityTextContainer;
            final ColorChooserPanel panel;
            public IntensityColorsHolder(View itemView) {
                super(itemView);
                intensityLabels = new ArrayList<>();
                intensityTextContainer = findView(R.id.intensity_text_container);
                // createColorButton runs while the superclass constructor is still executing,
                // before any subclass fields are set. Implementations may therefore use only
                // itemView and inherited state.
                panel = createColorButton().build();
                for (int id : intensityIds) {
                    intensityLabels.add((TextView) findView(id));
                }
            }

            @Override
            void bind(DetailItem item) {
                DetailFeature feature = item.feature;
                featureName.setText(item.title);
                patternImage.setImageBitmap(feature.getPreviewBitmap());
                switch (feature.getBeautyMode()) {
                    case EYE_SHADOW:
                    case HAIR_DYE:
                        if (item.feature.isDisabled()) {
                            bindColors(item.feature.getColorList());
                            intensityTextContainer.setVisibility(View.VISIBLE);
                        } else {
                            panel.setColors(item.feature.getColorList());
                            intensityTextContainer.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        bindColors(item.feature.getColorList());
                        intensityTextContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            void bindColors(List<YMKPrimitiveData.Color> colors) {
                panel.setColors(colors);
                for (int i = 0; i < intensityLabels.size(); i++) {
                    intensityLabels.get(i).setVisibility(i < colors.size() ? View.VISIBLE : View.GONE);
                    intensityLabels.get(i).setText((i < colors.size() ? colors.get(i).getIntensity() : 0) + "%");
                }
            }

            abstract ColorChooserPanel.Builder createColorButton();
        }

        /**
         * Face contour and highlight rows. The panel uses the shine drawable for the active state,
         * with no numbering and no indicators.
         */
        static class FaceContourPatternHolder extends IntensityColorsHolder {
            FaceContourPatternHolder(View itemView) {
                super(itemView);
            }

            @Override
            ColorChooserPanel.Builder createColorButton() {
                Drawable drawablePickerActiveState = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                return new ColorChooserPanel.Builder(itemView)
                        .setActiveDrawable(drawablePickerActiveState)
                        .setIndicatorIds(Collections.<Integer>emptyList());
            }
        }

        /**
         * Eye shadow rows. The panel numbers its buttons, using a separate normal drawable and the
         * shine drawable for the active state.
         */
        static class EyeShadowHolder extends IntensityColorsHolder {
            public EyeShadowHolder(View itemView) {
                super(itemView);
            }

            @Override
            ColorChooserPanel.Builder createColorButton() {
                Drawable drawablePickerActiveState = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                Drawable drawablePickerNumbering = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);
                return new ColorChooserPanel.Builder(itemView)
                        .enableNumbering()
                        .setNormalDrawable(drawablePickerNumbering)
                        .setActiveDrawable(drawablePickerActiveState)
                        .setIndicatorIds(Collections.<Integer>emptyList());
            }
        }

        /**
         * Shows up to three face art pattern thumbnails in fixed slots.
         */
        static class FaceArtHolder extends ColorBaseHolder {
            final ImageView patternImage1;
            final ImageView patternImage2;
            final ImageView patternImage3;
            final List<ImageView> patternImages;

            public FaceArtHolder(View itemView) {
                super(itemView);
                patternImage1 = (ImageView) findView(R.id.details_pattern_image1);
                patternImage2 = (ImageView) findView(R.id.details_pattern_image2);
                patternImage3 = (ImageView) findView(R.id.details_pattern_image3);
                patternImages = Arrays.asList(patternImage1, patternImage2, patternImage3);
            }

            @Override
            void bind(DetailItem item) {
                List<Bitmap> bitmaps = item.feature.getBitmaps();
                featureName.setText(item.title);
                for (int i = 0; i < bitmaps.size(); i++) {
                    setPatternBitmap(i, bitmaps.get(i));
                }
            }

            void setPatternBitmap(int index, Bitmap patternBitmap) {
                patternImages.get(index).setVisibility(View.VISIBLE);
                patternImages.get(index).setImageBitmap(patternBitmap);
            }
        }

        static class FoundationHolder extends ColorBaseHolder {

            public FoundationHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                patternImage.setImageBitmap(AssetUtils.decodeBitmap("assets://makeup/skintoner/pattern_foundation.png"));
                intensityText.setText(item.feature.getIntensityValue() + "%");
            }
        }

        static class EyeLashesHolder extends ColorBaseHolder {

            public EyeLashesHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                intensityText.setText(item.feature.getIntensityValue() + "%");
            }
        }

        static class EyeLinesHolder extends ColorBaseHolder {
            public EyeLinesHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                intensityText.setText(item.feature.getIntensityValue() + "%");
            }
        }

        /**
         * Adds the bundled eye contact strength image. The shape value is getDefaultIntensity(),
         * which is the lens size truncated to int, and the main text is the eye contact intensity.
         */
        static class EyeContactHolder extends ShapeHolder {
            public EyeContactHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                DetailFeature feature = item.feature;
                shapeImage.setImageBitmap(AssetUtils.decodeBitmap("assets://makeup/misc/strenth_eyecontact.png"));
                shapeIntensity.setText(feature.getDefaultIntensity() + "%");
                intensityText.setText(feature.getIntensityValue() + "%");

            }
        }

        /**
         * Eyebrow row, which switches between a single shape strength and separate arch, shape and
         * thickness values.
         */
        static class EyeBrowHolder extends ShapeHolder {
            final TextView patternText;
            final TextView archIntensity;
            final TextView shapeIntensityText;
            final TextView thickIntensity;
            public EyeBrowHolder(View itemView) {
                super(itemView);
                patternText = (TextView) findView(R.id.details_pattern_text);
                archIntensity = (TextView) findView(R.id.arch_intensity);
                shapeIntensityText = (TextView) findView(R.id.shape_intensity);
                thickIntensity = (TextView) findView(R.id.thick_intensity);
            }

            @SuppressLint("SetTextI18n")
            @Override
            void bind(DetailItem item) {
                super.bind(item);
                // The cast holds because the constructor builds EYE_BROW rows only from
                // EyeBrowFeature.
                EyeBrowFeature feature = (EyeBrowFeature) item.feature;
                // For the "Eyebrow_general" pattern the preview set by super is cleared and the
                // "original" text shown instead. For any other pattern the preview is set and the
                // text emptied.
                patternImage.setImageBitmap(feature.isEyebrowGeneral() ? null : item.feature.getPreviewBitmap());
                patternText.setText(feature.isEyebrowGeneral() ? AppContext.getContext().getString(R.string.common_original) : "");
                shapeImage.setImageBitmap(AssetUtils.decodeBitmap("assets://makeup/misc/strenth_eyebrowahape.png"));
                // getIntensityMax returns the eyebrow shape value, the same number
                // getShapeIntensity gives the shape label.
                shapeIntensity.setText(feature.getIntensityMax() + "%");
                archIntensity.setText(AppContext.getContext().getString(R.string.eyebrow_arch) + " " + feature.getArchIntensity() + "%");
                shapeIntensityText.setText(AppContext.getContext().getString(R.string.beautifier_shape) + " " + feature.getShapeIntensity() + "%");
                thickIntensity.setText(AppContext.getContext().getString(R.string.eyebrow_thickness) + " " + feature.getThickIntensity() + "%");
                // When isThreeD() is true the single shape image and value are hidden and the
                // three arch, shape and thickness labels shown. Otherwise it is the other way
                // round.
                shapeImage.setVisibility(feature.isShapeHidden() ? View.GONE : View.VISIBLE);
                shapeIntensity.setVisibility(feature.isShapeHidden() ? View.GONE : View.VISIBLE);
                archIntensity.setVisibility(feature.isShapeHidden() ? View.VISIBLE : View.GONE);
                shapeIntensityText.setVisibility(feature.isShapeHidden() ? View.VISIBLE : View.GONE);
                thickIntensity.setVisibility(feature.isShapeHidden() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Lipstick row. It adds a two-color gradient for non-solid styles and a mask image that is
         * tinted for holographic lipsticks.
         */
        static class LipstickHolder extends ColorBaseHolder {
            private final TintableImageView colorMask;
            private final View glossMask;

            public LipstickHolder(View itemView) {
                super(itemView);
                colorMask = (TintableImageView) findView(R.id.colorItemMask);
                glossMask = findView(R.id.colorGlossMask);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                DetailFeature feature = item.feature;
                patternImage.setImageBitmap(feature.getPreviewBitmap());
                intensityText.setText(item.feature.getIntensityValue() + "%");
                bindGradient(item.feature.getColorList(), item.feature.getLipstickStyle());
                // The cast holds because LIPSTICK rows are built only from LipstickFeature. The
                // palette guid and pattern guid choose the mask.
                LipstickFeature lipstickFeature = (LipstickFeature) feature;
                setColorsFromLipstick(lipstickFeature.getDataEditItem().getPaletteGuid(), lipstickFeature.getDataEditItem().getPatternGuid(), item);
            }

            /**
             * Receives the palette guid as skuId and the pattern guid as typeId. If either is
             * empty it returns without touching the mask or gloss, so a reused holder keeps its
             * previous images.
             */
            void setColorsFromLipstick(String skuId, String typeId, DetailItem item) {
                Activity c = item.adapter.getActivity();
                if (TextUtils.isEmpty(skuId) || TextUtils.isEmpty(typeId)) {
                    return;
                } else {
                    String iconImage = YMKPrimitiveData.LipstickType.fromName(typeId).getThumbnailPath();
                    BitmapDrawable maskBitmap = ImageLoader2.with(c).load(iconImage);
                    // A holographic type is tinted only when its mask loaded. It uses the
                    // palette's color, or DEFAULT_COLOR when PanelDataCenter returns the EMPTY
                    // sentinel, and the gloss overlay is shown. Any other type, or a missing mask,
                    // hides the gloss and shows the mask untinted, which is empty when the load
                    // returned null.
                    if (YMKPrimitiveData.isHolographic(typeId) && maskBitmap != null) {
                        PanelDataSource.PanelDataState.PaletteInfo paletteInfo = PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), skuId);
                        int defaultColor = paletteInfo != PanelDataSource.PanelDataState.EMPTY ? paletteInfo.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
                        setMaskBitmap(maskBitmap.getBitmap(), defaultColor);
                        BitmapDrawable glossBitmap = ImageLoader2.with(c).load(YMKPrimitiveData.getGlossMaskPath());
                        setGlossBitmap(glossBitmap != null ? glossBitmap.getBitmap() : null);
                    } else {
                        hideGloss();
                        setMaskBitmapOnly(maskBitmap != null ? maskBitmap.getBitmap() : null);
                    }
                }
            }

            /**
             * The null checks on the mask and gloss views let this holder bind even when the
             * layout lacks them.
             */
            void setMaskBitmap(Bitmap bitmap, int defaultColor) {
                if (colorMask != null) {
                    colorMask.setImageBitmap(bitmap);
                    colorMask.setColorFilter(ColorStateList.valueOf(defaultColor));
                }
            }

            void setMaskBitmapOnly(Bitmap bitmap) {
                if (colorMask != null) {
                    // clearTint removes any holographic tint left from an earlier bind of this
                    // reused holder.
                    colorMask.setImageDrawable(new BitmapDrawable(colorMask.getContext().getResources(), bitmap));
                    colorMask.clearTint();
                }
            }

            void setGlossBitmap(Bitmap bitmap) {
                if (glossMask != null) {
                    glossMask.setBackground(new BitmapDrawable(glossMask.getContext().getResources(), bitmap));
                    glossMask.setVisibility(View.VISIBLE);
                }
            }

            void hideGloss() {
                if (glossMask != null) {
                    glossMask.setVisibility(View.GONE);
                }
            }
        }

        static class DoubleEyelidHolder extends ColorBaseHolder {
            public DoubleEyelidHolder(View itemView) {
                super(itemView);
            }
            @Override
            void bind(DetailItem item) {
                super.bind(item);
                intensityText.setText(item.feature.getIntensityValue() + "%");
            }
        }

        /**
         * Shared base for parameter rows. bind sets the name, the preview, the colors through
         * bindColors and the intensity text. Subclasses override getIntensityText or bindColors,
         * or rebind after super.
         */
        static class ColorBaseHolder extends FeatureHolder {
            final TextView intensityText;
            final ImageView patternImage;
            final MultiColorView colors;
            final TwoColorGradientView gradientColors;
            /**
             * The list from the last bindColors call, read by getColorAt. Subclasses that override
             * bindColors do not update it.
             */
            List<YMKPrimitiveData.Color> colorList;

            public ColorBaseHolder(View itemView) {
                super(itemView);
                intensityText = (TextView) findView(R.id.details_intensity);
                patternImage = (ImageView) findView(R.id.details_pattern_image);
                colors = (MultiColorView) findView(R.id.details_colors);
                gradientColors = (TwoColorGradientView) findView(R.id.details_gradient_colors);
            }

            @Override
            void bind(DetailItem item) {
                DetailFeature feature = item.feature;
                featureName.setText(item.title);
                patternImage.setImageBitmap(feature.getPreviewBitmap());
                bindColors(feature.getColorList());
                intensityText.setText(getIntensityText(feature));
            }

            /**
             * Uses the data edit item's colors, not getColorList. Example: the first color has
             * intensity 55, giving "55%". No colors gives "0%".
             */
            String getIntensityText(DetailFeature feature) {
                return (feature.getColors().isEmpty() ? 0 : feature.getColors().get(0).getIntensity()) + "%";
            }

            int getColorAt(int i) {
                return colorList.get(i).getColor();
            }

            /**
             * One color sets a plain background. Two to four colors go to setColors, and three
             * colors pass an extra 0.7F argument. Zero or five or more colors log a warning and
             * leave the view as it was.
             */
            void bindColors(List<YMKPrimitiveData.Color> colors) {
                colorList = colors;
                switch (colorList.size()) {
                case 1:
                    this.colors.setBackgroundColor(getColorAt(0));
                    break;
                case 2:
                    this.colors.setColors(getColorAt(0), getColorAt(1));
                    break;
                case 3:
                    this.colors.setColors(getColorAt(0), getColorAt(1), getColorAt(2), 0.7F);
                    break;
                case 4:
                    this.colors.setColors(getColorAt(0), getColorAt(1), getColorAt(2), getColorAt(3));
                    break;
                default:
                    Log.warn("DetailAdapter", "colors is empty", new IllegalArgumentException());
                }
            }

            void setGradientColors(int color0, int color1) {
                this.gradientColors.setColors(color0, color1);
            }

            /**
             * Uses INVISIBLE, not GONE, so the gradient keeps its space in the layout when hidden.
             */
            void setGradientVisible(boolean visible) {
                this.gradientColors.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Fewer than two colors, or a solid style, hides the gradient. Otherwise it runs from
             * color 0 to color 1. style must be non-null whenever there are two or more colors.
             */
            void bindGradient(List<YMKPrimitiveData.Color> colors, YMKPrimitiveData.LipstickStyle.Style style) {
                if (colors.size() < 2) {
                    setGradientVisible(false);
                    return;
                }
                if (!style.isSolid()) {
                    setGradientColors(colors.get(0).getColor(), colors.get(1).getColor());
                    setGradientVisible(true);
                } else {
                    setGradientVisible(false);
                }
            }
        }

        static class BlushHolder extends ColorBaseHolder {
            public BlushHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                intensityText.setText(item.feature.getIntensityValue() + "%");
            }
        }

        /**
         * Accessory row. It shows only the name and preview, and never calls bindColors or sets an
         * intensity.
         */
        static class AccessoryHolder extends ColorBaseHolder {
            public AccessoryHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                DetailFeature feature = item.feature;
                featureName.setText(item.title);
                patternImage.setImageBitmap(feature.getPreviewBitmap());
            }
        }

        /**
         * Wig row. It shows an inverted intensity and swaps the color swatch for a placeholder on
         * fully colored wigs.
         */
        static class WigHolder extends ColorBaseHolder {
            private View colorsContainer;
            private View intensityPlaceHolder;

            public WigHolder(View itemView) {
                super(itemView);
                colorsContainer = findView(R.id.details_colors_container);
                intensityPlaceHolder = findView(R.id.details_intensity_place_holder);
            }

            @Override
            void bind(DetailItem item) {
                // super.bind already calls the overridden getIntensityText, then bindWigData sets
                // the visibility of the color area.
                super.bind(item);
                intensityText.setText(getIntensityText(item.feature));
                bindWigData(item);
            }

            @Override
            String getIntensityText(DetailFeature feature) {
                // The displayed value is the complement. Example: a stored intensity of 30 shows
                // "70%".
                return (100 - feature.getIntensityValue()) + "%";
            }

            private void bindWigData(DetailItem wig) {
                // Pattern2.EMPTY is the fallback when getSkuItem throws or returns another type.
                // WigFeature returns a Pattern2, so the cast normally succeeds.
                SkuUnit2.Pattern2 dataItem = SkuUnit2.Pattern2.EMPTY;
                try {
                    dataItem = (SkuUnit2.Pattern2) wig.feature.getSkuItem();
                } catch (Exception e) {
                    Log.warn("DetailAdapter", "Wig data item should be a pattern!!!", e);
                }
                // A COLORED wig model hides the color container and shows the intensity
                // placeholder. Any other model does the reverse.
                final boolean isFullyColorWig = dataItem.getData().getWigModelMode() == YMKPrimitiveData.WigModelMode.COLORED;
                colorsContainer.setVisibility(isFullyColorWig ? View.GONE : View.VISIBLE);
                intensityPlaceHolder.setVisibility(isFullyColorWig ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * PRODUCTS row, which lists one nested product per SKU guid in a hair dye set.
         * productAdapter and productItemsList are created on the first bind only. Later binds
         * reattach that same adapter.
         */
        static class ProductsHolder extends FeatureHolder {
            /**
             * Handles a tap on a nested product. The first visible of the purchase and more-info
             * buttons picks the analytics operation, and with neither visible the tap is not
             * handled. Links open in a fixed order: deep link, buy URL, more-info URL, more-info
             * page.
             */
            private final ItemEventAdapter.OnTriggerListener productListener = new ItemEventAdapter.OnTriggerListener() {
                @Override
                public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                    YMKDetailPageEvent.Builder event = null;
                    if (isShown(holder, R.id.details_purchase)) {
                        event = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE);
                    } else if (isShown(holder, R.id.details_more_info)) {
                        event = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.MORE_INFO);
                    } else {
                        return false;
                    }
                    // Reads the product info that bindPosition has already resolved and stored, so
                    // the metadata used here matches what the row shows.
                    ProductItem productItem = productAdapter.getItem(holder.getItemPosition());
                    SkuUnit2.Palette palette = new SkuUnit2.Palette(productItem.productInfo.getInfo().getSkuMetadata(), productItem.productInfo.getKey().skuId);
                    event.setSkuGuid(palette.getGuid()).send();
                    SkuActionHandler action = new SkuActionHandler();
                    if (palette.hasDeepLink()) {
                        action.openDeepLink(productAdapter.getActivity(), palette);
                    } else if (palette.hasBuyUrl()) {
                        action.openBuyUrl(productAdapter.getActivity(), palette);
                    } else if (palette.hasMoreInfoUrl()) {
                        action.openMoreInfo(productAdapter.getActivity(), palette);
                    } else if (palette.hasMoreInfoPage()) {
                        action.openMoreInfoPage(productAdapter.getActivity(), palette);
                    }
                    return true;
                }
                // A missing view counts as not shown.
                boolean isShown(ItemEventAdapter.BaseViewHolder holder, int id) {
                    View view = holder.itemView.findViewById(id);
                    return view != null && view.getVisibility() == View.VISIBLE;
                }
            };
            private ItemListAdapter<ProductItem, ProductItemHolder> productAdapter;
            private List<ProductItem> productItemsList;
            final RecyclerView productsRecycler;
            public ProductsHolder(View itemView) {
                super(itemView);
                productsRecycler = (RecyclerView) findView(R.id.details_products_recycler_view);
            }

            @Override
            void bind(DetailItem item) {
                featureName.setText(item.title);
                // The nested adapter has one view type, 0, and one factory. After super binds a
                // row, bindPosition fills it from productItemsList.
                if (productAdapter == null) {
                    productAdapter = new ItemListAdapter<ProductItem, ProductItemHolder>(item.adapter.getActivity(),
                            Lists.newArrayList(
                                    (ItemEventAdapter.ViewTypeFactory<ProductItemHolder>) (inflater, parent) -> createItemHolder(inflater, parent)
                            )) {
                        @Override
                        public void onBindViewHolder(ProductItemHolder holder, int position) {
                            super.onBindViewHolder(holder, position);
                            holder.bindPosition(position);
                        }

                        @Override
                        public int getItemViewType(int position) {
                            return 0;
                        }
                    };
                    productAdapter.setOnTriggerListener(productListener);
                    productItemsList = new ArrayList<>();
                    // Only HAIR_DYE adds products: one per guid in the hair dye data of the
                    // feature's edit center, the data the constructor carried over. Any other mode
                    // leaves the list empty.
                    switch (item.feature.getBeautyMode()) {
                    case HAIR_DYE:
                        List<String> skuIds = item.feature.getEditCenter().getHairDyeData().getGuids();
                        if (!CollectionUtils.isEmpty(skuIds)) {
                            for (String skuId : skuIds) {
                                productItemsList.add(new ProductItem(item.feature,
                                        new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItemInfo(
                                                new SkuSetProductItemInfoUnit.SkuItemKey(item.feature.getBeautyMode(), skuId))));
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    productAdapter.setItems(productItemsList);
                }
                productsRecycler.setAdapter(productAdapter);
            }

            private ProductItemHolder createItemHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductItemHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
            }

            /**
             * Pairs the owning feature, used for swatch colors, with product info keyed by beauty
             * mode and SKU id.
             */
            public final class ProductItem implements ItemListAdapter.ListItem {
                private final DetailFeature feature;
                private final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItemInfo productInfo;

                public ProductItem(DetailFeature feature,
                                   SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductItemInfo productInfo) {
                    this.feature = feature;
                    this.productInfo = productInfo;
                }
            }

            /**
             * Inner class, so each holder reads the enclosing ProductsHolder's productItemsList.
             */
            class ProductItemHolder extends ItemEventAdapter.BaseViewHolder {
                final ImageView brandImage;
                final TextView brandName;
                final TextView productLongName;
                final TextView shadeLongNameTop;
                final TextView shadeLongName;
                final View purchaseView;
                final View moreInfoView;
                final View productDivider;

                ProductItemHolder(View itemView) {
                    super(itemView);
                    brandImage = (ImageView) findView(R.id.details_brand_image);
                    brandName = (TextView) findView(R.id.details_brand_name);
                    productLongName = (TextView) findView(R.id.details_product_long_name);
                    shadeLongNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                    shadeLongName = (TextView) findView(R.id.details_shade_long_name);
                    purchaseView = findView(R.id.details_purchase);
                    moreInfoView = findView(R.id.details_more_info);
                    productDivider = findView(R.id.details_product_divider);
                    itemView.setBackgroundResource(R.drawable.image_selector_detail_item);
                }

                void bindPosition(int position) {
                    // Every row but the last gets a divider. Example: with three products,
                    // positions 0 and 1 show it and position 2 does not.
                    productDivider.setVisibility(position != (productItemsList.size() - 1) ? View.VISIBLE : View.GONE);
                    ProductItem item = productItemsList.get(position);
                    ProductInfoUtility.SkuDisplayInfo skuDisplayInfo = item.productInfo.getInfo();
                    // Display info is resolved lazily and cached on the item.
                    if (skuDisplayInfo == ProductInfoUtility.SkuDisplayInfo.PERFECT) {
                        skuDisplayInfo = ProductInfoUtility.getSkuDisplayInfo(
                                item.productInfo.getKey().beautyMode, item.productInfo.getKey().skuId);
                        // An unresolved SKU comes back with PERFECT_SKU_METADATA. This is logged
                        // as a warning, but the result is still cached and displayed.
                        if (skuDisplayInfo.getSkuMetadata() == SkuManager2.PERFECT_SKU_METADATA) {
                            Log.warn("DetailAdapter", "The sku id " + item.productInfo.getKey().skuId
                                            + " not in ready Sku.",
                                    new IllegalArgumentException());
                        }
                        item.productInfo.setInfo(skuDisplayInfo);
                    }
                    String brandIconPath = SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.getSeriesImagePath(
                            skuDisplayInfo.getSkuMetadata(), item.productInfo.getKey().beautyMode);
                    if (brandImage != null && !TextUtils.isEmpty(brandIconPath)) {
                        Bitmap bitmap = AssetUtils.decodeBitmap(brandIconPath);
                        if (bitmap != null) {
                            // The brand image keeps the top 75% of the bitmap's height, truncated.
                            // Example: 200 pixels tall keeps 150. An empty path leaves the image's
                            // visibility unchanged.
                            brandImage.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), (int) (bitmap.getHeight() * 0.75)));
                            brandImage.setVisibility(View.VISIBLE);
                        } else {
                            brandImage.setVisibility(View.GONE);
                        }
                    }
                    if (!TextUtils.isEmpty(skuDisplayInfo.getBrandName())) {
                        brandName.setText(skuDisplayInfo.getBrandName());
                        brandName.setVisibility(View.VISIBLE);
                    } else {
                        brandName.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(skuDisplayInfo.getProductName())) {
                        productLongName.setText(skuDisplayInfo.getProductName());
                        productLongName.setVisibility(View.VISIBLE);
                    } else {
                        productLongName.setVisibility(View.GONE);
                    }
                    // The shade name is written to both text views, and the visibility lines at
                    // the end of this method choose which one appears.
                    if (!TextUtils.isEmpty(skuDisplayInfo.getItemName())) {
                        shadeLongNameTop.setText(skuDisplayInfo.getItemName());
                        shadeLongName.setText(skuDisplayInfo.getItemName());
                    } else {
                        shadeLongNameTop.setText("");
                        shadeLongName.setText("");
                    }
                    SkuUnit2.Palette palette = new SkuUnit2.Palette(
                            item.productInfo.getInfo().getSkuMetadata(), item.productInfo.getKey().skuId);
                    // Purchase and more-info are mutually exclusive. Purchase needs a buy URL and
                    // no deep link. More-info covers every other case with a more-info URL, a
                    // more-info page or a deep link. Example: a buy URL plus a deep link shows
                    // only more-info.
                    boolean purchase = palette.hasBuyUrl() && !palette.hasDeepLink();
                    boolean moreInfo = !purchase && (palette.hasMoreInfoUrl() || palette.hasMoreInfoPage() || palette.hasDeepLink());
                    // In consultation mode both buttons also require product info to be enabled
                    // for the consultation.
                    if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                        final boolean isConsultationOn = ConsultationModeUnit.getConsultationItem().isProductInfoEnabled();
                        purchase &= isConsultationOn;
                        moreInfo &= isConsultationOn;
                    }
                    purchaseView.setVisibility(purchase ? View.VISIBLE : View.GONE);
                    moreInfoView.setVisibility(moreInfo ? View.VISIBLE : View.GONE);
                    // A row with no visible button is disabled, so the tap listener is not reached
                    // for it.
                    itemView.setEnabled(purchaseView.getVisibility() == View.VISIBLE
                            || moreInfoView.getVisibility() == View.VISIBLE);
                    // The product at a given position takes the color at the same index in the
                    // feature's color list. Example: position 1 gets colorList[1], drawn in the
                    // first swatch slot. Positions past the list leave the swatch untouched.
                    if (position < item.feature.getColorList().size()) {
                        YMKPrimitiveData.Color color = item.feature.getColorList().get(position);
                        View colorView = findView(ColorChooserPanel.ITEM_IDS.get(0));
                        if (colorView != null) {
                            colorView.setVisibility(View.VISIBLE);
                            ((RoundedColorView) colorView.findViewById(R.id.colorView)).setColor(color.getColor());
                        }
                    }
                    // Nested rows always use the lower shade name line, whatever the color count.
                    shadeLongNameTop.setVisibility(View.GONE);
                    shadeLongName.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Single-SKU product row for any non-disabled feature except a multi-color hair dye.
         */
        static class ProductHolder extends FeatureHolder {
            final ImageView brandImage;
            final TextView brandName;
            final TextView productLongName;
            final TextView shadeLongNameTop;
            final TextView shadeLongName;
            final View purchaseView;
            final View moreInfoView;

            ProductHolder(View itemView) {
                super(itemView);
                brandImage = (ImageView) findView(R.id.details_brand_image);
                brandName = (TextView) findView(R.id.details_brand_name);
                productLongName = (TextView) findView(R.id.details_product_long_name);
                shadeLongNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                shadeLongName = (TextView) findView(R.id.details_shade_long_name);
                purchaseView = findView(R.id.details_purchase);
                moreInfoView = findView(R.id.details_more_info);
            }

            @Override
            void bind(DetailItem item) {
                featureName.setText(item.title);
                brandImage.setImageBitmap(item.feature.getThumbnail());
                // getSkuId returns the SKU metadata's vendor, which fills the brand name.
                // getSkuName prefers the long name and falls back to the short name.
                brandName.setText(item.feature.getSkuId());
                productLongName.setText(item.feature.getSkuName());
                shadeLongNameTop.setText(item.feature.getLabel());
                shadeLongName.setText(item.feature.getLabel());
                SkuUnit2.SkuItem<?> skuItem = item.feature.getSkuItem();
                // The same mutually exclusive purchase or more-info rule and consultation gate as
                // the nested product rows, here read from the feature's SKU item.
                boolean purchase = skuItem.hasBuyUrl() && !skuItem.hasDeepLink();
                boolean moreInfo = !purchase && (skuItem.hasMoreInfoUrl() || skuItem.hasMoreInfoPage() || skuItem.hasDeepLink());
                if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                    final boolean isConsultationOn = ConsultationModeUnit.getConsultationItem().isProductInfoEnabled();
                    purchase &= isConsultationOn;
                    moreInfo &= isConsultationOn;
                }
                purchaseView.setVisibility(purchase ? View.VISIBLE : View.GONE);
                moreInfoView.setVisibility(moreInfo ? View.VISIBLE : View.GONE);
                itemView.setEnabled(purchaseView.getVisibility() == View.VISIBLE
                        || moreInfoView.getVisibility() == View.VISIBLE);
                List<YMKPrimitiveData.Color> colors = item.feature.getColorList();
                // With no colors, the swatch slots and shade name visibility keep whatever they
                // had before.
                if (!CollectionUtils.isEmpty(colors)) {
                    // Slot i shows color i when it exists and is hidden otherwise. Example: two
                    // colors show slots 0 and 1 and hide the rest. Colors beyond the number of
                    // slots are not shown.
                    for (int i = 0; i < ColorChooserPanel.ITEM_IDS.size(); i++) {
                        View colorView = findView(ColorChooserPanel.ITEM_IDS.get(i));
                        if (colorView != null) {
                            if (i < colors.size()) {
                                colorView.setVisibility(View.VISIBLE);
                                ((RoundedColorView) colorView.findViewById(R.id.colorView)).setColor(colors.get(i).getColor());
                            } else {
                                colorView.setVisibility(View.GONE);
                            }
                        }
                    }
                    // More than one color uses the upper shade name line, and a single color uses
                    // the lower one.
                    if (colors.size() > 1) {
                        shadeLongNameTop.setVisibility(View.VISIBLE);
                        shadeLongName.setVisibility(View.GONE);
                    } else {
                        shadeLongNameTop.setVisibility(View.GONE);
                        shadeLongName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Highlight half of FACE_CONTOUR. It shares that mode but reads the highlight item and reports
     * the HIGHLIGHT subtype.
     */
    private static final class FaceHighlightFeature extends FeatureBase {
        FaceHighlightFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_face_highlight).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public Bitmap getThumbnail() {
            // Keeps the top 70% of the palette thumbnail's height, truncated. Example: 100 pixels
            // gives 70. Returns null when the image does not decode.
            Bitmap b = AssetUtils.decodeBitmap(getPatternPath());
            return b != null ? Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                    (int) (b.getHeight() * 0.7)) : null;
        }

        @Override
        public String getPatternPath() {
            return SkuManager2.getInstance().getPaletteThumbnailPath(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                    SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        /**
         * Looks up the item name through the palette sample's own SKU. If that is empty it retries
         * with this feature's SKU and palette guid, not the sample's plain name as FeatureBase
         * does. An unknown palette gives "".
         */
        @Override
        public String getLabel() {
            YMKPrimitiveData.ColorSample sample = PanelDataCenter.getPalette(getDataEditItem().getPaletteGuid());
            if (sample == null) {
                return "";
            }
            String en_US = SkuManager2.getInstance().getItemName(sample.getSkuGuid(), sample.getGuid(),
                    SkuUnit2.isWhiteListed(sample.getSkuGuid()));
            return !TextUtils.isEmpty(en_US) ? en_US
                    : SkuManager2.getInstance().getItemName(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                            SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.HIGHLIGHT;
        }

        @Override
        public DataEditCenter.DataEditItem getDataEditItem() {
            return editCenter.getHighlightItem();
        }

        /**
         * Returns at most the one selected color. Example: three colors with index 1 gives
         * [colors[1]]. An index of -1, or 3 or more, gives an empty list.
         */
        @Override
        public List<YMKPrimitiveData.Color> getColorList() {
            DataEditCenter.ColorEditItem hairDyeGroup = editCenter.getHighlightItem();
            List<YMKPrimitiveData.Color> colors = new ArrayList<>();
            if (!CollectionUtils.isEmpty(hairDyeGroup.getColors()) && hairDyeGroup.getColorIndex() > -1
                    && hairDyeGroup.getColors().size() > hairDyeGroup.getColorIndex()) {
                colors.add(hairDyeGroup.getColors().get(hairDyeGroup.getColorIndex()));
            }
            return colors;
        }
    }

    /**
     * Contour half of FACE_CONTOUR. It mirrors the highlight feature but reads the contour item
     * and reports the CONTOUR subtype.
     */
    private static final class FaceContourFeature extends FeatureBase {

        FaceContourFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_contour_face).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public Bitmap getThumbnail() {
            Bitmap b = AssetUtils.decodeBitmap(getPatternPath());
            return b != null ? Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                    (int) (b.getHeight() * 0.7)) : null;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 0.7f));
        }

        @Override
        public String getPatternPath() {
            return SkuManager2.getInstance().getPaletteThumbnailPath(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                    SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public String getLabel() {
            YMKPrimitiveData.ColorSample sample = PanelDataCenter.getPalette(getDataEditItem().getPaletteGuid());
            if (sample == null) {
                return "";
            }
            String en_US = SkuManager2.getInstance().getItemName(sample.getSkuGuid(), sample.getGuid(),
                    SkuUnit2.isWhiteListed(sample.getSkuGuid()));
            return !TextUtils.isEmpty(en_US) ? en_US
                    : SkuManager2.getInstance().getItemName(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                            SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.CONTOUR;
        }

        @Override
        public DataEditCenter.DataEditItem getDataEditItem() {
            return editCenter.getContourItem();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColorList() {
            DataEditCenter.ColorEditItem hairDyeGroup = editCenter.getContourItem();
            List<YMKPrimitiveData.Color> colors = new ArrayList<>();
            if (!CollectionUtils.isEmpty(hairDyeGroup.getColors()) && hairDyeGroup.getColorIndex() > -1
                    && hairDyeGroup.getColors().size() > hairDyeGroup.getColorIndex()) {
                colors.add(hairDyeGroup.getColors().get(hairDyeGroup.getColorIndex()));
            }
            return colors;
        }
    }

    /**
     * A mustache has no SKU item. Its other values come from FeatureBase through the MUSTACHE data
     * edit item.
     */
    private static final class MustacheFeature extends FeatureBase {
        MustacheFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_mustache).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.MUSTACHE;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return null;
        }
    }

    /**
     * Face art has no SKU item. Its preview is the first of the thumbnails collected by
     * getBitmaps.
     */
    private static final class FaceArtFeature extends FeatureBase {
        FaceArtFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_face_art).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_ART;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return null;
        }

        @Override
        public List<Bitmap> getBitmaps() {
            List<Bitmap> bitmaps = new ArrayList<>();
            for (String skuId : editCenter.getFaceArt().getGuids()) {
                YMKPrimitiveData.Pattern sample = PanelDataCenter.getPattern(skuId);
                if (sample != null && sample.getHiddenInRoom() != YMKPrimitiveData.HiddenInRoom.YES) {
                    bitmaps.add(AssetUtils.decodeBitmap(sample.getThumbnailPath()));
                }
            }
            return bitmaps;
        }
    }

    private static final class BlushFeature extends FeatureBase {
        BlushFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_complexion).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.BLUSH;
        }

        /**
         * Colors come from the SKU palette for the selected palette guid, not from the data edit
         * item.
         */
        @Override
        public List<YMKPrimitiveData.Color> getColorList() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid()).getColors();
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensityValue() {
            return getDataEditItem().getIntensity();
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    /**
     * Hair dye feature. Its preview is always the default SKU set menu icon, cropped like other
     * center-cropped thumbnails.
     */
    private static final class HairDyeFeature extends FeatureBase {
        HairDyeFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_hair_color).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_DYE;
        }

        @Override
        public String getPatternPath() {
            // Falls back to the default menu icon when the SKU has no thumbnail path.
            if (!TextUtils.isEmpty(super.getPatternPath())) {
                return super.getPatternPath();
            }
            return SkuSetUnit.defaultMenuIcon;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            Bitmap bitmap = AssetUtils.decodeBitmap(SkuSetUnit.defaultMenuIcon);
            // Keeps the top 75% of the icon's height. Example: 120 pixels gives 90. A failed
            // decode returns null.
            return usesCenterCrop() && bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    (int) (bitmap.getHeight() * 0.75)) : bitmap;
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    private static final class WigFeature extends FeatureBase {
        WigFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.makeup_mode_hair).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.WIG;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Pattern2(getSkuMetadata(), getDataEditItem().getPatternGuid());
        }

        @Override
        public int getIntensityValue() {
            // Reads intensity from the wig edit item. WigHolder shows it inverted.
            return editCenter.getWig().getIntensity();
        }

        /**
         * The whole SKU thumbnail, with no crop.
         */
        @Override
        public Bitmap getThumbnail() {
            return AssetUtils.decodeBitmap(SkuManager2.getInstance().getSkuThumbnailPath(getSkuMetadata().getGuid(),
                    SkuUnit2.isWhiteListed(getSkuMetadata().getGuid())));
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }

        @Override
        public String getLabel() {
            // The shade name of the selected pattern, or "" when the pattern or its shade info is
            // missing.
            YMKPrimitiveData.Pattern defaultSample = PanelDataCenter.getPattern(getSkuItem().getGuid());
            return (defaultSample == null || defaultSample.getShadeInfo() == null) ? "" : defaultSample.getShadeInfo().getName();
        }
    }

    private static final class EyeShadowFeature extends FeatureBase {
        EyeShadowFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_eye_shadow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_SHADOW;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        /**
         * Keeps the top 70% of the palette thumbnail's height, as the face contour features do.
         */
        @Override
        public Bitmap getThumbnail() {
            Bitmap b = AssetUtils.decodeBitmap(getPatternPath());
            return b != null ? Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                    (int) (b.getHeight() * 0.7)) : null;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 0.7f));
        }

        @Override
        public String getPatternPath() {
            return SkuManager2.getInstance().getPaletteThumbnailPath(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                    SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        /**
         * Falls back to the item name under this feature's SKU and palette guid when the sample's
         * own SKU has none.
         */
        @Override
        public String getLabel() {
            YMKPrimitiveData.ColorSample sample = PanelDataCenter.getPalette(getDataEditItem().getPaletteGuid());
            if (sample == null) {
                return "";
            }
            String en_US = SkuManager2.getInstance().getItemName(sample.getSkuGuid(), sample.getGuid(),
                    SkuUnit2.isWhiteListed(sample.getSkuGuid()));
            return !TextUtils.isEmpty(en_US) ? en_US
                    : SkuManager2.getInstance().getItemName(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                            SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }
    }

    /**
     * Double eyelid has no SKU item. Its intensity comes from the data edit item.
     */
    private static final class DoubleEyelidFeature extends FeatureBase {
        DoubleEyelidFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_eyelid).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return null;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.DOUBLE_EYELID;
        }

        @Override
        public int getIntensityValue() {
            return getDataEditItem().getIntensity();
        }

    }

    private static final class EyeBrowFeature extends FeatureBase {
        EyeBrowFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_BROW;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public boolean isEyebrowGeneral() {
            // Only the exact "Eyebrow_general" pattern guid counts as the general eyebrow, which
            // EyeBrowHolder shows as "original".
            return "Eyebrow_general".equals(getDataEditItem().getPatternGuid());
        }

        @Override
        public int getIntensityMax() {
            return editCenter.getEyebrow().getShape();
        }

        @Override
        public int getIntensityValue() {
            return editCenter.getEyebrow().getIntensity();
        }

        /**
         * True for a 3D eyebrow, which makes EyeBrowHolder show arch, shape and thickness
         * separately.
         */
        public boolean isShapeHidden() {
            return editCenter.getEyebrow().isThreeD();
        }

        public int getShapeIntensity() {
            return editCenter.getEyebrow().getShape();
        }

        public int getArchIntensity() {
            return editCenter.getEyebrow().getHeight();
        }

        public int getThickIntensity() {
            return editCenter.getEyebrow().getThickness();
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    private static final class EyeContactFeature extends FeatureBase {
        EyeContactFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_CONTACT;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Pattern2(getSkuMetadata(), getDataEditItem().getPatternGuid());
        }

        @Override
        public int getDefaultIntensity() {
            // The eye contact size truncated toward zero. Example: 42.9 gives 42.
            return (int) editCenter.getEyeContact().getSize();
        }

        @Override
        public int getIntensityValue() {
            return editCenter.getEyeContact().getIntensity();
        }

        /**
         * Uses the pattern sample, since eye contact selects a pattern rather than a palette. It
         * returns "" when the pattern is unknown.
         */
        @Override
        public String getLabel() {
            YMKPrimitiveData.Pattern sample = PanelDataCenter.getPattern(getDataEditItem().getPatternGuid());
            if (sample == null) {
                return "";
            }
            String en_US = SkuManager2.getInstance().getItemName(sample.getSkuGuid(), sample.getGuid(),
                    SkuUnit2.isWhiteListed(sample.getSkuGuid()));
            return !TextUtils.isEmpty(en_US) ? en_US
                    : SkuManager2.getInstance().getItemName(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                            SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    private static final class EyeLinesFeature extends FeatureBase {
        EyeLinesFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_eye_lines).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LINES;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensityValue() {
            return getDataEditItem().getIntensity();
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    private static final class EyeLashesFeature extends FeatureBase {
        EyeLashesFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_eye_lashes).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LASHES;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensityValue() {
            return getDataEditItem().getIntensity();
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    private static final class LipstickFeature extends FeatureBase {
        LipstickFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_lip_stick).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.LIP_STICK;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensityValue() {
            return getDataEditItem().getIntensity();
        }

        /**
         * Colors come from the SKU palette, so a two-color palette feeds the lipstick gradient.
         */
        @Override
        public List<YMKPrimitiveData.Color> getColorList() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid()).getColors();
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            // A palette with no style entry is looked up by the empty name.
            YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(getDataEditItem().getPaletteGuid());
            return YMKPrimitiveData.LipstickStyle.Style.fromName(
                    lipstickStyle != null ? lipstickStyle.getStyleName() : "");
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    /**
     * Skin toner feature, shown with the foundation row.
     */
    private static final class SkinWhitenFeature extends FeatureBase {
        SkinWhitenFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.beautifier_skin_whiten).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.SKIN_TONER;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Palette(getSkuMetadata(), getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensityValue() {
            return getDataEditItem().getIntensity();
        }

        @Override
        protected boolean usesCenterCrop() {
            return true;
        }
    }

    /**
     * Hair band accessory. Its preview and thumbnail are the band's mask image when there is one.
     */
    private static final class HairBandFeature extends AccessoryFeatureBase {
        HairBandFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.accessories_hair_band).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_BAND;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each dimension in ARGB_8888. Example: a 1024 by 1024 mask
            // loads as 256 by 256. With no mask it falls back to the pattern thumbnail.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final YMKPrimitiveData.Mask mask = editCenter.getHairBand().getMask();
            return mask != null ? BitmapLoader.loadBitmap(Globals.getInstance(),
                    mask.getPath(), options) : super.getPreviewBitmap();
        }

        @Override
        public Bitmap getThumbnail() {
            return getPreviewBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }
    }

    /**
     * Eyewear uses the AccessoryFeatureBase defaults, with the pattern thumbnail as preview.
     */
    private static final class EyewearFeature extends AccessoryFeatureBase {
        EyewearFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.accessories_eyewear).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_WEAR;
        }

    }

    private static final class NecklaceFeature extends AccessoryFeatureBase {
        NecklaceFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.accessories_necklace).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.NECKLACE;
        }

    }

    private static final class EarringsFeature extends AccessoryFeatureBase {
        EarringsFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.accessories_earrings).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EARRINGS;
        }

    }

    /**
     * Hat accessory. Like the hair band, it prefers its mask image, decoded at a quarter size, and
     * otherwise uses the pattern thumbnail.
     */
    private static final class HatFeature extends AccessoryFeatureBase {
        HatFeature(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString2(R.string.accessories_hat).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAT;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final YMKPrimitiveData.Mask mask = editCenter.getHat().getMask();
            return mask != null ? BitmapLoader.loadBitmap(Globals.getInstance(),
                    mask.getPath(), options) : super.getPreviewBitmap();
        }

        @Override
        public Bitmap getThumbnail() {
            return getPreviewBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }
    }

    /**
     * Base for accessories. They are described by a selected pattern rather than a palette, so the
     * SKU item, thumbnail path and label all come from the pattern guid.
     */
    private static abstract class AccessoryFeatureBase extends FeatureBase {
        AccessoryFeatureBase(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public SkuUnit2.SkuItem<?> getSkuItem() {
            return new SkuUnit2.Pattern2(getSkuMetadata(), getDataEditItem().getPatternGuid());
        }

        /**
         * The preview bitmap doubles as the thumbnail, with no crop.
         */
        @Override
        public Bitmap getThumbnail() {
            return getPreviewBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }

        @Override
        public String getPatternPath() {
            return getDefaultPatternPath();
        }

        /**
         * The pattern's shade name, or "" when the pattern or its shade info is missing.
         */
        @Override
        public String getLabel() {
            YMKPrimitiveData.Pattern sample = PanelDataCenter.getPattern(getSkuItem().getGuid());
            return (sample == null || sample.getShadeInfo() == null) ? "" : sample.getShadeInfo().getName();
        }
    }

    /**
     * Default feature built on the edit center passed in. Every lookup goes through
     * getDataEditItem(), which is keyed by getBeautyMode(), so each subclass must return the mode
     * whose item it describes. Intensity, default intensity, eyebrow and lipstick style queries
     * throw unless overridden.
     */
    private static abstract class FeatureBase implements DetailFeature {
        DataEditCenter editCenter;

        FeatureBase(DataEditCenter dataEditCenter) {
            editCenter = dataEditCenter;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // Null when getBitmaps is empty.
            List<Bitmap> bitmaps = getBitmaps();
            return bitmaps.isEmpty() ? null : bitmaps.get(0);
        }

        /**
         * Returns "" when the selected pattern guid has no pattern in PanelDataCenter.
         */
        public String getDefaultPatternPath() {
            YMKPrimitiveData.Pattern sample = PanelDataCenter.getPattern(getDataEditItem().getPatternGuid());
            return sample != null ? sample.getThumbnailPath() : "";
        }

        @Override
        public List<Bitmap> getBitmaps() {
            // A one-element list holding the decoded pattern thumbnail, or an empty list when the
            // pattern is unknown.
            YMKPrimitiveData.Pattern sample = PanelDataCenter.getPattern(getDataEditItem().getPatternGuid());
            return sample != null ? Collections.singletonList(AssetUtils.decodeBitmap(sample.getThumbnailPath())) : Collections.<Bitmap>emptyList();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColors() {
            return getDataEditItem().getColors();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColorList() {
            return getColors();
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return getDataEditItem().getSku();
        }

        @Override
        public String getSkuId() {
            return getSkuMetadata().getVendor();
        }

        @Override
        public String getSkuName() {
            return !TextUtils.isEmpty(getSkuMetadata().getLongName()) ? getSkuMetadata().getLongName() : getSkuMetadata().getName();
        }

        @Override
        public String getSkuType() {
            return getSkuMetadata().getType();
        }

        @Override
        public String getProductIcon() {
            return getSkuMetadata().getThumbnailPath();
        }

        @Override
        public Bitmap getThumbnail() {
            // With center crop on, it keeps the top 75% of the height, truncated. Example: 400 by
            // 101 becomes 400 by 75. Otherwise the bitmap is returned whole, or null if it does
            // not decode.
            Bitmap bitmap = AssetUtils.decodeBitmap(getPatternPath());
            return usesCenterCrop() && bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    (int) (bitmap.getHeight() * 0.75)) : bitmap;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 0.75f));
        }

        @Override
        public String getPatternPath() {
            // The SKU-level thumbnail path, with the whitelist flag for that SKU guid.
            return SkuManager2.getInstance().getSkuThumbnailPath(getSkuMetadata().getGuid(),
                    SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        /**
         * Supported only by features that override it; EyeContactFeature is the one that does.
         */
        @Override
        public int getDefaultIntensity() {
            throw new UnsupportedOperationException();
        }

        /**
         * Only EyeBrowFeature overrides this, and EyeBrowHolder is its only caller.
         */
        public int getIntensityMax() {
            throw new UnsupportedOperationException();
        }

        /**
         * Called by intensity-showing holders. Each feature that reaches one of them overrides it.
         */
        @Override
        public int getIntensityValue() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDisabled() {
            return SkuManager2.isPerfectSku(getSkuMetadata());
        }

        public boolean isEyebrowGeneral() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getLabel() {
            // An unknown palette gives "". An empty SKU item name falls back to the sample's own
            // name.
            YMKPrimitiveData.ColorSample sample = PanelDataCenter.getPalette(getDataEditItem().getPaletteGuid());
            if (sample == null) {
                return "";
            }
            String en_US = SkuManager2.getInstance().getItemName(sample.getSkuGuid(), sample.getGuid(),
                    SkuUnit2.isWhiteListed(sample.getSkuGuid()));
            return !TextUtils.isEmpty(en_US) ? en_US : sample.getName();
        }

        @Override
        public SkuMetadata.SkuChoice getSkuDetail() {
            // Looks up the SKU choice for the feature's SKU and the guid of its SKU item. It
            // therefore needs getSkuItem() to be non-null.
            return SkuManager2.getInstance().getSkuChoice(getSkuMetadata().getGuid(), getSkuItem().getGuid(),
                    SkuUnit2.isWhiteListed(getSkuMetadata().getGuid()));
        }

        /**
         * Resolves strings through the application-wide Globals instance, so features need no
         * Context. Subclasses upper-case the result in Locale.US for titles.
         */
        protected String getString2(int resId) {
            return Globals.getInstance().getString(resId);
        }

        @Override
        public DataEditCenter.DataEditItem getDataEditItem() {
            // Looks up the edit item for this feature's mode. Face contour and highlight override
            // it to pick their own items.
            return editCenter.getItem(getBeautyMode());
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            throw new UnsupportedOperationException("getStyle is not implemented");
        }

        @Override
        public DataEditCenter getEditCenter() {
            return editCenter;
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.NONE;
        }

        /**
         * Subclasses return true to have getThumbnail and the hair dye preview keep only the top
         * 75% of the image.
         */
        protected boolean usesCenterCrop() {
            return false;
        }
    }
}
