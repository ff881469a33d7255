/*
 * Immutable skin care brand identified only by its id: equality and hash code compare nothing
 * else. Two sentinel instances stand for no brand and for all brands. Other instances are built
 * from a server brand entry plus its catalog, and the entry's id must match the id inside its
 * payload. A null name or description becomes an empty string, and a null id is rejected.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import com.google.common.base.Strings;
import com.google.common.base.Preconditions;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandsResponse.BrandEntry;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandsResponse.BrandInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.BrandCatalogResponse.BrandCatalog;

public final class SkinCareBrand {

    /**
     * The sentinels use reserved id strings and are not preferred. ALL_BRAND reads its localized
     * name from Globals when this class initializes.
     */
    public static final SkinCareBrand NULL_BRAND = new SkinCareBrand("SKIN_CARE_NULL_BRAND_ID", "SKIN_CARE_NULL_BRAND", "", false);
    public static final SkinCareBrand ALL_BRAND = new SkinCareBrand("SKIN_CARE_ALL_BRAND_ID", Globals.getInstance().getString(R.string.all_brands), "", false);

    static SkinCareBrand fromResponse(BrandEntry entry, BrandCatalog catalog) {
        return new SkinCareBrand(entry, catalog);
    }

    private final String id;
    private final String name;
    private final String description;
    private final boolean visible;

    private SkinCareBrand(String id, String name, String description, boolean visible) {
        this.id = Preconditions.checkNotNull(id);
        this.name = Strings.nullToEmpty(name);
        this.description = Strings.nullToEmpty(description);
        this.visible = visible;
    }

    private SkinCareBrand(BrandEntry entry, BrandCatalog catalog) {
        // Throws NullPointerException when the payload or its brand id is null. Throws
        // IllegalArgumentException when the payload id differs from the entry id.
        BrandInfo info = Preconditions.checkNotNull(entry.getPayload()) ;
        id = Preconditions.checkNotNull(info.getBrandId());

        if(!id.equals(entry.getBrandId())) {
            throw new IllegalArgumentException("Server respond wrong ID. id=" + entry.getBrandId() + ", payloadId=" + id);
        }

        name = Strings.nullToEmpty(info.getBrandName());
        // The description field is filled from the payload's brand image value, not from a text
        // field.
        description = Strings.nullToEmpty(info.getBrandImage());
        // A brand is preferred exactly when its catalog reports itself as the default.
        visible = catalog.isDefault();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPreferred() {
        return visible;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        return (that instanceof SkinCareBrand) && this.id.equals(((SkinCareBrand) that).id);
    }
}
