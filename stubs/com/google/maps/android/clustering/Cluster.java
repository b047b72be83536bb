// Stand-in for android-maps-utils' com.google.maps.android.clustering.Cluster (its map renderer, Play services, is absent here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Items near each other at the current zoom, shown together.
 */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
