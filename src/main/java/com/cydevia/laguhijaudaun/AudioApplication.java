package com.cydevia.laguhijaudaun;

import android.app.Application;

/**
 * Holds the application context for the helpers that are called without one (NetworkUtil,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {
    static AudioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
