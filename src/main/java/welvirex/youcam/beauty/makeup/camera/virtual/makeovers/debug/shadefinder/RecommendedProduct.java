/*
 * Carries one shade-finder result as three fixed values, the SKU guid, the item guid and the
 * category, which callers read back through getters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils;

/** A shade the shade finder recommends: the SKU, its item (palette) and the category it was found as. */
public class RecommendedProduct {
    private final String skuGuid;
    private final String itemGuid;
    private final ShadeFinderUtils.ShadeFinderCategory category;

    public RecommendedProduct(String skuGuid, String itemGuid, ShadeFinderUtils.ShadeFinderCategory category) {
        this.skuGuid = skuGuid;
        this.itemGuid = itemGuid;
        this.category = category;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public ShadeFinderUtils.ShadeFinderCategory getCategory() {
        return category;
    }

    /**
     * Builds a one-line text such as RecommendedProduct{skuGuid, itemGuid, category}, with the
     * category shown by its own toString and any null field printed as the word null.
     */
    @Override
    public String toString() {
        return "RecommendedProduct{" + skuGuid + ", " + itemGuid + ", " + category + "}";
    }
}
