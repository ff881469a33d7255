package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Premium looks stay locked while nothing is paid: only a purchase that the server or the billing
 * client reports unlocks them, and a lapsed subscription locks them again.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumLockTest {

    @Test
    public void premiumStaysLockedWhileUnpaid() {
        IAPInfo info = IAPInfo.getInstance();
        assertFalse(info.isPurchased());
        assertTrue(info.isFree());

        info.setAccount("ymk_subscription", "order-1");
        assertTrue(info.isPurchased());

        info.setAccount("", null);
        assertFalse(info.isPurchased());
        assertTrue(info.isFree());
        assertTrue(IAPPreferences.isNeedToDeleteMakeupCollection());
    }
}
