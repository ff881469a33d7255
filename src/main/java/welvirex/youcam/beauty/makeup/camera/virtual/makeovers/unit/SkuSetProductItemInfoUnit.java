/*
 * Shows the products that make up the selected SKU set as a list inside a RecyclerView. The outer
 * unit finds the list in a root view and toggles its visibility, and each show reloads the items
 * through the adapter. The adapter takes item keys cached on the selected set holder or, when none
 * are cached, builds one per color reference parsed from the primary pattern's metadata and stores
 * them back on the holder. Display info for each item is looked up on its first bind and kept on
 * the item, and every bind posts a layout freeze that the next load lifts.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ProductInfoUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

public final class SkuSetProductItemInfoUnit {
    /**
     * Stays null, with the adapter, when the root is null or lacks the list view; show and hide
     * then do nothing.
     */
    private RecyclerView recyclerView;
    private SkuSetProductItemInfoAdapter adapter;

    public SkuSetProductItemInfoUnit(@NonNull final Activity activity, @NonNull final BeautyMode currentBeautyMode, @Nullable final View root, @NonNull final SkuSetUnit skuSetUnit, boolean showBrandName) {
        if (root == null) {
            return;
        }

        this.recyclerView = (RecyclerView) root.findViewById(R.id.skuSetItemsInfo);
        if(this.recyclerView != null){
            this.adapter = new SkuSetProductItemInfoAdapter(activity, this.recyclerView, currentBeautyMode, skuSetUnit, showBrandName);
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Compares by identity, so only a different SkuSetUnit instance counts, whatever its content.
     */
    public boolean isDifferentHolder(final SkuSetUnit skuSetUnit) {
        return this.adapter.skuSetUnit != skuSetUnit;
    }

    /**
     * Items are reloaded on every show, so a new selection in skuSetUnit appears here.
     */
    public void show(){
        if(this.recyclerView != null) {
            this.recyclerView.setVisibility(View.VISIBLE);

            this.adapter.loadItems();
        }
    }

    public void hide(){
        if(this.recyclerView != null) {
            this.recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Single view type; items are ProductItemInfo entries keyed by beauty mode and SKU id.
     */
    public static final class SkuSetProductItemInfoAdapter extends ItemListAdapter<SkuSetProductItemInfoAdapter.ProductItemInfo, SkuSetProductItemInfoAdapter.ProductItemViewHolder> {
        private final SkuSetUnit skuSetUnit;
        private final BeautyMode beautyMode;
        private final boolean showBrandName;
        private final RecyclerView recyclerView;

        /**
         * Loads right away, so the list is filled at construction and again on every show.
         */
        SkuSetProductItemInfoAdapter(@NonNull final Activity activity, @NonNull final RecyclerView recyclerView, @NonNull final BeautyMode currentBeautyMode, @NonNull final SkuSetUnit skuSetUnit, boolean showBrandName) {
            super(activity, Arrays.asList(ViewType.values()));
            this.skuSetUnit = skuSetUnit;
            this.beautyMode = currentBeautyMode;
            this.showBrandName = showBrandName;
            this.recyclerView = recyclerView;

            loadItems();
        }

        /**
         * Unfreezes first, because each bind leaves the layout frozen and a frozen RecyclerView
         * puts off laying out new items.
         */
        void loadItems(){
            this.recyclerView.setLayoutFrozen(false);
            loadSkuSetItems(this.beautyMode, this.skuSetUnit);
        }

        @Override
        public final void onBindViewHolder(@NonNull final ProductItemViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            bindItem(holder, this.getItem(position));
        }

        /**
         * PERFECT marks info that is not yet resolved: the first bind looks it up for the key and
         * stores it on the item, so later binds reuse it. A lookup that returns the placeholder
         * metadata is logged as an error but still shown.
         */
        public void bindItem(@NonNull final ProductItemViewHolder itemHolder, @NonNull final ProductItemInfo item) {
            ProductInfoUtility.SkuDisplayInfo skuDisplayInfo = item.getInfo();
            if(skuDisplayInfo == ProductInfoUtility.SkuDisplayInfo.PERFECT) {
                skuDisplayInfo = ProductInfoUtility.getSkuDisplayInfo(item.getKey().beautyMode, item.getKey().skuId);
                if (skuDisplayInfo.getSkuMetadata() == SkuManager2.PERFECT_SKU_METADATA) {
                    Log.error("SkuSetProductItemInfoUnit", "The sku id "+item.getKey().skuId+" not in ready Sku.", new IllegalArgumentException());
                }

                item.setInfo(skuDisplayInfo);
            }

            itemHolder.itemView.setVisibility(View.VISIBLE);
            this.applyDisplayInfo(itemHolder, item, skuDisplayInfo);

            // Queued through AppContext rather than applied during the bind; loadItems lifts it
            // again.
            AppContext.post(this::freezeLayout);
        }

        private void freezeLayout() {
            recyclerView.setLayoutFrozen(true);
        }

        /**
         * Each text view is shown only when its value is non-empty, the brand only when
         * showBrandName is also set; hidden views use GONE so they take no space.
         */
        private void applyDisplayInfo(@NonNull final ProductItemViewHolder itemHolder, @NonNull final ProductItemInfo item, @NonNull final ProductInfoUtility.SkuDisplayInfo skuDisplayInfo) {
            if(this.showBrandName && !TextUtils.isEmpty(skuDisplayInfo.getBrandName())){
                itemHolder.brandNameView.setText(skuDisplayInfo.getBrandName());
                itemHolder.brandNameView.setVisibility(View.VISIBLE);
            }else{
                itemHolder.brandNameView.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(skuDisplayInfo.getProductName())){
                itemHolder.productNameView.setText(skuDisplayInfo.getProductName());
                itemHolder.productNameView.setVisibility(View.VISIBLE);
            }else{
                itemHolder.productNameView.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(skuDisplayInfo.getItemName())){
                itemHolder.itemNameView.setText(skuDisplayInfo.getItemName());
                itemHolder.itemNameView.setVisibility(View.VISIBLE);
            }else{
                itemHolder.itemNameView.setVisibility(View.GONE);
            }

            // Built-in SKUs take the feature template image, others the SKU's own image.
            String seriesImagePath = getSeriesImagePath(skuDisplayInfo.getSkuMetadata(), item.getKey().beautyMode);
            // An empty path or an image that cannot be loaded hides the logo view.
            if(itemHolder.seriesLogoView != null) {
                BitmapDrawable logoDrawable = TextUtils.isEmpty(seriesImagePath) ? null : ImageLoader2.with(getActivity()).load(seriesImagePath);
                if(logoDrawable != null && logoDrawable.getBitmap() != null) {
                    // The height is truncated after scaling: a 200x81 bitmap is cropped to 200x60,
                    // since 81 * 0.75 = 60.75.
                    Bitmap logoBmp = logoDrawable.getBitmap();
                    // keep only the upper three quarters of the series image
                    itemHolder.seriesLogoView.setImageBitmap(Bitmap.createBitmap(logoBmp, 0, 0, logoBmp.getWidth(), (int) (logoBmp.getHeight() * 0.75)));

                    itemHolder.seriesLogoView.setVisibility(View.VISIBLE);
                }else {
                    itemHolder.seriesLogoView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Built-in SKUs resolve to the template of the feature mode for the beauty mode; others to
         * the SKU image found by GUID and by the category SkuUnit2 derives from that GUID.
         */
        public static String getSeriesImagePath(@NonNull final SkuMetadata metadata, @NonNull final BeautyMode beautyMode){
            if(SkuManager2.isBuiltinSku(metadata)){
                return SkuTemplateUtils.getTemplatePath(getFeatureMode(beautyMode));
            }else {
                return SkuManager2.getInstance().getSkuImagePath(metadata.getGuid(),
                        SkuUnit2.getCategory(metadata.getGuid()));
            }
        }

        /**
         * Always uses subtype NONE, so only the feature type decides the feature mode.
         */
        static SkuBeautyMode.FeatureMode getFeatureMode(@NonNull final BeautyMode beautyMode){
            return SkuTemplateUtils.getFeatureMode(beautyMode.getFeatureType().toString(), ItemSubType.NONE.getName());
        }

        /**
         * Always the one SKU_SET_ITEM type, whose ordinal indexes the view type list given to the
         * super constructor.
         */
        @Override
        public int getItemViewType(int position) {
            return ViewType.SKU_SET_ITEM.ordinal();
        }

        /**
         * Reuses the items cached on the selected set holder. Otherwise it builds one item per
         * color reference, with the palette GUID as SKU id, from the JSON stored under
         * COLOR_REFERENCES in the primary pattern's metadata. When the pattern, its metadata or
         * the references are missing, an empty list is shown and nothing is cached, so the next
         * load tries again.
         */
        private void loadSkuSetItems(@NonNull final BeautyMode beautyMode, final SkuSetUnit skuSetUnit) {
            final SkuSetUnit.SkuSetHolder skuSetHolder = skuSetUnit.getSelectedSkuSet();
            List<ProductItemInfo> items = skuSetHolder.getItemInfos();
            if(CollectionUtils.isEmpty(items)) {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info is not ready, need prepare items");
                items = new ArrayList<>();
                final SkuSetSupportedPattern primaryPattern = skuSetHolder.getPrimaryPattern();
                if(primaryPattern == null || primaryPattern.getMetadata() == null){
                    Log.debug("SkuSetProductItemInfoUnit", "skuSetHolder.getSkuSetSupportedPatterns() or MetadataMap is null, SkuSetInfo: "+skuSetHolder.getSkuSet(), new NotAnError());
                    this.setItems(items);
                    return;
                }

                final String colorReferenceStr = primaryPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                // A TypeToken gives Gson the element type, so it builds ColorReference objects
                // rather than generic maps.
                List<SkuSetSupportedPattern.ColorReference> colorReferences = GsonBaseResponse.GSON.fromJson(colorReferenceStr, new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>(){}.getType());
                if(CollectionUtils.isEmpty(colorReferences)){
                    Log.debug("SkuSetProductItemInfoUnit", "ColorReferences is empty, SkuSetInfo: "+skuSetHolder.getSkuSet(), new NotAnError());
                    this.setItems(items);
                    return;
                }

                for(SkuSetSupportedPattern.ColorReference colorReference : colorReferences){
                    items.add(new ProductItemInfo(new SkuItemKey(beautyMode, colorReference.paletteGuid)));
                }

                // Cached only after a successful build, so later loads take the other branch and
                // keep the display info already resolved on each item.
                this.setItems(items);
                skuSetHolder.setItemInfos(items);
            }else{
                Log.info("SkuSetProductItemInfoUnit", "The sku items info already exist");
                this.setItems(items);
            }
        }

        /**
         * The inflater argument is not used; the layout is inflated from the parent's context with
         * attachToRoot false, as RecyclerView requires.
         */
        public enum ViewType implements ItemEventAdapter.ViewTypeFactory<ProductItemViewHolder> {
            SKU_SET_ITEM{
                @Override
                public ProductItemViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup) {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.unit_sku_set_product_item_info, viewGroup, false);
                    return new ProductItemViewHolder(view);
                }
            };
        }

        /**
         * The three text views must exist in the layout; the logo view may be missing, which
         * applyDisplayInfo checks.
         */
        static final class ProductItemViewHolder extends ItemEventAdapter.BaseViewHolder {
            final ImageView seriesLogoView;
            final TextView brandNameView;
            final TextView productNameView;
            final TextView itemNameView;

            ProductItemViewHolder(View itemView) {
                super(itemView, false);
                this.seriesLogoView = (ImageView) findView(R.id.imgSeriesProduct);
                this.brandNameView = (TextView) findView(R.id.productBrandName);
                this.productNameView = (TextView) findView(R.id.productName);
                this.itemNameView = (TextView) findView(R.id.productItemName);
            }
        }

        /**
         * Pairs a key with its display info; info starts as PERFECT, which bindItem treats as
         * unresolved, and can be set so the resolved value stays with the cached item.
         */
        public static final class ProductItemInfo implements ItemListAdapter.ListItem {
            @NonNull
            public static final ProductItemInfo EMPTY = new ProductItemInfo();

            @NonNull private ProductInfoUtility.SkuDisplayInfo info = ProductInfoUtility.SkuDisplayInfo.PERFECT;
            @NonNull private final SkuItemKey key;

            ProductItemInfo() {
                key = SkuItemKey.EMPTY;
            }

            public ProductItemInfo(SkuItemKey key) {
                this.key = key;
            }

            @NonNull
            public SkuItemKey getKey() {
                return key;
            }

            @NonNull
            public ProductInfoUtility.SkuDisplayInfo getInfo() {
                return info;
            }

            public void setInfo(@NonNull ProductInfoUtility.SkuDisplayInfo info) {
                this.info = info;
            }
        }
    }

    /**
     * Immutable pair of beauty mode and SKU id used to look up display info; for SKU set items the
     * id is a palette GUID.
     */
    public static final class SkuItemKey {
        @NonNull
        public static final SkuItemKey EMPTY = new SkuItemKey(BeautyMode.UNDEFINED, "");

        @NonNull
        public final BeautyMode beautyMode;
        @NonNull
        public final String skuId;

        public SkuItemKey(@NonNull final BeautyMode beautyMode, @NonNull final String skuId) {
            this.beautyMode = beautyMode;
            this.skuId = skuId;
        }
    }
}
