// Stand-in for the Google Maps SDK's com.google.android.gms.maps.OnMapReadyCallback (Play services' map renderer is absent here).
package com.google.android.gms.maps;

/**
 * Receives the map from SupportMapFragment.getMapAsync once it can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
