package com.renrafen.lib.statistical;

import android.content.Context;

import com.renrafen.lib.statistical.privacy.PrivacyManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends each event to every registered backend whose type bit was added with
 * {@link #addDefaultType(int)}. Nothing is sent after the user refused data collection
 * ({@link PrivacyManager#isUserRefusedAuthorizeDataCollection(Context)}).
 */
public class StatisticalManager {

    /**
     * Distinct bits, so types can be OR-ed and tested with &.
     */
    public static final int TYPE_FIREBASE = 4;
    public static final int TYPE_FACEBOOK = 16;

    private static final StatisticalManager sInstance = new StatisticalManager();

    /**
     * Copy-on-write, so backends can be added while events are being sent.
     */
    private final List<EventAble> mEventAbles = new CopyOnWriteArrayList<>();
    /**
     * Volatile so sends see added types; the write is synchronized because |= reads and then
     * writes.
     */
    private volatile int mDefaultTypes;

    private StatisticalManager() {
    }

    public static StatisticalManager getInstance() {
        return sInstance;
    }

    public void addEventAble(EventAble eventAble) {
        mEventAbles.add(eventAble);
    }

    /**
     * Lets {@link #sendAllEvent} reach the backends of this type bit.
     */
    public synchronized void addDefaultType(int type) {
        mDefaultTypes |= type;
    }

    public void sendAllEvent(Context context, String event) {
        sendAllEvent(context, event, null);
    }

    public void sendAllEvent(Context context, String event, Map<String, String> params) {
        if (PrivacyManager.getInstance().isUserRefusedAuthorizeDataCollection(context)) {
            return;
        }
        for (EventAble eventAble : mEventAbles) {
            // Example: with only TYPE_FIREBASE (4) added, a backend of TYPE_FACEBOOK (16) gives 16
            // & 4 = 0 and is skipped.
            if ((eventAble.getType() & mDefaultTypes) != 0) {
                eventAble.sendEvent(context, event, params);
            }
        }
    }
}
