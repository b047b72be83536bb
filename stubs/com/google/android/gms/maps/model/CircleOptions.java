// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.CircleOptions (Play services' map renderer is absent here).
package com.google.android.gms.maps.model;

/**
 * What a new circle looks like; passed to GoogleMap.addCircle, which needs a centre.
 */
public final class CircleOptions {
    LatLng mCenter;
    float mStrokeWidth = 10f;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** Outline width in screen pixels. */
    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }
}
