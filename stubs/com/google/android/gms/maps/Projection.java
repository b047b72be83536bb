// Stand-in for the Google Maps SDK's com.google.android.gms.maps.Projection (Play services' map renderer is absent here).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps between the earth and the map view's pixels for one camera position, in Web Mercator with
 * 256 dp tiles, north up (bearing and tilt are not drawn by the stand-in).
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = worldSize(camera.zoom, density);
    }

    /** Without a laid-out view the region is just the camera target. */
    public VisibleRegion getVisibleRegion() {
        double cx = x(mCamera.target.longitude);
        double cy = y(mCamera.target.latitude);
        double halfW = mWidth / 2.0 / mWorldSize;
        double halfH = mHeight / 2.0 / mWorldSize;
        double north = latitude(Math.max(0, cy - halfH));
        double south = latitude(Math.min(1, cy + halfH));
        double west;
        double east;
        if (halfW >= 0.5) {
            west = -180;
            east = Math.nextDown(180.0);
        } else {
            west = longitude(cx - halfW);
            east = longitude(cx + halfW);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    Point toScreenLocation(LatLng point) {
        double dx = x(point.longitude) - x(mCamera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = y(point.latitude) - y(mCamera.target.latitude);
        return new Point((int) Math.round(mWidth / 2.0 + dx * mWorldSize),
                (int) Math.round(mHeight / 2.0 + dy * mWorldSize));
    }

    LatLng fromScreenLocation(float px, float py) {
        double wx = x(mCamera.target.longitude) + (px - mWidth / 2.0) / mWorldSize;
        double wy = y(mCamera.target.latitude) + (py - mHeight / 2.0) / mWorldSize;
        return new LatLng(latitude(Math.max(0, Math.min(1, wy))), longitude(wx));
    }

    /** Width of the whole world in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude to a world x in [0, 1). */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world y in [0, 1], 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
