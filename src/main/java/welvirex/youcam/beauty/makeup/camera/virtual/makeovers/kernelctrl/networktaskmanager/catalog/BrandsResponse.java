/*
 * Gson models for the brand-info response, which lists brand entries. Each entry pairs a brand id
 * and last-modified stamp with a payload of name and image. Constructors fill in empty strings and
 * an empty payload, so fields the JSON omits read as empty rather than null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonModel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@JsonModel
public final class BrandsResponse extends GsonBaseResponse {
    /**
     * Brand payload.
     */
    @JsonModel
    public static final class BrandInfo {

        private final String brandId;

        private final String brandName;

        private final String brandImage;

        BrandInfo() {
            this.brandId = "";
            this.brandName = "";
            this.brandImage = "";
        }

        /** Get brand id. */
        public String getBrandId() {
            return this.brandId;
        }

        /** Get brand name. */
        public String getBrandName() {
            return this.brandName;
        }

        /** Get brand image. */
        public String getBrandImage() {
            return this.brandImage;
        }
    }

    /**
     * BrandEntry type.
     */
    @JsonModel
    public static final class BrandEntry {

        private final String brandId;

        /**
         * Holds the brand's display data; its id is held separately on the entry as brandId.
         */
        private final BrandInfo payload;

        private final long lastModified;

        BrandEntry() {
            this.brandId = "";
            // Default payload, so getPayload returns a non-null BrandInfo with empty strings when
            // the JSON omits it.
            this.payload = new BrandInfo();
            this.lastModified = 0;
        }

        /** Get brand id. */
        public String getBrandId() {
            return this.brandId;
        }

        /** Get brand info. */
        public BrandInfo getPayload() {
            return this.payload;
        }


        /** Get last modified. */
        public long getLastModified() {
            return this.lastModified;
        }

    }

    private final List<BrandEntry> brandIds;

    public BrandsResponse() {
        this.brandIds = Collections.emptyList();
    }

    /**
     * Stores the caller's list as-is, without copying it. Because the getter returns a view over
     * it, later changes to that list show through the getter.
     */
    public BrandsResponse(final List<BrandEntry> brandIds) {
        this.brandIds = brandIds;
    }

    /** Get brand entries. */
    public List<BrandEntry> getBrandIds() {
        // A null list, from this constructor or from JSON, becomes an empty list; otherwise
        // callers get a read-only view.
        return this.brandIds != null ?
                Collections.unmodifiableList(this.brandIds) : Collections.<BrandEntry>emptyList();
    }
}
