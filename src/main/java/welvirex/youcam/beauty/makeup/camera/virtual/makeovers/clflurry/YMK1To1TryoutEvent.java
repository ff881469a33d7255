package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures.EventFeature;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * A try-out during a one-to-one video consultation: the live camera try-out with what the user
 * did with the product (tried it, added it to the cart, opened its shop, gift or info page).
 */
public class YMK1To1TryoutEvent extends YMKTryoutEvent {
    public enum Operation {
        TRYOUT("tryout"),
        ADD_CART("add_cart"),
        SHOP_NOW("shop_now"),
        FREE_GIFT("free_gift"),
        MORE_INFO("more_info");

        public final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMK1To1TryoutEvent(EventFeature feature, LiveBaseFragment.PanelButtonController panel, Operation operation) {
        super("YMK_1To1_Tryout", feature, Page.LIVE_CAM);
        params.put("operation", operation.name);
    }
}
