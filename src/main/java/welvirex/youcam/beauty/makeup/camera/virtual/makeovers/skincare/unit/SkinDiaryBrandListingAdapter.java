/*
 * Shows brand icons in a list framed by a spacer row at the top and one at the bottom. The
 * constructor computes both spacer heights from the given offsets and the screen height, and
 * stores them in static fields. The ViewType factories read those fields when they create spacer
 * views. Each brand row loads its icon, shows an indicator only at the selected position, and
 * draws a border chosen by the score. updateBrands rebuilds the rows with the same spacer heights.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

public final class SkinDiaryBrandListingAdapter extends ItemListAdapter<SkinDiaryBrandListingAdapter.ListItem, SkinDiaryBrandListingAdapter.BaseViewHolder> {


    /**
     * Pixel offsets supplied by the caller. They are used only in the constructor to size the two
     * spacer rows.
     */
    public static class LayoutMetrics {
        int topOffset;
        int bottomOffset;
        int footerOffset;

        public LayoutMetrics(int topOffset, int bottomOffset, int footerOffset) {
            this.topOffset = topOffset;
            this.bottomOffset = bottomOffset;
            this.footerOffset = footerOffset;
        }
    }

    /**
     * Static because the ViewType factories have no adapter reference. It is shared by all
     * instances, so the last adapter constructed sets it.
     */
    private static int topPaddingHeight;

    private static int bottomPaddingHeight;

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The selection flag drives the indicator visibility in BrandViewHolder.
        holder.bind(getActivity(), getItem(position), getSelectedPosition() == position);
    }

    public SkinDiaryBrandListingAdapter(Activity activity, Iterable<SkinCareBrand> brands, LayoutMetrics metrics, SkinCareDaily.Score score) {
        super(activity, Arrays.asList(SkinDiaryBrandListingAdapter.ViewType.values()));

        // Example: topOffset 500 and bottomOffset 200 give a 300 px top spacer.
        topPaddingHeight = metrics.topOffset - metrics.bottomOffset;
        int screenHeight = Globals.getInstance().getResources().getDisplayMetrics().heightPixels;
        float footerHeight = ResourceUtils.getDimension(R.dimen.t70dp);
        // The screen height minus the top offset, a 70dp footer in pixels, and the footer offset.
        // Example: 1920 − 500 − 210 − 100 = 1110 px.
        bottomPaddingHeight = Math.round((screenHeight - metrics.topOffset - footerHeight) - metrics.footerOffset);

        this.buildItems(brands, score);
    }

    @Override
    public int getItemViewType(int pos) {
        // The ordinal indexes ViewType.values(), which is the same list passed to the superclass
        // constructor.
        return this.getItem(pos).viewType.ordinal();
    }

    static class BaseViewHolder extends ItemEventAdapter.BaseViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Empty by default, so spacer rows bind nothing.
         */
        public void bind(Activity activity, ListItem item, boolean visible) {

        }
    }

    static class PaddingViewHolder extends BaseViewHolder {
        PaddingViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class BrandViewHolder extends BaseViewHolder {
        /**
         * Field initializers run after super(itemView), so findView can already search the
         * inflated item.
         */
        final ImageView iconView = (ImageView) findView(R.id.brandIcon);
        final View indicatorView = findView(R.id.brandIndicator);
        final View borderView = findView(R.id.brandBorder);

        BrandViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(Activity activity, SkinDiaryBrandListingAdapter.ListItem item, boolean visible) {
            // The icon URL is the brand's description (see getIconUrl).
            Glide.with(activity).load(Uri.parse(item.getIconUrl())).into(this.iconView);
            this.indicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);

            updateBorder(item);
        }

        private void updateBorder(ListItem item) {
            // The item's score must be non-null here, because switching on a null enum throws
            // NullPointerException. Only spacer items carry a null score, and they never use this
            // holder.
            switch (item.getScore()) {
                case SPOT:
                    this.borderView.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                    break;

                case WRINKLE:
                    this.borderView.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                    break;

                case TEXTURE:
                    this.borderView.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                    break;

                case DARK_CIRCLE:
                    this.borderView.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                    break;

                case ALL:
                    this.borderView.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                    break;
            }
        }

    }


    public enum ViewType implements ItemEventAdapter.ViewTypeFactory<BaseViewHolder> {
        PADDING_TOP {
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = new View(parent.getContext());
                // The height is read when the view is created, so it depends on the static value
                // at that moment.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topPaddingHeight));
                return new SkinDiaryBrandListingAdapter.PaddingViewHolder(view);
            }
        }, BRAND {
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skin_care_brand_image, parent, false);
                return new SkinDiaryBrandListingAdapter.BrandViewHolder(view);
            }
        }, PADDING_BOTTOM {
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomPaddingHeight));
                return new SkinDiaryBrandListingAdapter.PaddingViewHolder(view);
            }
        };

        private ViewType() {
        }
    }


    /**
     * Replaces the whole list: the top spacer, one BRAND row per brand carrying the same score,
     * then the bottom spacer.
     */
    private void buildItems(Iterable<SkinCareBrand> brands, SkinCareDaily.Score score) {
        List<ListItem> items = new ArrayList<>();

        items.add(SkinDiaryBrandListingAdapter.ListItem.topPadding);
        Iterator iterator = brands.iterator();

        while (iterator.hasNext()) {
            SkinCareBrand brand = (SkinCareBrand) iterator.next();
            SkinDiaryBrandListingAdapter.ListItem item = new SkinDiaryBrandListingAdapter.ListItem(ViewType.BRAND, brand, score);
            items.add(item);
        }

        items.add(SkinDiaryBrandListingAdapter.ListItem.bottomPadding);
        this.setItems(items);
    }

    public void updateBrands(Iterable<SkinCareBrand> brands, SkinCareDaily.Score score) {
        this.buildItems(brands, score);
    }

    public static class ListItem implements ItemListAdapter.ListItem {
        /**
         * The shared spacer items use NULL_BRAND and a null score. Only the base holder's empty
         * bind sees them.
         */
        private static final ListItem topPadding = new ListItem(SkinDiaryBrandListingAdapter.ViewType.PADDING_TOP, SkinCareBrand.NULL_BRAND, null);
        private static final ListItem bottomPadding = new ListItem(SkinDiaryBrandListingAdapter.ViewType.PADDING_BOTTOM, SkinCareBrand.NULL_BRAND, null);
        private final ViewType viewType;
        private final SkinCareBrand brand;
        private final SkinCareDaily.Score score;

        private ListItem(ViewType viewType, SkinCareBrand brand, SkinCareDaily.Score score) {
            this.viewType = viewType;
            this.brand = brand;
            this.score = score;
        }

        public String getIconUrl() {
            return this.brand.getDescription();
        }

        public SkinCareBrand getBrand() {
            return this.brand;
        }

        public SkinCareDaily.Score getScore() {
            return this.score;
        }

        public ViewType getViewType() {
            return this.viewType;
        }

    }
}
