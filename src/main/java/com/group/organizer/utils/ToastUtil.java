package com.group.organizer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Short toasts near the bottom of the screen.
 */
public class ToastUtil {

    public static void showBottom(Context context, int resId) {
        showBottom(context, context.getString(resId));
    }

    public static void showBottom(Context context, String text) {
        // The application context keeps the toast from holding on to an activity.
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        // The toast sits 80dp above the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, SystemUtil.dip2px(context, 80));
        toast.show();
    }

    /** showBottom from any thread: the toast is posted to the main thread. */
    public static void showBottomOnUIThread(Context context, int resId) {
        // Posting to the main looper lets background threads call this.
        new Handler(Looper.getMainLooper()).post(() -> showBottom(context, resId));
    }
}
