// Stand-in for android-maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer (its map renderer, Play services, is absent here).
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shows each cluster that shouldRenderAsCluster accepts as one marker, and the items of the others
 * as one marker each, through the overridable hooks. A marker already shown for the same item (or
 * the same set of items) is kept and updated instead of made anew; markers no longer needed are
 * removed. Runs on the thread calling ClusterManager.cluster().
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final Context mContext;
    private final GoogleMap mMap;
    private final Map<T, Marker> mItemMarkers = new HashMap<>();
    private final Map<Set<T>, Marker> mClusterMarkers = new HashMap<>();
    private final Map<Marker, T> mMarkerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> mMarkerClusters = new HashMap<>();
    private IconGenerator mCountIconGenerator;

    /**
     * The cluster manager is not kept, and markers go straight onto the map rather than into its
     * marker collections.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mContext = context;
        mMap = map;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Map<T, Marker> oldItemMarkers = new HashMap<>(mItemMarkers);
        Map<Set<T>, Marker> oldClusterMarkers = new HashMap<>(mClusterMarkers);
        mItemMarkers.clear();
        mClusterMarkers.clear();
        mMarkerItems.clear();
        mMarkerClusters.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Set<T> key = new HashSet<>(cluster.getItems());
                Marker marker = oldClusterMarkers.remove(key);
                if (marker != null) {
                    marker.setPosition(cluster.getPosition());
                    onClusterUpdated(cluster, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                    onBeforeClusterRendered(cluster, options);
                    marker = mMap.addMarker(options);
                }
                mClusterMarkers.put(key, marker);
                mMarkerClusters.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = oldItemMarkers.remove(item);
                    if (marker != null) {
                        onClusterItemUpdated(item, marker);
                    } else {
                        MarkerOptions options = new MarkerOptions().position(item.getPosition());
                        onBeforeClusterItemRendered(item, options);
                        marker = mMap.addMarker(options);
                    }
                    mItemMarkers.put(item, marker);
                    mMarkerItems.put(marker, item);
                }
            }
        }
        for (Marker marker : oldItemMarkers.values()) {
            marker.remove();
        }
        for (Marker marker : oldClusterMarkers.values()) {
            marker.remove();
        }
    }

    /** The marker showing this item on its own, or null while it is not shown or is inside a cluster. */
    public Marker getMarker(T item) {
        return mItemMarkers.get(item);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return mMarkerItems.get(marker);
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return mMarkerClusters.get(marker);
    }

    /** By default clusters of two or more items are shown as one marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Two items are enough here, while the default in android-maps-utils needs four, its
        // minimum cluster size.
        return cluster.getSize() > 1;
    }

    /** Called before an item's new marker is added; the position is already set. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // The snippet is ignored here. The default in android-maps-utils also sets it, or uses it
        // as the title when the item has no title.
        if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        }
    }

    /** Called when an item keeps its marker across a clustering. */
    protected void onClusterItemUpdated(T item, Marker marker) {
        marker.setPosition(item.getPosition());
        if (item.getTitle() != null) {
            marker.setTitle(item.getTitle());
        }
    }

    /** Called before a cluster's new marker is added; by default its icon shows the item count. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(countIcon(cluster));
    }

    /** Called when a cluster keeps its marker across a clustering. */
    protected void onClusterUpdated(Cluster<T> cluster, Marker marker) {
        marker.setIcon(countIcon(cluster));
    }

    private BitmapDescriptor countIcon(Cluster<T> cluster) {
        if (mCountIconGenerator == null) {
            mCountIconGenerator = new IconGenerator(mContext);
        }
        // The icon shows the exact count on a white box. The default in android-maps-utils draws a
        // coloured circle and rounds counts of 10 or more down to buckets such as "20+".
        return BitmapDescriptorFactory.fromBitmap(mCountIconGenerator.makeIcon(String.valueOf(cluster.getSize())));
    }
}
