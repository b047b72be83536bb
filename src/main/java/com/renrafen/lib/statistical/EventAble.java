package com.renrafen.lib.statistical;

import android.content.Context;

import java.util.Map;

/**
 * An analytics backend that {@link StatisticalManager} sends events to.
 */
public interface EventAble {

    /**
     * @return the backend's type bit, e.g. {@link StatisticalManager#TYPE_FIREBASE}
     */
    int getType();

    /**
     * Sends one event; params may be null.
     */
    void sendEvent(Context context, String event, Map<String, String> params);
}
