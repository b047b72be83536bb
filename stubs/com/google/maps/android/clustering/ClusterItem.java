// Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterItem (its map renderer, Play services, is absent here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * One thing a ClusterManager places on the map.
 */
public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
