/*
 * Stores the Application object in a static field at startup so code without a Context can reach
 * system services; the field is null before onCreate runs.
 */
package com.brameria.lagupancepondaagkenangan;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the cache classes that are called without one
 * (AudioCacheMap, NetworkState).
 */
public class MusicApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
