// Stand-in for Play services' com.google.android.gms.location.LocationServices (the fused location provider lives in Play services, absent here).
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point to the location client.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
