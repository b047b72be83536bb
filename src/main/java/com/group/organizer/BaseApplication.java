package com.group.organizer;

import android.app.Application;

/**
 * The application: holds the single instance for the code that needs a context outside a screen.
 */
public class BaseApplication extends Application {

    public static BaseApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }
}
