// Stand-in for Play services' com.google.android.gms.location.LocationCallback (the fused location provider lives in Play services, absent here).
package com.google.android.gms.location;

/**
 * Receives the fixes asked for with FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
