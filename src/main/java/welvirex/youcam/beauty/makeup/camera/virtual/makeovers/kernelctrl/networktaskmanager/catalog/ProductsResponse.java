/*
 * Gson models for the product-info response, which lists product entries. Each entry wraps a
 * product id, a last-modified stamp and a ProductDetail payload. The payload holds display text,
 * links, prices as numbers and as preformatted strings, availability flags, badges, an age range
 * and optional skin-care score ranges. Most constructors set non-null defaults that Gson keeps for
 * absent keys. The exception is SkinCareScores, whose four ranges stay null unless the JSON
 * supplies them, so callers must check them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@JsonModel
public final class ProductsResponse extends GsonBaseResponse {

    /** Score range. */
    @JsonModel
    public static final class ScoreRange {
        /**
         * When a range object is present but a bound is missing, the bounds default to 0 and 100.
         */
        private final int minScore;
        private final int maxScore;

        ScoreRange() {
            this.minScore = 0;
            this.maxScore = 100;
        }

        /** Get score min. */
        public int getMinScore() {
            return this.minScore;
        }

        /** Get score max. */
        public int getMaxScore() {
            return this.maxScore;
        }
    }

    @JsonModel
    public static final class SkinCareScores {

        /**
         * The four score keys are upper-case in the JSON (SPOT, WRINKLE, TEXTURE, DARK_CIRCLE) and
         * are mapped by these annotations.
         */
        @SerializedName("SPOT")
        private final ScoreRange spot = null;

        @SerializedName("WRINKLE")
        private final ScoreRange wrinkle = null;

        @SerializedName("TEXTURE")
        private final ScoreRange texture = null;

        @SerializedName("DARK_CIRCLE")
        private final ScoreRange darkCircle = null;

        /**
         * Leaves all four ranges null; only keys present in the JSON get filled in.
         */
        SkinCareScores() {}

        public ScoreRange getSpot() {
            return this.spot;
        }

        public ScoreRange getWrinkle() {
            return this.wrinkle;
        }

        public ScoreRange getTexture() {
            return this.texture;
        }

        public ScoreRange getDarkCircle() {
            return this.darkCircle;
        }
    }

    /**
     * Product detail.
     */
    @JsonModel
    public static final class ProductDetail {
        private final String routineId;

        private final String productId;

        private final String productName;

        private final String productDesc;

        private final String brandName;

        private final String brandImageUrl;

        private final String imageUrl;

        private final String detailUrl;

        private final String postUrl;

        private final String findStoreUrl;

        /**
         * The numeric price is kept alongside formattedOriginalPrice, the string ready for
         * display.
         */
        private final float originalPrice;

        private final String formattedOriginalPrice;

        private final float   sellingPrice;

        private final String formattedSellingPrice;

        private final boolean isSoldOut;

        private final boolean isBuyable;

        private final boolean isPriceDisplayed;

        private final String titleOfProductDetailUrl;

        /**
         * The JSON key ends in lower-case "url", unlike the field name, so this annotation is
         * needed for the value to be read.
         */
        @SerializedName("iconTypeOfProductDetailurl")
        private final String iconTypeOfProductDetailUrl;

        private final String productDetailUrl;

        private final List<String> badges;

        /**
         * Together with maxAge, this gives an age range whose defaults, 0 to Integer.MAX_VALUE,
         * put no limit on age.
         */
        private final int minAge;

        private final int maxAge;

        private final SkinCareScores skinCareScore;

        ProductDetail() {
            this.routineId = "";
            this.productId = "";
            this.productName = "";
            this.productDesc = "";
            this.brandName = "";
            this.brandImageUrl = "";
            this.imageUrl = "";
            this.detailUrl = "";
            this.postUrl = "";
            this.findStoreUrl = "";
            this.originalPrice = 0.0f;
            this.formattedOriginalPrice = "";
            this.sellingPrice = 0.0f;
            this.formattedSellingPrice = "";
            // Defaults err toward not selling: a product whose JSON lacks these flags is treated
            // as sold out, not buyable and with its price hidden.
            this.isSoldOut = true;
            this.isBuyable = false;
            this.isPriceDisplayed = false;
            this.titleOfProductDetailUrl = "";
            this.iconTypeOfProductDetailUrl = "";
            this.productDetailUrl = "";
            this.badges = Collections.emptyList();
            this.minAge = 0;
            this.maxAge = Integer.MAX_VALUE;
            // Defaults to an empty SkinCareScores, so getSkinCareScore is non-null when the key is
            // absent, but each of its ranges is still null.
            this.skinCareScore = new SkinCareScores();
        }

        public String getRoutineId() {
            return this.routineId;
        }

        public String getProductId() {
            return this.productId;
        }

        public String getProductName() {
            return this.productName;
        }

        public String getProductDesc() {
            return this.productDesc;
        }

        public String getBrandName() {
            return this.brandName;
        }

        public String getBrandImageUrl() {
            return this.brandImageUrl;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public String getDetailUrl() {
            return this.detailUrl;
        }

        public String getPostUrl() {
            return this.postUrl;
        }

        public String getFindStoreUrl() {
            return this.findStoreUrl;
        }

        public float getOriginalPrice() {
            return this.originalPrice;
        }

        public String getFormattedOriginalPrice() {
            return this.formattedOriginalPrice;
        }


        public float getSellingPrice() {
            return this.sellingPrice;
        }

        public String getFormattedSellingPrice() {
            return this.formattedSellingPrice;
        }

        public boolean isSoldOut() {
            return this.isSoldOut;
        }

        public boolean isBuyable() {
            return this.isBuyable;
        }

        public boolean isPriceDisplayed() {
            return this.isPriceDisplayed;
        }

        public String getTitleOfProductDetailUrl() {
            return this.titleOfProductDetailUrl;
        }

        public String getIconTypeOfProductDetailUrl() {
            return this.iconTypeOfProductDetailUrl;
        }

        public String getProductDetailUrl() {
            return this.productDetailUrl;
        }

        public List<String> getBadges() {
            // A null list becomes an empty list; otherwise callers get a read-only view of the
            // badges.
            return badges != null ? Collections.unmodifiableList(this.badges) : Collections.<String>emptyList();
        }

        public int getMinAge() {
            return this.minAge;
        }

        public int getMaxAge() {
            return this.maxAge;
        }

        public SkinCareScores getSkinCareScore() {
            return this.skinCareScore;
        }

    }

    /**
     * Product info.
     */
    @JsonModel
    public static final class ProductEntry {

        private final String productId;

        private final ProductDetail payload;

        private final long lastModified;

        ProductEntry() {
            this.productId = "";
            // Default payload, so getPayload returns a ProductDetail with the defaults above when
            // the JSON omits it.
            this.payload = new ProductDetail();
            this.lastModified = 0;
        }

        /** Get product id. */
        public String getProductId() {
            return productId;
        }

        /** Get product info. */
        public ProductDetail getPayload() {
            return payload;
        }


        /** Get last modified. */
        public long getLastModified() {
            return lastModified;
        }
    }

    private final List<ProductEntry> productIds;

    public ProductsResponse() {
        this.productIds = Collections.emptyList();
    }

    /**
     * Stores the caller's list without copying it, so later changes to that list show through
     * getProductIds.
     */
    public ProductsResponse(final List<ProductEntry> productIds) {
        this.productIds = productIds;
    }

    /** Get product entries. */
    public List<ProductEntry> getProductIds() {
        // A null list becomes an empty list; otherwise callers get a read-only view.
        return this.productIds != null ?
                Collections.unmodifiableList(this.productIds) : Collections.<ProductEntry>emptyList();
    }
}
