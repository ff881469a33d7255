package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset;

/** A stored SKU set: a product of several SKU items (colors) for one feature, as the server describes it. */
public final class SkuSet {
    public static final SkuSet EMPTY = new SkuSet("", "", "", "", "", "", "", 0, 0L);

    private final String skuSetId;
    private final String type;
    private final String name;
    private final String thumbnail;
    private final String shoppingUrl;
    private final String vendor;
    private final String customerId;
    private final int makeupVersion;
    private final long lastModified;

    public SkuSet(String skuSetId, String type, String name, String thumbnail, String shoppingUrl, String vendor,
                  String customerId, int makeupVersion, long lastModified) {
        this.skuSetId = skuSetId;
        this.type = type;
        this.name = name;
        this.thumbnail = thumbnail;
        this.shoppingUrl = shoppingUrl;
        this.vendor = vendor;
        this.customerId = customerId;
        this.makeupVersion = makeupVersion;
        this.lastModified = lastModified;
    }

    /** A set read from table SkuSet is not deleted: no column marks deleted sets. */
    public boolean isDeleted() {
        return false;
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    /** The feature the set is for (a BeautyMode feature type name). */
    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getShoppingUrl() {
        return shoppingUrl;
    }

    public String getVendor() {
        return vendor;
    }

    public String getCustomerId() {
        return customerId;
    }

    public int getMakeupVersion() {
        return makeupVersion;
    }

    public long getLastModified() {
        return lastModified;
    }

    /** Sets are grouped by series; the server gives none, so each set is a series of its own. */
    public String getSeriesId() {
        return skuSetId;
    }

    /** The set's shown name, thumbnail and shopping link, as they go up with an upload. */
    public Info getInfo() {
        return new Info(name, thumbnail, shoppingUrl);
    }

    @Override
    public String toString() {
        return "SkuSet{" + skuSetId + ", " + type + ", " + name + "}";
    }

    /** The descriptive part of a set: name, thumbnail and shopping link. */
    public static final class Info {
        public final String NAME;
        public final String THUMBNAIL;
        public final String SHOPPING_URL;

        public Info(String name, String thumbnail, String shoppingUrl) {
            this.NAME = name;
            this.THUMBNAIL = thumbnail;
            this.SHOPPING_URL = shoppingUrl;
        }
    }
}
