// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Circle (Play services' map renderer is absent here).
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A circle on a GoogleMap, made by GoogleMap.addCircle; remove() takes it off the map.
 */
public final class Circle {
    private final Collection<Circle> mOwner;
    private LatLng mCenter;
    private double mRadius;
    private int mFillColor;
    private float mStrokeWidth;

    /** Made by GoogleMap, which passes the collection of circles this one is kept in. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        if (options.mCenter == null) {
            throw new IllegalArgumentException("Center is required in CircleOptions.");
        }
        mOwner = owner;
        // Only the centre and stroke width are taken from the options; the real Circle takes every
        // CircleOptions setting.
        mCenter = options.mCenter;
        mStrokeWidth = options.mStrokeWidth;
        owner.add(this);
    }

    public void remove() {
        mOwner.remove(this);
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    /** Radius in metres. */
    public void setRadius(double radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative");
        }
        mRadius = radius;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }
}
