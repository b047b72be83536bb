// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdate (Play services' map renderer is absent here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by CameraUpdateFactory and carried out by GoogleMap.animateCamera.
 */
public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera position this update leads to from the current one, on a view of the given size.
     * Fitting bounds throws IllegalStateException while the view has no size or the padding leaves
     * no room.
     */
    CameraPosition resolve(CameraPosition current, int width, int height, float density) {
        if (mPosition != null) {
            return new CameraPosition(mPosition.target, GoogleMap.clampZoom(mPosition.zoom),
                    mPosition.tilt, mPosition.bearing);
        }
        if (mBounds == null) {
            return new CameraPosition(mTarget, GoogleMap.clampZoom(mZoom), current.tilt, current.bearing);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        int roomW = width - 2 * mPadding;
        int roomH = height - 2 * mPadding;
        if (roomW <= 0 || roomH <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double x1 = Projection.x(mBounds.southwest.longitude);
        double x2 = Projection.x(mBounds.northeast.longitude);
        if (x2 < x1) {
            x2 += 1;
        }
        double y1 = Projection.y(mBounds.northeast.latitude);
        double y2 = Projection.y(mBounds.southwest.latitude);
        double scaleAtZoom0 = Projection.worldSize(0, density);
        double fit = Math.min(roomW / Math.max((x2 - x1) * scaleAtZoom0, 1e-12),
                roomH / Math.max((y2 - y1) * scaleAtZoom0, 1e-12));
        float zoom = GoogleMap.clampZoom((float) (Math.log(fit) / Math.log(2)));
        LatLng center = new LatLng(Projection.latitude((y1 + y2) / 2), Projection.longitude((x1 + x2) / 2));
        return new CameraPosition(center, zoom, 0, 0);
    }
}
