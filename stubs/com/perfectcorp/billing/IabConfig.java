// Stand-in for the maker's com.perfectcorp.billing.IabConfig: billing settings and the stored
// purchase state, which here is only what a test marked.
package com.perfectcorp.billing;

public final class IabConfig {

    public static boolean debugMode;

    private IabConfig() {
    }

    /** Forgets every stored purchase. */
    public static void deleteAll() {
        synchronized (BillingHelper.ownedForTest) {
            BillingHelper.ownedForTest.clear();
        }
    }
}
