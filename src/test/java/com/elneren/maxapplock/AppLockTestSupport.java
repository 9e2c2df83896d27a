package com.elneren.maxapplock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elneren.maxapplock.common.AppLockDatabase;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: the launcher start, and fresh static state after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppLockTestSupport {

    protected final Application app = RuntimeEnvironment.getApplication();

    /** The app's singletons outlive a test's application: the next MyApplication starts afresh. */
    @After
    public void resetStatics() {
        ReflectionHelpers.setStaticField(AppLockDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(CheckRunningActivityService.class, "lockedAppsStore", null);
        ReflectionHelpers.setStaticField(CheckRunningActivityService.class, "lockedApps", null);
        ReflectionHelpers.setStaticField(SpassFingerprint.class, "fingerRegistered", false);
        ReflectionHelpers.setStaticField(SpassFingerprint.class, "identifyListener", null);
    }

    protected Activity launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
