// Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterManager (its map renderer, Play services, is absent here).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Collections;

/**
 * Groups items near each other at the map's zoom and has the renderer show them. Adding or removing
 * items changes nothing on the map until cluster() runs; cluster() renders at once on the calling
 * thread (call it on the main thread). Set as the map's camera idle listener it clusters again
 * when the zoom has changed; set as its marker click listener it hands taps on its markers to the
 * item and cluster click listeners.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private final GoogleMap mMap;
    /**
     * This is a fixed class here, while in android-maps-utils Algorithm is an interface, and the
     * default one is wrapped in a cache by zoom.
     */
    private final Algorithm<T> mAlgorithm = new Algorithm<>();
    private ClusterRenderer<T> mRenderer;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private float mClusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public Algorithm<T> getAlgorithm() {
        return mAlgorithm;
    }

    public ClusterRenderer<T> getRenderer() {
        return mRenderer;
    }

    /** The old renderer's markers are removed, and the items are shown by the new one. */
    public void setRenderer(ClusterRenderer<T> renderer) {
        mRenderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        mRenderer = renderer;
        cluster();
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void addItem(T item) {
        mAlgorithm.addItem(item);
    }

    public void addItems(Collection<T> items) {
        mAlgorithm.addItems(items);
    }

    /** Returns false when the item was not there. */
    public boolean removeItem(T item) {
        return mAlgorithm.removeItem(item);
    }

    public void clearItems() {
        mAlgorithm.clearItems();
    }

    /**
     * This clusters and renders synchronously here, unlike android-maps-utils, which clusters on a
     * background task and renders afterwards.
     */
    public void cluster() {
        mClusteredZoom = mMap.getCameraPosition().zoom;
        mRenderer.onClustersChanged(mAlgorithm.getClusters(mClusteredZoom));
    }

    @Override
    public void onCameraIdle() {
        if (mMap.getCameraPosition().zoom != mClusteredZoom) {
            cluster();
        }
    }

    /** Returns what the matching click listener returns; false for other markers or no listener. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = mRenderer.getClusterItem(marker);
        if (item != null) {
            return mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        return false;
    }

    /** No info window listeners can be set on this stand-in, so there is no one to tell. */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        /** Returns true when the click is consumed. */
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        /** Returns true when the click is consumed. */
        boolean onClusterClick(Cluster<T> cluster);
    }
}
