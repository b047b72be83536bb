// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient (the fused location provider lives in Play services, absent here).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location fixes from the device's LocationManager: the newest last known fix of its providers, and
 * updates from its enabled providers (GPS only for PRIORITY_HIGH_ACCURACY; the passive provider
 * never). Without location permission the calls throw SecurityException, as LocationManager does.
 */
public class FusedLocationProviderClient {
    /** Callbacks registered with any client, so that any client can remove them. */
    private static final Map<LocationCallback, List<LocationListener>> sListeners = new HashMap<>();

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** The result is null when no provider knows a fix yet. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /**
     * The callback runs on the looper given, or on the calling thread's looper when it is null.
     * Asking again with the same callback replaces the earlier request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        if (looper == null) {
            // With no looper on the calling thread this falls back to the main looper, whereas
            // Play services throws IllegalStateException.
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : mLocationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider)
                    && request.mPriority != LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                continue;
            }
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(new LocationResult(location));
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
            mLocationManager.requestLocationUpdates(provider, request.minTime(), 0f, listener, looper);
            listeners.add(listener);
        }
        synchronized (sListeners) {
            sListeners.put(callback, listeners);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners;
        synchronized (sListeners) {
            listeners = sListeners.remove(callback);
        }
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                mLocationManager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }
}
