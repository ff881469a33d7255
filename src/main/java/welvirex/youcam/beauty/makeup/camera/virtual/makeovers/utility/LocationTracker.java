/*
 * Keeps one process-wide best-known device location. updateLocation weighs an incoming fix against
 * the stored location and a fresh last-known query from the system LocationManager, then stores a
 * copy of the winner. getLastLocation returns copies, so callers can't change the shared value,
 * and the volatile field makes a write on one thread visible to readers on others.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pf.common.android.location.GpsUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

public final class LocationTracker {
    private volatile Location lastLocation;

    private LocationTracker() {
    }

    public static LocationTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * With no incoming fix and nothing stored, the queried location is copied as is. Otherwise
     * GpsUtils.getBetterLocation picks among the candidates. When both an incoming and a stored
     * fix exist, the stored one is first weighed against the query, and that winner is then
     * weighed against the incoming fix.
     */
    public void updateLocation(Location location) {
        // Read once into a local, so the branches below work on one snapshot even if another
        // thread writes the field meanwhile.
        final Location lastInternalLocation = this.lastLocation;
        if (location == null) {
            if (lastInternalLocation == null){
                Location last = queryLocation(Globals.getInstance());
                this.lastLocation = last != null ? new Location(last) : null;
            }
            else{
                this.lastLocation = new Location(
                        GpsUtils.getBetterLocation(
                                lastInternalLocation,
                                queryLocation(Globals.getInstance())
                        )
                );
            }
        } else {
            if (lastInternalLocation == null){
                this.lastLocation = new Location(
                        GpsUtils.getBetterLocation(location, queryLocation(Globals.getInstance()))
                );
            }
            else{
                Location queriedBest = queryLocation(Globals.getInstance());

                this.lastLocation =
                        new Location(
                            GpsUtils.getBetterLocation(location,
                                        GpsUtils.getBetterLocation(lastInternalLocation, queriedBest)
                            )
                        );
            }
        }
    }

    public Location getLastLocation() {
        if (lastLocation == null) {
            return null;
        } else {
            return new Location(lastLocation);
        }
    }

    /**
     * Returns the first non-null last-known fix in GPS, network, passive order, passing the stored
     * location to GpsUtils with each provider. Without a LocationManager it falls back to a copy
     * of the stored location.
     */
    private Location queryLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE
        );
        if (locationManager == null) {
            return getLastLocation();
        }

        // providers in order of preference
        final String[] providers = new String[] {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        };

        for (String provider : providers) {
            final Location location = GpsUtils.getLastKnownLocation(
                    locationManager,
                    provider,
                    lastLocation
            );
            if (location != null) {
                return location;
            }
        }

        return null;
    }

    private static class InstanceHolder {
        private static final LocationTracker INSTANCE =
            new LocationTracker();
    }

}
