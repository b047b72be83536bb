// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Marker (Play services' map renderer is absent here).
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker; remove() takes it off the map.
 */
public final class Marker {
    private final Collection<Marker> mOwner;
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;
    private Object mTag;

    /** Made by GoogleMap, which passes the collection of markers this one is kept in. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("Position is required in MarkerOptions.");
        }
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        // The options' anchor is not kept here, whereas the real marker is drawn at its anchor.
        mIcon = options.mIcon;
        owner.add(this);
    }

    public void remove() {
        mOwner.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
