/*
 * Sends analytics events and user properties to Firebase Analytics through a singleton whose
 * getType answers the Firebase type bit. An event first passes the optional controller from
 * setDefaultEventController, then its string params are copied into a Bundle. User properties are
 * set one key at a time. Each SDK call catches RuntimeException, logs it under the class tag and
 * drops the call, so a failure never reaches the caller.
 */
package com.renrafen.lib.statistical.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrafen.lib.config.GlobalConfig;
import com.renrafen.lib.statistical.EventAble;
import com.renrafen.lib.statistical.StatisticalManager;
import com.renrafen.lib.statistical.firebase.extra.DefaultEventController;

import java.util.Map;

/**
 * Sends events and user properties to Firebase Analytics. When the SDK cannot be had (Firebase not
 * initialised) the call is logged and dropped.
 */
public class FirebaseEvent implements EventAble {

    private static final String TAG = "FirebaseEvent";
    private static final FirebaseEvent sInstance = new FirebaseEvent();

    /**
     * Volatile so a controller set on one thread is seen by sendEvent on another; null means no
     * filtering.
     */
    private volatile DefaultEventController mController;

    private FirebaseEvent() {
    }

    public static FirebaseEvent getInstance() {
        return sInstance;
    }

    /**
     * Events the controller declines are not sent; without a controller every event is sent.
     */
    public void setDefaultEventController(DefaultEventController controller) {
        mController = controller;
    }

    public void updateUserPropertys(Context context, Map<String, String> properties) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // Each key is its own guarded SDK call, so a failure on one key is logged and the
            // remaining keys are still set.
            setUserProperty(context, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets one user property, through the application context of {@link GlobalConfig}.
     */
    public void updateUserProperty(String key, String value) {
        // Uses the application context kept by GlobalConfig, so GlobalConfig.init must have run
        // first.
        setUserProperty(GlobalConfig.getInstance().getGlobalContext(), key, value);
    }

    @Override
    public int getType() {
        return StatisticalManager.TYPE_FIREBASE;
    }

    @Override
    public void sendEvent(Context context, String event, Map<String, String> params) {
        // Read once into a local so that the null check and the needSend call see the same
        // controller even if it is replaced meanwhile.
        DefaultEventController controller = mController;
        if (controller != null && !controller.needSend(context, event)) {
            return;
        }
        Bundle bundle = new Bundle();
        // Params may be null, and then the event is logged with an empty Bundle; each value is put
        // as a string.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        try {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        } catch (RuntimeException e) {
            Log.w(TAG, "logEvent " + event + ": " + e);
        }
    }

    private void setUserProperty(Context context, String key, String value) {
        try {
            FirebaseAnalytics.getInstance(context).setUserProperty(key, value);
        } catch (RuntimeException e) {
            Log.w(TAG, "setUserProperty " + key + ": " + e);
        }
    }
}
