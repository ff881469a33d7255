/*
 * Lists SKU sets, one row per SkuItem, each wrapping a SkuSetHolder. indexOfSku finds the first
 * row whose SKU set id equals the holder's set id, or returns -1.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.app.Activity;
import android.view.View;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuSetUnit;

public abstract class SkuListAdapter<ITEM extends SkuListAdapter.SkuItem, VH extends SkuListAdapter.SkuViewHolder> extends ItemListAdapter<ITEM, VH> {

    public SkuListAdapter(Activity activity, List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        super(activity, viewTypeFactories);
    }

    public int indexOfSku(SkuSetUnit.SkuSetHolder holder) {
        for (int i = 0; i < items.size(); i++) {
            ITEM skuItem = items.get(i);
            if (skuItem.getSkuId().equals(holder.getSkuSet().getSkuSetId())) {
                return i;
            }
        }
        return -1;
    }

    public static class SkuViewHolder extends BaseViewHolder {
        public SkuViewHolder(View v) {
            super(v);
        }
    }

    public static class SkuItem implements ItemListAdapter.ListItem {

        /**
         * Shared row that wraps EMPTY_HOLDER, as the no-argument constructor builds.
         */
        public static final SkuItem EMPTY = new SkuItem();

        private final SkuSetUnit.SkuSetHolder sku;

        /**
         * Wraps EMPTY_HOLDER, so getSkuId reads that holder's set id.
         */
        public SkuItem() {
            this.sku = SkuSetUnit.SkuSetHolder.EMPTY_HOLDER;
        }

        public SkuItem(SkuSetUnit.SkuSetHolder sku) {
            this.sku = sku;
        }

        public String getSkuId() {
            return sku.getSkuSet().getSkuSetId();
        }

        public SkuSetUnit.SkuSetHolder getSku() {
            return sku;
        }
    }
}
