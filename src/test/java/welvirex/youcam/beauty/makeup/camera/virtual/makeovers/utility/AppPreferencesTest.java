/*
 * Runs one AppPreferences cache named TEST_CACHE with a 1000 ms lifetime through its life: expired
 * while empty, fresh and readable after save, expired again after the wait, and empty after clear.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A cached server answer is fresh once saved, expires after its lifetime, and clear forgets it. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void cachedAnswerExpiresAndClears() throws Exception {
        AppPreferences cache = new AppPreferences("TEST_CACHE", 1000L);
        assertTrue(cache.isExpired());

        cache.save("{\"banners\":[1]}");
        assertFalse(cache.isExpired());
        assertEquals(1, cache.getJson().getJSONArray("banners").length());

        // The 1100 ms sleep passes the 1000 ms lifetime by 100 ms.
        Thread.sleep(1100L);
        assertTrue(cache.isExpired());

        cache.clear();
        assertNull(cache.getJson());
        assertNull(cache.getTimestamp());
    }
}
