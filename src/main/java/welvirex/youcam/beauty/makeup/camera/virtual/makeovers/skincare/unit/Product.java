/*
 * An immutable suggested product, built in one of three ways. The catalog route (fromEntry) gives
 * it an age range and a score rule for each concern the catalog scores. The acne route (server
 * product) gives it every age, no rules and type ACNE. The copy constructor re-tags either kind
 * with a concern. Callers pick products by calling isForAge and then getScoreRule(type), matching
 * the user's score against the rule when one is present.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog.ProductsResponse;

/** A skin care product that the diary and the acne camera suggest, with the scores it suits. */
public final class Product {
    /** The skin concern a product is shown for. */
    public enum Type {SPOT, WRINKLE, TEXTURE, DARK_CIRCLE, ACNE}

    /** The scores, from min to max, that a product suits for one concern. */
    public static final class ScoreRule {
        /**
         * Both bounds are inclusive; a rule whose min is above its max matches no score.
         */
        private final int min;
        private final int max;

        ScoreRule(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * For min 40 and max 70, scores 40 and 70 match and 71 does not.
         */
        public boolean matches(int score) {
            return score >= min && score <= max;
        }
    }

    private final String id;
    private final String brandId;
    private final String routineId;
    private final String name;
    private final String brandName;
    private final String brandImageUrl;
    private final String imageUrl;
    private final String price;
    private final String actionUrl;
    private final String storeUrl;
    private final String readMoreUrl;
    private final boolean soldOut;
    private final boolean purchasable;
    private final int minAge;
    private final int maxAge;
    /**
     * Unmodifiable when built by fromEntry and empty for acne products; the copy constructor hands
     * the same map instance to the copy.
     */
    private final Map<Type, ScoreRule> scoreRules;
    /**
     * Null for products built by fromEntry until the copy constructor tags them with a concern.
     */
    private final Type type;

    private Product(String id, String brandId, String routineId, String name, String brandName, String brandImageUrl, String imageUrl,
                    String price, String actionUrl, String storeUrl, String readMoreUrl, boolean soldOut, boolean purchasable,
                    int minAge, int maxAge, Map<Type, ScoreRule> scoreRules, Type type) {
        this.id = id;
        this.brandId = brandId;
        this.routineId = routineId;
        this.name = name;
        this.brandName = brandName;
        this.brandImageUrl = brandImageUrl;
        this.imageUrl = imageUrl;
        this.price = price;
        this.actionUrl = actionUrl;
        this.storeUrl = storeUrl;
        this.readMoreUrl = readMoreUrl;
        this.soldOut = soldOut;
        this.purchasable = purchasable;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.scoreRules = scoreRules;
        this.type = type;
    }

    /** The product tagged with the concern it is shown for. */
    public Product(Product product, Type type) {
        // Every field but type comes from the given product, so a catalog product can be listed
        // under several concerns as separate objects.
        this(product.id, product.brandId, product.routineId, product.name, product.brandName, product.brandImageUrl, product.imageUrl,
                product.price, product.actionUrl, product.storeUrl, product.readMoreUrl, product.soldOut, product.purchasable,
                product.minAge, product.maxAge, product.scoreRules, type);
    }

    /** An acne product of the server's answer. */
    public Product(SkinCareDaily.Product product) {
        // An age range of 0 to Integer.MAX_VALUE makes isForAge true for every non-negative age.
        // The empty rule map makes getScoreRule absent for every concern.
        this(product.productId, product.brandId, product.routineId, product.productName, product.brandName, product.brandImageUrl, product.imageUrl,
                product.formattedSellingPrice, product.productDetailUrl, product.findStoreUrl, product.postUrl, product.isSoldOut, product.isBuyable,
                0, Integer.MAX_VALUE, Collections.<Type, ScoreRule>emptyMap(), Type.ACNE);
    }

    /** A product of a brand's catalog, with a rule for each concern whose score range it gives. */
    public static Product fromEntry(ProductsResponse.ProductEntry entry, String brandId) {
        ProductsResponse.ProductDetail detail = entry.getPayload();
        // The catalog may send no scores at all; each putRule call then gets null and the product
        // ends up with no rules.
        ProductsResponse.SkinCareScores scores = detail.getSkinCareScore();
        // ACNE is never given a rule on this path; acne products come through the
        // SkinCareDaily.Product constructor.
        Map<Type, ScoreRule> rules = new EnumMap<>(Type.class);
        putRule(rules, Type.SPOT, scores == null ? null : scores.getSpot());
        putRule(rules, Type.WRINKLE, scores == null ? null : scores.getWrinkle());
        putRule(rules, Type.TEXTURE, scores == null ? null : scores.getTexture());
        putRule(rules, Type.DARK_CIRCLE, scores == null ? null : scores.getDarkCircle());
        // When the catalog says not to show the price, the price becomes the empty string. The
        // type stays null.
        return new Product(entry.getProductId(), brandId, detail.getRoutineId(), detail.getProductName(), detail.getBrandName(),
                detail.getBrandImageUrl(), detail.getImageUrl(), detail.isPriceDisplayed() ? detail.getFormattedSellingPrice() : "",
                detail.getProductDetailUrl(), detail.getFindStoreUrl(), detail.getPostUrl(), detail.isSoldOut(), detail.isBuyable(),
                detail.getMinAge(), detail.getMaxAge(), Collections.unmodifiableMap(rules), null);
    }

    private static void putRule(Map<Type, ScoreRule> rules, Type type, ProductsResponse.ScoreRange range) {
        // A missing range leaves the concern out of the map entirely, so getScoreRule reports
        // absent rather than a rule that matches nothing.
        if (range != null) {
            rules.put(type, new ScoreRule(range.getMinScore(), range.getMaxScore()));
        }
    }

    public Map<Type, ScoreRule> getScoreRules() {
        return scoreRules;
    }

    /**
     * Absent when the product has no rule for the concern, which is always the case for acne
     * products.
     */
    public Optional<ScoreRule> getScoreRule(Type type) {
        return Optional.fromNullable(scoreRules.get(type));
    }

    /**
     * Inclusive: with minAge 20 and maxAge 35, age 35 is accepted and 36 is not.
     */
    public boolean isForAge(int age) {
        return age >= minAge && age <= maxAge;
    }

    public String getId() {
        return id;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getRoutineId() {
        return routineId;
    }

    public String getName() {
        return name;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrice() {
        return price;
    }

    /** The product's page. */
    public String getActionUrl() {
        return actionUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    /** The article about the product's routine. */
    public String getReadMoreUrl() {
        return readMoreUrl;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public boolean isPurchasable() {
        return purchasable;
    }

    public Type getType() {
        return type;
    }
}
