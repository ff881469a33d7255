package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.content.res.Resources;
import android.util.TypedValue;

import com.pf.ymk.model.BeautyMode;

/**
 * The sizes of the SKU series items of a feature's panel: a brand's own (customer) series shows
 * its logo larger than the default series; a compact panel shows both smaller. Every feature uses
 * the same sizes.
 */
public final class SkuResources {
    private static final int DEFAULT_DP = 64;
    private static final int CUSTOMER_DP = 88;
    private static final int COMPACT_DEFAULT_DP = 48;
    private static final int COMPACT_CUSTOMER_DP = 64;

    private static final SkuResources SHARED = new SkuResources();

    private SkuResources() {
    }

    public static SkuResources of(BeautyMode beautyMode) {
        return SHARED;
    }

    public Selector getSelector() {
        return new Selector();
    }

    /** Picks an item size in pixels; compact is off until set. */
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
            return toPixels(compact ? COMPACT_DEFAULT_DP : DEFAULT_DP);
        }

        public int getCustomerSize(boolean compact) {
            return toPixels(compact ? COMPACT_CUSTOMER_DP : CUSTOMER_DP);
        }

        private static int toPixels(int dp) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    Resources.getSystem().getDisplayMetrics()));
        }
    }
}
