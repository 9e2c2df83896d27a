package com.elneren.maxapplock;

import a.a.a.a.c;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.elneren.maxapplock.common.AppLockDatabase;

public class MyApplication extends Application {

    private static Context appContext;
    private static final String className = MyApplication.class.getSimpleName();


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        MultiDex.install(this);
        c.a(this, new com.a.a.a_2());

        // initializing app lock database
        AppLockDatabase.init(appContext);

        // Configure
        new com.b.a.a_2.a_3()
                .a(true)
                .a(4)
                .a(5000L)
                .b(true)
                .c(true)
                .a(appContext,getString(R.string.FLURRY_API_KEY));
        com.b.a.a_2.a(appContext,getString(R.string.FLURRY_API_KEY));
        com.b.a.a_2.b(appContext,getString(R.string.FLURRY_API_KEY));


    }



}
