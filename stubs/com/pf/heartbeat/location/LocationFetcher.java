// Stand-in for the maker's com.pf.heartbeat.location.LocationFetcher: the last known location from Android's
// LocationManager, and coordinate rounding for reports.
package com.pf.heartbeat.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class LocationFetcher {
    private final Context context;

    public LocationFetcher(Context context) {
        this.context = context;
    }

    /** Reads the most recent location of any enabled provider; fails when there is none or no permission. */
    @SuppressLint("MissingPermission")
    public Future<Location> request() {
        final FutureTask<Location> task = new FutureTask<>(() -> {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            if (best == null) {
                throw new IllegalStateException("no location");
            }
            return best;
        });
        task.run();
        return task;
    }

    /** Rounds to two decimals (about a kilometre). */
    public static double roundCoordinate(double value) {
        return Math.round(value * 100d) / 100d;
    }
}
