package com.renrafen.lib.statistical.firebase.extra;

import android.content.Context;

/**
 * Decides which events {@link com.renrafen.lib.statistical.firebase.FirebaseEvent} sends.
 */
public interface DefaultEventController {

    /**
     * @return true to send the event
     */
    boolean needSend(Context context, String event);
}
