package com.renrafen.lib.appusage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.renrafen.lib.config.GlobalConfig;
import com.renrafen.lib.statistical.StatisticalManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Counts the days since the app was first run and the days on which it was used, in
 * SharedPreferences of the application context ({@link GlobalConfig}). Days are local calendar days.
 */
public class AppUseInfo {

    private static final String SP_NAME = "app_use_info";
    private static final String KEY_INSTALL_DAY = "install_day";
    private static final String KEY_LAST_USE_DAY = "last_use_day";
    private static final String KEY_USE_DAY_COUNT = "use_day_count";
    private static final String KEY_WORK_DAY = "work_day_";
    /**
     * Days are counted as whole local days since the epoch. See today().
     */
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    private static final long WORK_INTERVAL = TimeUnit.HOURS.toMillis(1);

    /**
     * Created eagerly, so every caller shares one handler and one timer.
     */
    private static final AppUseInfo sInstance = new AppUseInfo();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by startWork and read by doWork, both on the main thread.
     */
    private String[] mTags = new String[0];

    private final Runnable mWork = new Runnable() {
        @Override
        public void run() {
            doWork();
            // The runnable reposts itself, so the timer keeps running until startWork removes it.
            mHandler.postDelayed(this, WORK_INTERVAL);
        }
    };

    private AppUseInfo() {
    }

    public static AppUseInfo getInstance() {
        return sInstance;
    }

    /**
     * @return 1 on the day of the first run, 2 on the next day, and so on
     */
    public int getInstallDayCount() {
        SharedPreferences sp = sp();
        long today = today();
        long installDay = sp.getLong(KEY_INSTALL_DAY, -1);
        // The first call ever stores today, so day 1 is the first day this is asked, not the day
        // of install.
        if (installDay < 0) {
            installDay = today;
            sp.edit().putLong(KEY_INSTALL_DAY, installDay).apply();
        }
        // For example, install day 19000 and today 19002 give 3. Moving the clock or time zone
        // back can give less than 1.
        return (int) (today - installDay) + 1;
    }

    /**
     * @return the number of days on which {@link #addUseDay()} was called
     */
    public int getUseDayCount() {
        return sp().getInt(KEY_USE_DAY_COUNT, 0);
    }

    /**
     * Counts today as a use day; later calls on the same day change nothing.
     */
    public void addUseDay() {
        SharedPreferences sp = sp();
        long today = today();
        // The count rises only when the stored day differs, so repeat calls on the same day change
        // nothing.
        if (sp.getLong(KEY_LAST_USE_DAY, -1) != today) {
            sp.edit().putLong(KEY_LAST_USE_DAY, today)
                    .putInt(KEY_USE_DAY_COUNT, sp.getInt(KEY_USE_DAY_COUNT, 0) + 1)
                    .apply();
        }
    }

    /**
     * Starts an hourly timer on the main thread. Each run counts the use day, and sends each tag once
     * per day as an event through {@link StatisticalManager}, with the parameters "install_day" and
     * "use_day". A second call replaces the tags and restarts the timer.
     */
    public void startWork(String[] tags) {
        mTags = tags;
        // Removing first keeps a second call from running two timers.
        mHandler.removeCallbacks(mWork);
        mHandler.post(mWork);
    }

    private void doWork() {
        addUseDay();
        SharedPreferences sp = sp();
        String today = String.valueOf(today());
        for (String tag : mTags) {
            // Each tag remembers the day it was last sent, so it is sent at most once per local
            // day.
            if (today.equals(sp.getString(KEY_WORK_DAY + tag, null))) {
                continue;
            }
            // The day is marked before the send, so a send that fails is not retried the same day.
            sp.edit().putString(KEY_WORK_DAY + tag, today).apply();
            Map<String, String> params = new HashMap<>();
            params.put("install_day", String.valueOf(getInstallDayCount()));
            params.put("use_day", String.valueOf(getUseDayCount()));
            StatisticalManager.getInstance().sendAllEvent(context(), tag, params);
        }
    }

    private static long today() {
        long now = System.currentTimeMillis();
        // Adding the zone offset before dividing puts day boundaries at local midnight. For
        // example, at UTC+8, 20:00 UTC already counts as the next day.
        return (now + TimeZone.getDefault().getOffset(now)) / DAY_MILLIS;
    }

    private static Context context() {
        // GlobalConfig must hold its context before any method here runs.
        return GlobalConfig.getInstance().getGlobalContext();
    }

    private static SharedPreferences sp() {
        return context().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
