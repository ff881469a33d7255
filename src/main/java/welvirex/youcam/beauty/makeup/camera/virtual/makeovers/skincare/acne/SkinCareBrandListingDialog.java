/*
 * Shows a vertically snapping list of skin care brands above a horizontal strip of products for
 * the selected brand, filtered by the current skin score. The constructor stores the layout inputs
 * and two counter maps, and onCreate wires the views. Each time scrolling becomes idle, the brand
 * under the snap line is selected, its products are fetched through the brand center, and the
 * listener is told whether the score had to fall back to ALL. Selections and newly visible brands
 * are tallied into the caller's maps, which are mutated in place. A click on the full-page view
 * hands the selected brand to the host activity and dismisses the dialog.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareDailyActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.BrandCounter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.Product;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.ProductMenuAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareBrand;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareBrandCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinDiaryBrandListingAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ItemVisibilityTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

import widget.dialogs.BaseDialog;

public final class SkinCareBrandListingDialog extends BaseDialog 
{
    private final LifecycleUtils clickThrottler = new LifecycleUtils();
    private final List<SkinCareBrand> brandList = new ArrayList<>();
    /**
     * Decides which brand row counts as selected: findSnapView returns the row at the snap line
     * set in setupScrollListener.
     */
    private final FinalViewSnapHelper snapScroller = new FinalViewSnapHelper();
    private final int oneDp = ResourceUtils.getDimensionPixelSize(R.dimen.t1dp);
    /**
     * -1 means no row is selected yet, so the first non-negative changeItemPosition call never
     * matches it and always goes through.
     */
    private int selectedPosition = -1;
    private final int peekHeight;
    /**
     * The host activity must be a SkinCareDailyActivity or this cast fails. It reports
     * selectedBrand as it stands, which is the last brand chosen by a tap or a scroll snap.
     */
    private final View.OnClickListener confirmClickListener = clickThrottler.wrap(new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            ((SkinCareDailyActivity) getActivity()).onBrandSelected(SkinCareBrandListingDialog.this.selectedBrand);
            visibleItemTracker.clearRenderedPositions();
            dismiss();
        }
    });
    private final int initialTranslationY;
    private final SkinCareBrandCenter brandCenter;
    private final SkinCareDaily.SkinRecord skinRecord;
    /**
     * Not final because a snap that finds no products switches it to ALL, and nothing switches it
     * back while this dialog lives.
     */
    private SkinCareDaily.Score score;
    private final SelectionListener selectionListener;
    private RecyclerView brandsRecyclerView;
    private ItemVisibilityTracker visibleItemTracker;
    private SkinDiaryBrandListingAdapter brandAdapter;
    private RecyclerView productsRecyclerView;
    private View selectedBrandBorder;
    /**
     * topPadding is set in setupLayout; bottomPadding and scrollOffset are set only in the
     * one-shot layout listener.
     */
    private int topPadding;
    private int bottomPadding;
    private int scrollOffset;
    /**
     * Mirrors whether the user is dragging; snapToPosition does nothing while it is true, so a
     * programmatic snap never fights a finger.
     */
    private boolean isDragging;
    private SkinCareBrand selectedBrand;
    /**
     * Counts brands that became visible when scrolling stopped; caller-owned, and returned as the
     * same instance by getBrandProductMap.
     */
    private final Map<String, BrandCounter> brandProductMap;
    /**
     * Counts brands that were newly selected; caller-owned, and returned as the same instance by
     * getPendingProductMap.
     */
    private final Map<String, BrandCounter> pendingProductMap;

    public SkinCareBrandListingDialog(final Activity activity, final Collection<SkinCareBrand> brands, final SkinCareBrand selectedBrand, final SkinCareBrandCenter
            brandCenter, final SkinCareDaily.Score score, final SkinCareDaily.SkinRecord skinRecord, final int translationY, final Map<String,
            BrandCounter> brandProductMap, final Map<String, BrandCounter> pendingProductMap, final SelectionListener listener)
    {
        super(activity, R.layout.dialog_skin_care_brand_product_listing);
        this.brandList.addAll(brands);
        this.setSelectedBrand(selectedBrand);
        this.initialTranslationY = translationY;
        // Height of 4.7 rows of t70dp plus five t10dp gaps. Example at 3x density: round(210 *
        // 4.7) = 987, plus 5 * 30 = 150, gives 1137 px.
        this.peekHeight = (int) (Math.round(ResourceUtils.getDimensionPixelSize(R.dimen.t70dp) * 4.7) + ResourceUtils.getDimensionPixelSize(R.dimen.t10dp) * 5);
        this.brandCenter = brandCenter;
        this.skinRecord = skinRecord;
        this.score = score;
        this.selectionListener = listener;
        this.brandProductMap = brandProductMap;
        this.pendingProductMap = pendingProductMap;
    }

    private void setSelectedBrand(final SkinCareBrand brand) {
        this.selectedBrand = brand;
    }

    private void saveBrandSelections()
    {
        if (this.visibleItemTracker == null)
        {
            return;
        }
        // Runs on every idle scroll state, so each newly visible position the tracker reports is
        // counted then.
        for (final Integer position : this.visibleItemTracker.collectNewlyVisiblePositions())
        {
            final SkinDiaryBrandListingAdapter.ListItem item = this.brandAdapter.getItem(position);
            // Only brand rows are counted; other adapter view types are skipped.
            if (item.getViewType() == SkinDiaryBrandListingAdapter.ViewType.BRAND)
            {
                BrandCounter.countBrand(brandProductMap, item.getBrand());
            }
        }
    }

    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.brandsRecyclerView = (RecyclerView) this.findViewById(R.id.brandsRecyclerView);
        this.visibleItemTracker = new ItemVisibilityTracker(this.brandsRecyclerView);
        this.productsRecyclerView = (RecyclerView) this.findViewById(R.id.productsRecyclerView);
        this.selectedBrandBorder = this.findViewById(R.id.skinCareSelectedBrandBorder);
        this.setupLayout();
        // setupLayout must run first so topPadding is set; bottomPadding is filled in by the
        // layout listener, which runs after this call.
        this.brandAdapter = new SkinDiaryBrandListingAdapter(this.getActivity(), this.brandList, new SkinDiaryBrandListingAdapter.LayoutMetrics(this.initialTranslationY,
                this.topPadding, this.bottomPadding), this.score);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        this.brandsRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), 1, false));
        this.brandsRecyclerView.setAdapter(this.brandAdapter);
        this.setupBrandClickListener(this.brandAdapter);
        this.setupScrollListener();
        // The adapter position is taken as one more than the brand's index in brandList. If the
        // brand is not in the list, indexOf gives -1 and position 0 is used.
        this.changeItemPosition(this.brandList.indexOf(this.selectedBrand) + 1);
        this.showProducts(this.filterProducts(this.selectedBrand));
        // Confirmation goes only through this click; the snap and tap paths never call
        // onBrandSelected.
        this.findViewById(R.id.fullPage).setOnClickListener(this.confirmClickListener);
    }

    private void setupLayout()
    {
        // Space above the list when the anchor sits lower than the peek area. Example: translation
        // 1500 and peekHeight 1137 give 363; translation 900 gives 0.
        this.topPadding = ((this.initialTranslationY > this.peekHeight) ? (this.initialTranslationY - this.peekHeight) : 0);
        this.findViewById(R.id.skinCareProductDivider).setTranslationY((float) this.initialTranslationY);
        this.productsRecyclerView.setTranslationY((float) this.initialTranslationY);
        // Lifted by 1dp so the border straddles the product divider line.
        this.selectedBrandBorder.setTranslationY((float) (this.initialTranslationY - this.oneDp));
        this.updateBorderBackground();
        // The list paddings can only be computed once the dialog has been laid out.
        this.getContentView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int
                    oldRight, final int oldBottom)
            {
                // Layout passes before the view has a height are ignored, and the listener removes
                // itself on the first sized pass, so the padding is computed once.
                if (bottom > 0)
                {
                    SkinCareBrandListingDialog.this.getContentView().removeOnLayoutChangeListener(this);
                    // Example: height 2000, translation 1500, peekHeight 1137 gives scrollOffset
                    // 1137 + 500 = 1637.
                    SkinCareBrandListingDialog.this.scrollOffset = SkinCareBrandListingDialog.this.peekHeight + (bottom - top - SkinCareBrandListingDialog.this.initialTranslationY);
                    // Algebraically this is initialTranslationY - topPadding - peekHeight. That is
                    // 0 when the translation exceeds peekHeight (2000 - 363 - 1637 = 0 above), and
                    // initialTranslationY - peekHeight otherwise.
                    SkinCareBrandListingDialog.this.bottomPadding = bottom - top - SkinCareBrandListingDialog.this.topPadding - SkinCareBrandListingDialog.this.scrollOffset;
                    SkinCareBrandListingDialog.this.brandsRecyclerView.setPadding(0, SkinCareBrandListingDialog.this.topPadding, 0, SkinCareBrandListingDialog.this.bottomPadding);
                    SkinCareBrandListingDialog.this.brandsRecyclerView.requestLayout();
                }
            }
        });
    }

    private void setupScrollListener()
    {
        this.snapScroller.attachToRecyclerView(this.brandsRecyclerView);
        // Snap line lies half of t72dp below the border's top edge, which sits at
        // initialTranslationY - oneDp.
        this.snapScroller.setSnapPosition(this.initialTranslationY - this.oneDp + ResourceUtils.getDimensionPixelSize(R.dimen.t72dp) / 2);
        this.brandsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            RecyclerView.ViewHolder findCenterViewHolder()
            {
                final View view = SkinCareBrandListingDialog.this.snapScroller.findSnapView(SkinCareBrandListingDialog.this.brandsRecyclerView.getLayoutManager());
                return (view != null) ? SkinCareBrandListingDialog.this.brandsRecyclerView.getChildViewHolder(view) : null;
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState)
            {
                // 0 and 1 are RecyclerView SCROLL_STATE_IDLE and SCROLL_STATE_DRAGGING.
                if (newState == 0)
                {
                    this.snapToCenterBrand();
                    SkinCareBrandListingDialog.this.saveBrandSelections();
                }
                // Updated only after the idle handling, so snapToCenterBrand still sees the
                // previous state's value.
                SkinCareBrandListingDialog.this.isDragging = (newState == 1);
            }

            private void snapToCenterBrand()
            {
                final RecyclerView.ViewHolder viewHolder = this.findCenterViewHolder();
                // With no row at the snap line, nothing changes and the listener is not called.
                if (viewHolder != null)
                {
                    final int position = viewHolder.getLayoutPosition();
                    SkinCareBrandListingDialog.this.changeItemPosition(position);
                    boolean notFound = false;
                    // Products are re-fetched on every idle snap, even when changeItemPosition
                    // returned early because the position did not change.
                    List<Product> filteredProducts = SkinCareBrandListingDialog.this.filterProducts(SkinCareBrandListingDialog.this.selectedBrand);
                    // Without products for the current score, fall back to all scores.
                    if (CollectionUtils.isEmpty(filteredProducts))
                    {
                        notFound = true;
                        SkinCareBrandListingDialog.this.score = SkinCareDaily.Score.ALL;
                        filteredProducts = SkinCareBrandListingDialog.this.filterProducts(SkinCareBrandListingDialog.this.selectedBrand);
                        // The brand list is re-rendered with ALL, and the border switches to the
                        // ALL color to match.
                        SkinCareBrandListingDialog.this.brandAdapter.updateBrands(SkinCareBrandListingDialog.this.brandList, SkinCareBrandListingDialog.this.score);
                        SkinCareBrandListingDialog.this.updateBorderBackground();
                    }
                    SkinCareBrandListingDialog.this.showProducts(filteredProducts);
                    // notFound is true only when the fallback ran on this snap; later snaps
                    // already use ALL and report false.
                    SkinCareBrandListingDialog.this.selectionListener.onSelectionChanged(SkinCareBrandListingDialog.this.selectedBrand, notFound);
                }
            }
        });
    }

    private List<Product> filterProducts(final SkinCareBrand selectedBrand)
    {
        List<Product> filteredProducts = Collections.emptyList();
        // Any score not listed leaves the empty list.
        switch (this.score)
        {
            case SPOT:
                // Each single score passes its matching skin record value together with skinAge.
                filteredProducts = this.brandCenter.getFilteredProducts(selectedBrand.getId(), Product.Type.SPOT, this.skinRecord.skinAge, this.skinRecord.spot);
                break;
            case WRINKLE:
                filteredProducts = this.brandCenter.getFilteredProducts(selectedBrand.getId(), Product.Type.WRINKLE, this.skinRecord.skinAge, this.skinRecord.wrinkle);
                break;
            case TEXTURE:
                filteredProducts = this.brandCenter.getFilteredProducts(selectedBrand.getId(), Product.Type.TEXTURE, this.skinRecord.skinAge, this.skinRecord.texture);
                break;
            case DARK_CIRCLE:
                filteredProducts = this.brandCenter.getFilteredProducts(selectedBrand.getId(), Product.Type.DARK_CIRCLE, this.skinRecord.skinAge, this.skinRecord.darkCircle);
                break;
            case ALL:
                // ALL passes all four record values and uses the sorted lookup instead of the
                // filtered one.
                filteredProducts = this.brandCenter.getSortedProducts(selectedBrand.getId(), this.skinRecord.skinAge, this.skinRecord.spot, this.skinRecord.wrinkle,
                        this.skinRecord.texture, this.skinRecord.darkCircle);
                break;
        }
        return filteredProducts;
    }

    private void showProducts(final List<Product> products)
    {
        // A new adapter and layout manager are built on each call, so the product strip starts
        // over for every selection.
        final ProductMenuAdapter productMenuAdapter = new ProductMenuAdapter(this.getActivity(), products, false, this.score, null, null);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL.
        this.productsRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), 0, false));
        this.productsRecyclerView.setAdapter(productMenuAdapter);
    }

    private void setupBrandClickListener(final SkinDiaryBrandListingAdapter brandAdapter)
    {
        brandAdapter.setOnTriggerListener(SkinDiaryBrandListingAdapter.ViewType.BRAND.ordinal(), new ItemEventAdapter.OnTriggerListener()
        {
            @Override
            public boolean onTrigger(final ItemEventAdapter.BaseViewHolder viewHolder)
            {
                // A tap only moves the selection; the products refresh when the resulting scroll
                // settles into the idle state.
                SkinCareBrandListingDialog.this.changeItemPosition(viewHolder.getLayoutPosition());
                // Returning true consumes the tap.
                return true;
            }
        });
    }

    private void changeItemPosition(final int position)
    {
        Log.debug("SkinCareBrandListingDialog", "changeItemPosition, pos: " + position);
        if (position < 0)
        {
            return;
        }
        // Repeated snaps onto the same row neither re-select nor count it again.
        if (position == this.selectedPosition)
        {
            return;
        }
        this.selectedPosition = position;
        this.brandAdapter.setSelectedPosition(position);
        // The brand comes from the adapter's selected item rather than brandList, which keeps the
        // position offset consistent.
        final SkinCareBrand brand = this.brandAdapter.getSelectedItem().getBrand();
        // Reference comparison. The initial call in onCreate selects the brand already held, so
        // the starting brand is not counted.
        if (this.selectedBrand != brand)
        {
            BrandCounter.countBrand(pendingProductMap, brand);
        }
        this.setSelectedBrand(brand);
        // Runs after the selection is stored, so a skipped snap while dragging still leaves the
        // new brand selected.
        this.snapToPosition(position);
    }

    private void snapToPosition(final int position)
    {
        if (!this.isDragging)
        {
            this.brandsRecyclerView.stopScroll();
            this.snapScroller.snapToPosition(position);
        }
    }

    /**
     * Each score maps to its own border color; any other value keeps the previous background.
     */
    private void updateBorderBackground()
    {
        switch (this.score)
        {
            case SPOT:
                this.selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_red_border);
                break;
            case WRINKLE:
                this.selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_green_border);
                break;
            case TEXTURE:
                this.selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_purple_border);
                break;
            case DARK_CIRCLE:
                this.selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_yellow_border);
                break;
            case ALL:
                this.selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_light_green_border);
                break;
        }
    }

    public Map<String, BrandCounter> getBrandProductMap()
    {
        return brandProductMap;
    }

    public Map<String, BrandCounter> getPendingProductMap()
    {
        return pendingProductMap;
    }

    public interface SelectionListener
    {
        /**
         * fellBackToAllScores is true when this selection found no products for the old score and
         * switched to ALL.
         */
        void onSelectionChanged(final SkinCareBrand brand, final boolean fellBackToAllScores);
    }

}
