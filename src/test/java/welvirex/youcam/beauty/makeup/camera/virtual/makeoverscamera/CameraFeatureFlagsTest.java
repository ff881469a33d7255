/*
 * Checks that, once the benchmark is marked done, initLowSpecFlag derives the low-spec flag from
 * the front level: 5 gives low spec, 12 does not.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchHelper;

/** The low-spec rule the cameras and skin care follow once the device benchmark has run. */
@RunWith(RobolectricTestRunner.class)
public class CameraFeatureFlagsTest {
    @Test
    public void benchmarkLevelDecidesLowSpec() {
        // Marks the device as rated, the state in which the low-spec rule applies.
        QuickLaunchHelper.setBenchmarkDone();
        QuickLaunchHelper.setFrontLevel(5f);
        CameraFeatureFlags.initLowSpecFlag();
        assertTrue(CameraFeatureFlags.isLowSpec());

        // The flag is initialised again after the level changes, so the check reads 12 rather than
        // the flag set from 5.
        QuickLaunchHelper.setFrontLevel(12f);
        CameraFeatureFlags.initLowSpecFlag();
        assertFalse(CameraFeatureFlags.isLowSpec());
    }
}
