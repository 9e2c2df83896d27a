/*
 * Sets up process-wide services once, when the app process starts: crash reporting through Fabric
 * Crashlytics, the AppLockDatabase singleton that activities later fetch with getInstance, and
 * Flurry analytics.
 */
package com.elneren.maxapplock;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elneren.maxapplock.common.AppLockDatabase;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    /**
     * Static application context, set first in onCreate so the initialization calls below can use
     * it.
     */
    private static Context appContext;
    private static final String className = MyApplication.class.getSimpleName();


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        MultiDex.install(this);
        Fabric.with(this, new Crashlytics());

        // initializing app lock database
        AppLockDatabase.init(appContext);

        // Configure
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withLogLevel(Log.INFO)
                .withContinueSessionMillis(5000L)
                .withCaptureUncaughtExceptions(true)
                .withPulseEnabled(true)
                .build(appContext,getString(R.string.FLURRY_API_KEY));
        // The builder above keeps a Flurry session going if the app returns within 5000 ms,
        // reports uncaught exceptions and logs at INFO. The API key comes from a string resource.
        FlurryAgent.init(appContext,getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onStartSession(appContext,getString(R.string.FLURRY_API_KEY));


    }



}
