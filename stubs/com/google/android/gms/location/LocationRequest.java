// Stand-in for Play services' com.google.android.gms.location.LocationRequest (the fused location provider lives in Play services, absent here).
package com.google.android.gms.location;

/**
 * How often and how precisely FusedLocationProviderClient.requestLocationUpdates asks for fixes.
 */
public final class LocationRequest {
    /** Satellite fixes as well as network ones. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 60 * 60 * 1000;
    /** Negative while not set: the interval is then the limit too. */
    private long mFastestInterval = -1;
    /** Balanced power and accuracy: network fixes. */
    int mPriority = 102;

    /** Milliseconds wanted between updates. */
    public LocationRequest setInterval(long millis) {
        // No check here: Play services throws IllegalArgumentException for a negative interval.
        mInterval = millis;
        return this;
    }

    /** Milliseconds at least between updates; LocationManager's minimum time. */
    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    /** The minimum time LocationManager is asked for. */
    long minTime() {
        return mFastestInterval >= 0 ? mFastestInterval : mInterval;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
