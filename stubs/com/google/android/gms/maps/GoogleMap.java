// Stand-in for the Google Maps SDK's com.google.android.gms.maps.GoogleMap (Play services' map renderer is absent here).
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a SupportMapFragment. It keeps its markers, polylines, circles, camera, map type,
 * UI settings and listeners, and works out what its view shows (see Projection), but draws no tiles.
 * Camera animations finish on the next main-looper turn; a tap on the view goes to the marker within
 * 24 dp of it, else to a clickable polyline within 24 dp, else to the map click listener.
 * Info windows are not shown, so the info window listener is kept but never called.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    /**
     * Fixed at 21 here, while the real map's maximum zoom depends on map type and place.
     */
    static final float MAX_ZOOM = 21f;
    private static final float TOUCH_RADIUS_DP = 24f;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private View mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private Runnable mPendingMove;
    private CancelableCallback mPendingCallback;

    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnPolylineClickListener mOnPolylineClickListener;

    GoogleMap(View view) {
        attach(view);
    }

    /** Shows this map in the given view (the fragment's view, which may be made anew). */
    @SuppressLint("ClickableViewAccessibility")
    void attach(View view) {
        mView = view;
        final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private float mDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= slop) {
                    onTap(event.getX(), event.getY());
                }
                // Every touch is consumed and only taps act, so drags and pinches neither pan nor
                // zoom the camera, unlike the real map.
                return true;
            }
        });
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * The target is worked out now (so a bounds update on a view without size throws here); the
     * camera gets there on the next main-looper turn, then the callback's onFinish runs. A newer
     * animation cancels a pending one (its callback's onCancel runs).
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        final CameraPosition target = update.resolve(mCamera, mView.getWidth(), mView.getHeight(), density());
        cancelPendingMove();
        mPendingCallback = callback;
        mPendingMove = new Runnable() {
            @Override
            public void run() {
                CancelableCallback done = mPendingCallback;
                mPendingMove = null;
                mPendingCallback = null;
                mCamera = target;
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(target);
                }
                if (done != null) {
                    done.onFinish();
                }
                if (mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        };
        mMainHandler.post(mPendingMove);
    }

    private void cancelPendingMove() {
        if (mPendingMove != null) {
            mMainHandler.removeCallbacks(mPendingMove);
            CancelableCallback cancelled = mPendingCallback;
            mPendingMove = null;
            mPendingCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, mCircles);
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** Kept only: the stand-in draws no my-location dot. */
    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here: the real map throws SecurityException without location
        // permission.
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    /**
     * A marker tap not consumed by the listener centres the camera on the marker, as the map's own
     * handling does.
     */
    private void onTap(float x, float y) {
        Projection projection = getProjection();
        float radius = TOUCH_RADIUS_DP * density();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= radius) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
                }
                return;
            }
        }
        if (mOnPolylineClickListener != null) {
            for (int i = mPolylines.size() - 1; i >= 0; i--) {
                Polyline polyline = mPolylines.get(i);
                if (polyline.isClickable() && isNear(projection, polyline, x, y,
                        Math.max(radius, polyline.getWidth() / 2))) {
                    mOnPolylineClickListener.onPolylineClick(polyline);
                    return;
                }
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }

    private static boolean isNear(Projection projection, Polyline polyline, float x, float y, float radius) {
        List<LatLng> points = polyline.getPoints();
        for (int i = 0; i < points.size(); i++) {
            Point a = projection.toScreenLocation(points.get(i));
            Point b = i + 1 < points.size() ? projection.toScreenLocation(points.get(i + 1)) : a;
            double abx = b.x - a.x;
            double aby = b.y - a.y;
            double len2 = abx * abx + aby * aby;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * abx + (y - a.y) * aby) / len2));
            if (Math.hypot(a.x + t * abx - x, a.y + t * aby - y) <= radius) {
                return true;
            }
        }
        return false;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed, so the map does not centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
