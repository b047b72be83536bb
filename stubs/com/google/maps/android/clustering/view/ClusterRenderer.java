// Stand-in for android-maps-utils' com.google.maps.android.clustering.view.ClusterRenderer (its map renderer, Play services, is absent here).
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/**
 * Puts a ClusterManager's clusters on the map as markers.
 */
public interface ClusterRenderer<T extends ClusterItem> {
    /** Shows exactly these clusters, replacing what was shown before. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** The item a marker shows on its own, or null. */
    T getClusterItem(Marker marker);

    /** The cluster a marker shows as a whole, or null. */
    Cluster<T> getCluster(Marker marker);
}
