// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.PolylineOptions (Play services' map renderer is absent here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new polyline looks like; passed to GoogleMap.addPolyline.
 */
public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xff000000;
    float mWidth = 10f;
    int mJointType = JointType.DEFAULT;
    boolean mClickable;
    boolean mGeodesic;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    /** ARGB colour. */
    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /** Width in screen pixels. */
    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    /** One of the JointType constants. */
    public PolylineOptions jointType(int type) {
        mJointType = type;
        return this;
    }

    /** Only clickable polylines reach the map's OnPolylineClickListener. */
    public PolylineOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }
}
