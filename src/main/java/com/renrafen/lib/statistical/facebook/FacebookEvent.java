package com.renrafen.lib.statistical.facebook;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.renrafen.lib.config.GlobalConfig;
import com.renrafen.lib.statistical.EventAble;
import com.renrafen.lib.statistical.StatisticalManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events to Facebook App Events with the app id given to {@link #init(String)}. The SDK of
 * this version ignores user properties, so they are kept here and added to the parameters of every
 * event. When the SDK cannot be had (not initialised) the call is logged and dropped.
 */
public class FacebookEvent implements EventAble {

    private static final String TAG = "FacebookEvent";
    private static final FacebookEvent sInstance = new FacebookEvent();

    private final Map<String, String> mUserProperties = new HashMap<>();
    private volatile String mAppId;

    private FacebookEvent() {
    }

    public static FacebookEvent getInstance() {
        return sInstance;
    }

    /** Starts the Facebook SDK with the app id (login and app events need it). */
    public void init(String appId) {
        mAppId = appId;
        FacebookSdk.setApplicationId(appId);
        // Needs GlobalConfig.init first; the context is null before that.
        FacebookSdk.sdkInitialize(GlobalConfig.getInstance().getGlobalContext());
    }

    public synchronized void updateUserProperties(Context context, Map<String, String> properties) {
        // properties must not be null; putAll throws on null.
        mUserProperties.putAll(properties);
    }

    public synchronized void updateUserProperty(String key, String value) {
        mUserProperties.put(key, value);
    }

    /**
     * Logs the app activation, which Facebook uses to attribute installs and opens to its ad
     * (deep) links.
     */
    public void sendAnalysisByDeepLink() {
        try {
            // A context that is not an Application throws ClassCastException, which is caught
            // below.
            Application application = (Application) GlobalConfig.getInstance().getGlobalContext();
            AppEventsLogger.activateApp(application, mAppId);
        } catch (RuntimeException e) {
            Log.w(TAG, "activateApp: " + e);
        }
    }

    @Override
    public int getType() {
        return StatisticalManager.TYPE_FACEBOOK;
    }

    @Override
    public void sendEvent(Context context, String event, Map<String, String> params) {
        Bundle bundle = new Bundle();
        // The properties are copied under the lock so a concurrent update cannot change them
        // mid-copy.
        synchronized (this) {
            for (Map.Entry<String, String> entry : mUserProperties.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        // Event params are added after the user properties, so a param replaces a property of the
        // same key.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        try {
            // The SDK's unchecked errors are logged and the event dropped, so a send never throws
            // to the caller.
            AppEventsLogger.newLogger(context, mAppId).logEvent(event, bundle);
        } catch (RuntimeException e) {
            Log.w(TAG, "logEvent " + event + ": " + e);
        }
    }
}
