package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.app.Activity;

/**
 * Actions a SKU panel can run for one SKU item; each method starts any screen from the given
 * activity.
 */
public interface SkuAction {

    /**
     * Open shopping cart
     */
    void openCart(Activity context, SkuUnit2.SkuItem<?> skuItem);

    /**
     * Open Free sample
     */
    void openFreeSample(Activity context, SkuUnit2.SkuItem<?> skuItem);

    /**
     * Open more info
     */
    void openMoreInfo(Activity context, SkuUnit2.SkuItem<?> skuItem);

    /**
     * Open product page
     */
    void openProductPage(Activity context, SkuUnit2.SkuItem<?> skuItem);

}
