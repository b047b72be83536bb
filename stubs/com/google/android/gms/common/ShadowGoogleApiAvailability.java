// Robolectric shadow standing in for the answer of Play services' host program (absent here) to the real
// com.google.android.gms.common.GoogleApiAvailability: Play services are present. Listed in robolectric.properties.
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers that Play services are available.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the real call checks the device.
        return ConnectionResult.SUCCESS;
    }
}
