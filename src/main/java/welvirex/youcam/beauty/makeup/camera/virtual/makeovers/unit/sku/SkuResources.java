package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The item layouts of the SKU series of a feature's panel (SkuSeriesAdapter inflates the id that the
 * panel's getSeriesItemSize gives): the one-brand series item, in its accessibility form for a
 * compact (auto consultation) panel. A brand's own (customer) series and every feature use the same.
 */
public final class SkuResources {
    private static final SkuResources SHARED = new SkuResources();

    private SkuResources() {
    }

    public static SkuResources of(BeautyMode beautyMode) {
        return SHARED;
    }

    public Selector getSelector() {
        return new Selector();
    }

    /** Picks an item layout; compact is off until set. */
    public static final class Selector {
        private boolean compact;

        public void setCompact(boolean compact) {
            this.compact = compact;
        }

        public int getDefaultSize() {
            return getDefaultSize(compact);
        }

        public int getCustomerSize() {
            return getCustomerSize(compact);
        }

        public int getDefaultSize(boolean compact) {
            return compact ? R.layout.item_live_one_brand_sku_series_accessibility : R.layout.item_live_one_brand_sku_series;
        }

        public int getCustomerSize(boolean compact) {
            return getDefaultSize(compact);
        }
    }
}
