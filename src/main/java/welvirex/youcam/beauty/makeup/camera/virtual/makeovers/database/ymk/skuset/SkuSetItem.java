/*
 * Holds one link from a SKU set to a SKU and one of that SKU's items by their ids, fixed at
 * construction and only read back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset;

/** One SKU item (a color) of a SKU set. */
public final class SkuSetItem {
    private final String skuSetId;
    private final String skuGuid;
    private final String skuItemGuid;

    /**
     * No id is checked, so null or empty values are kept as given.
     */
    public SkuSetItem(String skuSetId, String skuGuid, String skuItemGuid) {
        this.skuSetId = skuSetId;
        this.skuGuid = skuGuid;
        this.skuItemGuid = skuItemGuid;
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getSkuItemGuid() {
        return skuItemGuid;
    }
}
