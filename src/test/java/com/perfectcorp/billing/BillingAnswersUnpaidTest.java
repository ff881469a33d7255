package com.perfectcorp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The billing stand-in answers unpaid; only a test's own call marks a sku as owned. (The app's
 * PurchaseHandler/IAPInfo are not in the build yet, so this asks the billing client directly.)
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAnswersUnpaidTest {

    @After
    public void forget() {
        IabConfig.deleteAll();
    }

    private static Set<String> owned(String... skus) {
        AtomicReference<Set<String>> answer = new AtomicReference<>();
        new BillingHelper(RuntimeEnvironment.getApplication(), "key")
                .query(Arrays.asList(skus), new BillingListeners.QueryListener() {
                    @Override
                    public void onQueryFinished(Set<String> ownedSkus) {
                        answer.set(ownedSkus);
                    }
                });
        return answer.get();
    }

    @Test
    public void queryAnswersUnpaidUnlessATestMarksTheSku() {
        assertTrue(owned("pro", "look").isEmpty());

        BillingHelper.ownedForTest.add("pro");
        assertEquals(new HashSet<>(Arrays.asList("pro")), owned("pro", "look"));

        IabConfig.deleteAll();
        assertTrue(owned("pro").isEmpty());
    }
}
