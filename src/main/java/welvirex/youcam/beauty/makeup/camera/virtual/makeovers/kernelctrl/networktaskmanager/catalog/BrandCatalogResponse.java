/*
 * Gson models for the brand catalog response, which is a list of brands, each holding a
 * last-modified stamp, a default flag and references to its products. Each product reference
 * carries only a product id and its own last-modified stamp. Every model has a no-argument
 * constructor that sets non-null defaults, which Gson keeps for any key the JSON leaves out. The
 * list getters still guard against null, since a JSON null can overwrite those defaults.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@JsonModel
public final class BrandCatalogResponse extends GsonBaseResponse {

    /**
     * ProductRef type.
     */
    @JsonModel
    public static final class ProductRef {
        private final String productId;

        private final long lastModified;

        ProductRef() {
            this.productId = "";
            this.lastModified = 0;
        }

        /** Get product id. */
        public String getProductId() {
            return this.productId;
        }

        /** Get last modified. */
        public long getLastModified() {
            return this.lastModified;
        }
    }

    /**
     * BrandCatalog type.
     */
    @JsonModel
    public static final class BrandCatalog {

        private final String brandId;

        private final long lastModified;

        private final List<ProductRef> products;

        /**
         * Gson reads this flag from the JSON key "def", not from the field name.
         */
        @SerializedName("def")
        private final boolean isDefault;

        BrandCatalog() {
            this.brandId = "";
            this.lastModified = 0;
            // Default for a brand whose JSON has no product list, so getProducts still returns a
            // list.
            this.products = Collections.emptyList();
            this.isDefault = false;
        }

        /** Get brand id. */
        public String getBrandId() {
            return this.brandId;
        }

        /** Get last modified. */
        public long getLastModified() {
            return this.lastModified;
        }

        /** Get list of products. */
        public List<ProductRef> getProducts() {
            // Returns a read-only view over the parsed list, so callers cannot change the
            // response. A null list, for example from an explicit JSON null, comes back as an
            // empty list, so callers can iterate without checking.
            return products != null ?
                    Collections.unmodifiableList(this.products) : Collections.<ProductRef>emptyList();
        }

        /** Whether this is a default brand. */
        public boolean isDefault() {
            return this.isDefault;
        }

    }

    private final String message;
    /**
     * Despite its name, this holds full BrandCatalog objects, not bare ids; getBrands exposes
     * them.
     */
    private final List<BrandCatalog> brandIds;

    public BrandCatalogResponse() {
        this.message = "";
        this.brandIds = Collections.emptyList();
    }

    /** Get brand entries. */
    public List<BrandCatalog> getBrands() {
        // A null list becomes an empty list; otherwise this is a read-only view of the parsed
        // brands.
        return this.brandIds != null ?
                Collections.unmodifiableList(this.brandIds) : Collections.<BrandCatalog>emptyList();
    }
}
