package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

/** A SKU series (a brand's product line) as the server lists it: its id and its logo's address. */
public final class SkuSeriesInfo {
    private final String id;
    private final String imageUrl;

    public SkuSeriesInfo(String id, String imageUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
