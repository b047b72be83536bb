// Stand-in for the Google Maps SDK's com.google.android.gms.maps.UiSettings (Play services' map renderer is absent here).
package com.google.android.gms.maps;

/**
 * Which of the map's own controls are shown. The stand-in draws none of them and only keeps the settings.
 */
public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
