// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.VisibleRegion (Play services' map renderer is absent here).
package com.google.android.gms.maps.model;

/**
 * The part of the earth the map view shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
