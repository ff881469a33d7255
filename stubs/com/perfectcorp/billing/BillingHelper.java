// Stand-in for the maker's com.perfectcorp.billing.BillingHelper (the app store's billing client):
// no store can be had here, so it answers unpaid. Only a test's own call may mark a sku as owned.
package com.perfectcorp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

    /** Billing has no store: a purchase fails with this code. */
    public static final int BILLING_UNAVAILABLE = 3;

    /** Skus that a test has marked as owned; empty in every run of the app. */
    static final Set<String> ownedForTest = new HashSet<>();

    private final Context context;
    private final String publicKey;

    public BillingHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    /** Answers which of the skus are owned: none, unless a test marked them. */
    public void query(Collection<String> skus, BillingListeners.QueryListener listener) {
        Set<String> owned = new HashSet<>();
        synchronized (ownedForTest) {
            for (String sku : skus) {
                if (ownedForTest.contains(sku)) {
                    owned.add(sku);
                }
            }
        }
        listener.onQueryFinished(owned);
    }

    /** There is no store to buy from: the purchase fails. */
    public void purchase(Activity activity, String productId, boolean needQueryProductInfo,
                         BillingListeners.PurchaseListener listener) {
        listener.onPurchaseFailed(productId, BILLING_UNAVAILABLE);
    }

    /** No store activity is ever started, so no result is ever ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing is ever bought here, so there is nothing to consume. */
    public void consume(String productId) {
    }

    public void dispose() {
    }
}
