// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Polyline (Play services' map renderer is absent here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points on a GoogleMap, made by GoogleMap.addPolyline.
 */
public final class Polyline {
    private final List<LatLng> mPoints;
    private int mColor;
    private float mWidth;
    private final int mJointType;
    private final boolean mClickable;
    private final boolean mGeodesic;
    private Object mTag;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mJointType = options.mJointType;
        mClickable = options.mClickable;
        mGeodesic = options.mGeodesic;
    }

    /** A copy: changing it does not change the line. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
