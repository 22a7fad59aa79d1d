/*
 * Keeps the single Application instance in a static field set in onCreate; getInstance returns
 * null before that runs.
 */
package com.mivorio.dev295341.app341407;

import android.app.Application;

/**
 * The application object. Code without a context of its own reaches the resources through
 * getInstance().
 */
public class MivorioApplication extends Application {
    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
