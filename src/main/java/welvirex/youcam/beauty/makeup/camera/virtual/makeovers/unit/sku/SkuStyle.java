/*
 * Holds a SKU style as a value: display name, sort order, thumbnail and preview paths, plus brand
 * fields that only the metadata constructor fills in. Equality and hashing use only order, name
 * and thumbnail path. Two styles that differ just in preview path or brand therefore compare equal
 * and hash alike. DEFAULT is a shared fallback with order -1 and empty paths.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.text.TextUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class SkuStyle {

    final String name;
    final long order;
    final String thumbnailPath;
    final String previewPath;
    /** The brand: its name and customer id (-1 where the style has no brand). */
    private String vendor = "";
    private long customerId = -1L;
    private String customerGuid = "";

    public SkuStyle(String name, long order, String thumbnailPath, String previewPath) {
        this.name = name;
        this.order = order;
        this.thumbnailPath = thumbnailPath;
        this.previewPath = previewPath;
    }

    /**
     * The vendor serves as the style's name. The four-argument constructor leaves the brand fields
     * at "", -1 and "".
     */
    public SkuStyle(SkuMetadata metadata) {
        this(metadata.getVendor(), metadata.getOrder(), metadata.getThumbnailPath(), metadata.getPreviewPath());
        vendor = metadata.getVendor();
        customerId = metadata.getCustomerId();
        customerGuid = metadata.getCustomerGuid();
    }

    /**
     * In consultation mode the preview path is returned in place of the name when it is not empty.
     * For example, consultation mode with previewPath "" still returns name, and outside that mode
     * name is always returned.
     */
    public String getDisplayName() {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? (TextUtils.isEmpty(this.previewPath) ? this.name : this.previewPath) : this.name;
    }

    public String getVendor() {
        return vendor;
    }

    public long getCustomerId() {
        return customerId;
    }

    public String getCustomerGuid() {
        return customerGuid;
    }

    public long getOrder() {
        return this.order;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public String getPreviewPath() {
        return this.previewPath;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SkuStyle that = (SkuStyle) o;

        // Compares exactly the fields hashCode uses, so equal styles always hash alike.
        if (this.order != that.order) return false;
        if (this.name != null ? !this.name.equals(that.name) : that.name != null) return false;
        return this.thumbnailPath != null ? this.thumbnailPath.equals(that.thumbnailPath) : that.thumbnailPath == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit order into 32 bits by XORing its high and low halves, then mixes in
        // name and thumbnail path with factor 31. A null field adds 0.
        int result = (int) (this.order ^ (this.order >>> 32));
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        result = 31 * result + (this.thumbnailPath != null ? this.thumbnailPath.hashCode() : 0);
        return result;
    }

    /**
     * Built during class initialization by calling getString on Globals.getInstance(), so that
     * instance must already exist when SkuStyle is first used.
     */
    public static final SkuStyle DEFAULT = new SkuStyle(Globals.getInstance().getString(R.string.common_perfect_style), -1, "", "");

}
