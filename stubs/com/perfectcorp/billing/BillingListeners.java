// Stand-in for the maker's com.perfectcorp.billing.BillingListeners: the answers that the billing
// stand-in (BillingHelper) gives to a query or a purchase.
package com.perfectcorp.billing;

import java.util.Set;

public final class BillingListeners {

    private BillingListeners() {
    }

    /** Answer to a query: the skus among those asked that are owned. */
    public interface QueryListener {
        default void onQueryFinished(Set<String> ownedSkus) {
        }
    }

    /** Answer to a purchase: it went through, or it failed with a code. */
    public interface PurchaseListener {
        default void onPurchased(String productId) {
        }

        default void onPurchaseFailed(String productId, int code) {
        }
    }
}
