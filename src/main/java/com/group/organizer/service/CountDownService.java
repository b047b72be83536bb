/*
 * Runs one 20-second countdown in a started service, broadcasting the remaining whole seconds
 * inside the app once per second and stopping itself at zero. Static helpers start and stop the
 * service through the application instance, and the latest remaining-seconds value is kept in a
 * static field for callers to poll. A flag keeps repeated start commands from restarting a running
 * countdown.
 */
package com.group.organizer.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrafen.lib.applive.util.ServiceRunning;
import com.group.organizer.BaseApplication;
import com.group.organizer.R;

public class CountDownService extends Service {

    private static final String TAG = "amber-" + CountDownService.class.getSimpleName();
    private static final int TOTAL_TIME = 20 * 1000;
    private static final int INTERVAL = 1000;
    private static final String CHANNEL_ID_STRING = CountDownService.class.getSimpleName();
    private static CountDownService mInstance;
    /**
     * Static so getRemainTime can read it without a service reference; reset to 0 on start, finish
     * and destroy.
     */
    private static int mRemainTime = 0;
    private boolean isTimer = false;
    private final CountDownTimer mCountDownTimer = new CountDownTimer(TOTAL_TIME, INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 19,600 ms left reports 19; a tick that truncates to 0
            // is skipped, leaving onFinish to send the 0.
            int remainTime = (int) (millisUntilFinished / INTERVAL);
            if (remainTime > 0) {
                sendBroadcast(remainTime);
                mRemainTime = remainTime;
            }
        }

        @Override
        public void onFinish() {
            sendBroadcast(0);
            isTimer = false;
            mRemainTime = 0;
            // Stopping the service leads to onDestroy, which cancels the finished timer and clears
            // the state again.
            stopSelf();
        }
    };

    public static boolean isServiceRunning() {
        return ServiceRunning.isServiceRunning(BaseApplication.mInstance, CountDownService.class);
    }

    /**
     * Does nothing when the service already runs; from Android 8.0 a foreground start is used
     * instead of a plain start.
     */
    public static void startService() {
        if (!isServiceRunning()) {
            BaseApplication context = BaseApplication.mInstance;
            Intent intent = new Intent(context, CountDownService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public static void stopService() {
        if (isServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Uses the instance saved in onCreate to drop the foreground notification before
                // the stop request.
                mInstance.stopForeground(true);
            }
            BaseApplication context = BaseApplication.mInstance;
            context.stopService(new Intent(context, CountDownService.class));
        }
    }

    public static int getRemainTime() {
        return mRemainTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // enter the foreground briefly, as required after startForegroundService, then leave it
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            startForeground(1, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_STRING).build());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            }, 1000);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start command arriving while no countdown runs starts the timer.
        if (!isTimer) {
            mCountDownTimer.start();
            isTimer = true;
            mRemainTime = 0;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCountDownTimer.cancel();
        isTimer = false;
        mRemainTime = 0;
    }

    /**
     * Receivers inside the app listen for this action and read the seconds from the remainTime
     * extra.
     */
    private void sendBroadcast(int remainTime) {
        Intent intent = new Intent();
        intent.setAction("com.group.organizer.countDownTimer");
        intent.putExtra("remainTime", remainTime);
        LocalBroadcastManager.getInstance(BaseApplication.mInstance).sendBroadcast(intent);
    }
}
