// Stand-in for Play services' com.google.android.gms.location.LocationResult (the fused location provider lives in Play services, absent here).
package com.google.android.gms.location;

import android.location.Location;

/**
 * The fix a LocationCallback receives.
 */
public final class LocationResult {
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}
