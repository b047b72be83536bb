package com.group.organizer.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.group.organizer.constant.AppConstant;

/**
 * Asks the user to switch location on: opens the system location settings, whose return reaches
 * the activity's onActivityResult with AppConstant.FROM_TURN_ON_GPS.
 */
public class TurnGps {

    /**
     * This activity gets the settings result, so it must be the one handling FROM_TURN_ON_GPS.
     */
    private final Activity mActivity;

    public TurnGps(Activity activity) {
        mActivity = activity;
    }

    /** Whether the GPS or the network location provider is on. */
    public boolean isGpsTurnOn() {
        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts: network location alone skips the settings screen.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Runs onAlreadyOn (may be null) when location is on; otherwise opens the settings screen. */
    public void turnGPSOn(Runnable onAlreadyOn) {
        if (isGpsTurnOn()) {
            if (onAlreadyOn != null) {
                onAlreadyOn.run();
            }
        } else {
            // onAlreadyOn is not run on this path; the result comes later in onActivityResult,
            // when location may still be off.
            mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    AppConstant.FROM_TURN_ON_GPS);
        }
    }
}
