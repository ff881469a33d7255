// Stand-in for the maker's com.perfectcorp.model.network.store.QueryProductBySkuResponse: a store
// product as the shop server describes it.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class QueryProductBySkuResponse extends Model {
    public String productId;
    public String productName;
    public String brandName;
    public String imageUrl;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public boolean isBuyable;
    public boolean isAbleToAddToCart;
    /** The product's page in the web store. */
    public String ycsUrl;

    /** Whether the selling price is below the original one. */
    public boolean hasDiscount() {
        try {
            return originalPrice != null && sellingPrice != null
                    && Float.parseFloat(sellingPrice) < Float.parseFloat(originalPrice);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
