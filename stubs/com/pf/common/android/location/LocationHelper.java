// Stand-in for the maker's com.pf.common.android.location.LocationHelper: while enabled (and location permission
// is granted) listens to the network and GPS providers and keeps the best fix; getLocation gives it.
package com.pf.common.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationHelper {
    private final LocationManager manager;
    private final LocationListener listener;
    private Location best;
    private boolean enabled;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            best = GpsUtils.getBetterLocation(location, best);
            if (listener != null) {
                listener.onLocationChanged(best);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationHelper(Context context, LocationListener listener) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        if (manager == null || this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        try {
            if (enabled) {
                for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    if (manager.getAllProviders().contains(provider)) {
                        best = GpsUtils.getBetterLocation(manager.getLastKnownLocation(provider), best);
                        manager.requestLocationUpdates(provider, 60_000L, 50f, updates, Looper.getMainLooper());
                    }
                }
            } else {
                manager.removeUpdates(updates);
            }
        } catch (SecurityException e) {
            this.enabled = false;
        }
    }

    public Location getLocation() {
        return best;
    }
}
