// Stand-in for android-maps-utils' com.google.maps.android.clustering.algo.Algorithm (its map renderer, Play services, is absent here).
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps a ClusterManager's items and groups them: taken in the order added, each item not yet
 * grouped starts a cluster at its own position and takes every ungrouped item within 100 dp of it
 * (in both directions) at the given zoom.
 */
public class Algorithm<T extends ClusterItem> {
    private static final double CLUSTER_DISTANCE_DP = 100;

    private final Set<T> mItems = new LinkedHashSet<>();

    public synchronized void addItem(T item) {
        mItems.add(item);
    }

    public synchronized void addItems(Collection<T> items) {
        mItems.addAll(items);
    }

    public synchronized boolean removeItem(T item) {
        return mItems.remove(item);
    }

    public synchronized void clearItems() {
        mItems.clear();
    }

    /** A copy of the items, in the order they were added. */
    public synchronized Collection<T> getItems() {
        return new ArrayList<>(mItems);
    }

    /**
     * Items are grouped from scratch on every call. The distance-based default of
     * android-maps-utils also moves an item already taken to a later cluster whose centre is
     * nearer.
     */
    public synchronized Set<? extends Cluster<T>> getClusters(float zoom) {
        // Distances in world units (the world is 1 wide); dp cancel out against 256 dp tiles.
        double span = CLUSTER_DISTANCE_DP / (256.0 * Math.pow(2, zoom));
        List<T> left = new ArrayList<>(mItems);
        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        while (!left.isEmpty()) {
            T seed = left.remove(0);
            StaticCluster<T> cluster = new StaticCluster<>(seed.getPosition());
            cluster.mItems.add(seed);
            double sx = x(seed.getPosition());
            double sy = y(seed.getPosition());
            for (int i = 0; i < left.size(); i++) {
                T item = left.get(i);
                double dx = Math.abs(x(item.getPosition()) - sx);
                dx = Math.min(dx, 1 - dx);
                if (dx <= span && Math.abs(y(item.getPosition()) - sy) <= span) {
                    cluster.mItems.add(item);
                    left.remove(i--);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng mPosition;
        private final List<T> mItems = new ArrayList<>();

        StaticCluster(LatLng position) {
            mPosition = position;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(mItems);
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
