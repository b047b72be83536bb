/*
 * Registers the app's high-importance message notification channel, with vibration and lights, on
 * Android 8.0 and later; earlier versions have no channels, so nothing happens there. The
 * channel's id and visible name both come from the same string resource.
 */
package com.group.organizer.notifycation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.group.organizer.R;

/**
 * <pre>
 *     @desc : 通知管理类
 * </pre>
 */
public class NotificationHelper {
    public static void createAllNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            // Without a notification manager no channel can be registered, so the method returns
            // quietly.
            if (mNotifyManager == null) {
                return;
            }
            NotificationChannel messageChannel = new NotificationChannel(context.getString(R.string.notify_id_message),
                    context.getString(R.string.notify_id_message),
                    NotificationManager.IMPORTANCE_HIGH);
            messageChannel.enableVibration(true);
            messageChannel.enableLights(true);
            mNotifyManager.createNotificationChannel(messageChannel);
        }
    }
}
