package com.renrafen.lib.config;

import android.content.Context;

/**
 * Holds the application context for the library classes that are reached without one.
 * The application calls {@link #init(Context)} once in onCreate.
 */
public class GlobalConfig {

    private static final GlobalConfig sInstance = new GlobalConfig();

    private Context mGlobalContext;

    private GlobalConfig() {
    }

    public static GlobalConfig getInstance() {
        return sInstance;
    }

    /**
     * Keeps the application context of the given context.
     */
    public void init(Context context) {
        // Only the application context is kept, so no activity outlives its screen through this
        // field.
        mGlobalContext = context.getApplicationContext();
    }

    /**
     * @return the application context, or null before {@link #init(Context)}
     */
    public Context getGlobalContext() {
        return mGlobalContext;
    }
}
