/*
 * Supplies retry counts: a fixed default of 10 and a count derived from the global retry base plus
 * two, capped at 19.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

public final class RetryLimits {
    public static int getBoundedRetryCount() {
        int MAX = 19;

        // For example, a base of 5 gives 7, while a base of 17 gives 19 and reaches the cap.
        int boundedRetryCount = Globals.getRetryBase() + 2;

        if (boundedRetryCount >= MAX) {
            return MAX;
        }

        return boundedRetryCount;
    }

    public static int getDefaultRetryCount() {
        return 10;
    }
}
