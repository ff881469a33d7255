// Stand-in for the maker's com.pf.common.android.location.GpsUtils: picks the better of two locations and reads a
// provider's last known location.
package com.pf.common.android.location;

import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

public final class GpsUtils {
    private static final long SIGNIFICANTLY_NEWER_MILLIS = TimeUnit.MINUTES.toMillis(2);

    private GpsUtils() {
    }

    /** A clearly newer fix wins; between fixes of about the same age, the more accurate one. */
    public static Location getBetterLocation(Location a, Location b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        long age = a.getTime() - b.getTime();
        if (Math.abs(age) > SIGNIFICANTLY_NEWER_MILLIS) {
            return age > 0 ? a : b;
        }
        return a.getAccuracy() <= b.getAccuracy() ? a : b;
    }

    /** The provider's last fix (the better of it and {@code known}), or null without a fix or permission. */
    public static Location getLastKnownLocation(LocationManager manager, String provider, Location known) {
        Location last;
        try {
            last = manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            last = null;
        }
        return last == null ? null : getBetterLocation(last, known);
    }
}
