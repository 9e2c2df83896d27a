/*
 * Base for the app's Robolectric tests. It fakes installed packages, usage events and permissions,
 * reads and writes rows of the lock table through AppLockDatabase, and drives screens and the PIN
 * keypad. A test first shapes the fake system with installApp, store, grantPermissions and
 * moveToFront. It then starts a screen with launch, start or next, which keeps the controller in
 * screen so later lifecycle calls reach it. The watch service checks events on its own timer
 * thread, so awaitStartedActivity idles the main looper and sleeps in a bounded loop instead of
 * idling once. resetStatics runs after every test and clears static fields that would otherwise
 * carry state into the next one.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;

import com.elneren.maxapplock.common.AppInfo;
import com.elneren.maxapplock.common.AppLockDatabase;
import com.elneren.maxapplock.common.Utils;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: the launcher start, and fresh static state after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppLockTestSupport {

    /**
     * The application Robolectric built for the running test. Every fake package, permission,
     * preference and broadcast below goes through it.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The screen that the last start built. */
    protected ActivityController<? extends Activity> screen;

    /** The app's singletons outlive a test's application: the next MyApplication starts afresh. */
    @After
    public void resetStatics() {
        ReflectionHelpers.setStaticField(AppLockDatabase.class, "instance", null);
        // The service's static lock list and its store are dropped as well. lockedAppsOfService
        // then reads null until a service in the next test loads the list, and
        // screenOffAndBootLockTheUnlockedAppsAgain relies on that null.
        ReflectionHelpers.setStaticField(CheckRunningActivityService.class, "lockedAppsStore", null);
        ReflectionHelpers.setStaticField(CheckRunningActivityService.class, "lockedApps", null);
        // The Samsung SDK keeps its fingerprint state in static fields. Without this, a registered
        // finger or a pending identify listener from one test would reach the next.
        ReflectionHelpers.setStaticField(SpassFingerprint.class, "fingerRegistered", false);
        ReflectionHelpers.setStaticField(SpassFingerprint.class, "identifyListener", null);
    }

    /** Usage access (the usage-stats query has something) and the overlay permission. */
    protected void grantPermissions() {
        // A single daily entry with a non-empty time range is all the fake holds. The package it
        // names does not have to be installed.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("com.example.notes").setFirstTimeStamp(1).setLastTimeStamp(2).build());
        // MainScreenTest sets this back to false after calling grantPermissions to test the screen
        // without the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Registers a fake package with the shadow package manager. system sets FLAG_SYSTEM. launcher
     * adds an activity with a MAIN/LAUNCHER filter, so queries for launcher entries and
     * getLaunchIntentForPackage find it. MainScreenTest combines these flags to check which
     * packages the scan keeps.
     */
    protected void installApp(String packageName, String label, boolean system, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Every package gets an 8x8 bitmap icon, the same size that store encodes, so an icon
        // lookup for the package returns a drawable.
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        if (launcher) {
            // The activity name is the package name plus .Main. LockEnforcementTest expects
            // exactly this component when the unlocked app is launched again.
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** A row of the lock table, with an icon like the one installApp gives the package. */
    protected static void store(String packageName, String title, boolean locked) {
        AppInfo info = new AppInfo();
        info.setPackageName(packageName);
        info.setTitle(title);
        info.setIcon(Utils.encodeIcon(new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
        info.setLocked(locked);
        // Like the other table helpers, this opens the singleton for one operation and closes it
        // straight away. That is the same open, use, close order the tests keep wherever they use
        // the database directly.
        AppLockDatabase database = AppLockDatabase.getInstance();
        database.openWriteDatabase();
        database.insertApp(info);
        database.close();
    }

    /**
     * Reads one row. For an unknown package the tests expect an AppInfo whose package name is
     * null, not a null result, and they call getters on it.
     */
    protected static AppInfo row(String packageName) {
        AppLockDatabase database = AppLockDatabase.getInstance();
        database.openReadDatabase();
        AppInfo info = database.getApp(packageName);
        database.close();
        return info;
    }

    /**
     * The packages in the table of unlocked apps. Screen off and boot empty this table by locking
     * those packages again.
     */
    protected static List<String> unlockedPackages() {
        AppLockDatabase database = AppLockDatabase.getInstance();
        database.openReadDatabase();
        List<String> unlocked = database.getUnlockedPackages();
        database.close();
        return unlocked;
    }

    /** The locked packages that the watch service holds. */
    protected static List<String> lockedAppsOfService() {
        // Read from the service's static field by reflection. It stays null until a service has
        // loaded it, and resetStatics sets it back to null after each test.
        return ReflectionHelpers.getStaticField(CheckRunningActivityService.class, "lockedApps");
    }

    protected void moveToFront(String packageName) {
        // Zero milliseconds ago, so the event is stamped with the current time.
        moveToFront(packageName, 0);
    }

    /**
     * millisAgo backdates the event so a test can place it near the edge of the last minute. For
     * example, 59000 puts it one second inside that minute.
     */
    protected void moveToFront(String packageName, long millisAgo) {
        // The service reads the wall clock through Calendar, so the event carries real time.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(EventBuilder.buildEvent().setPackage(packageName)
                .setTimeStamp(Calendar.getInstance().getTimeInMillis() - millisAgo).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /** The service's timer runs on a thread of its own: wait for it in real time, a bounded poll. */
    protected Intent awaitStartedActivity() throws InterruptedException {
        // At most 60 rounds of 50 ms, about 3 seconds in all. Returning null lets a test prove
        // that no lock screen was started.
        for (int i = 0; i < 60; i++) {
            // Idling before each check lets anything the timer posted to the main looper run
            // first.
            idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The lock screen's intent as the watch service sends it when the package comes to the front. */
    protected Intent lockScreenIntentFromService(String packageName) throws InterruptedException {
        // Passes flags 0 and start id 1. The service is started before the event is added, so its
        // next check of recent events finds the event.
        ServiceController<CheckRunningActivityService> service = Robolectric.buildService(CheckRunningActivityService.class).create().startCommand(0, 1);
        moveToFront(packageName);
        Intent lock = awaitStartedActivity();
        // Destroying the service stops its timer, so no further lock screens from it appear later
        // in the test.
        service.destroy();
        return lock;
    }

    /** The PIN screen as the named caller starts it. */
    protected Intent pinScreen(String caller) {
        // The activity extra tells the PIN screen who started it. FingerprintTest passes
        // AppLockHomeActivity.
        return new Intent(app, EnterPasswordActivity.class).putExtra("activity", caller);
    }

    protected Activity launch() throws ClassNotFoundException {
        // The app's own launcher intent, the same one a tap on its icon sends.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen that the app asked for last, as the system would. */
    protected Activity next() throws ClassNotFoundException {
        // Takes the newest recorded start. Some activity must have been started, or start fails on
        // the null intent.
        return start(shadowOf(app).getNextStartedActivity());
    }

    protected Activity start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name, so the intent must be explicit.
        // asSubclass throws ClassCastException if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible. The controller is kept in
        // screen so a test can pause, resume or destroy this screen later.
        screen = Robolectric.buildActivity(type, intent).setup();
        // Runs what the screen posted while starting, such as a dialog or the result of a load.
        idle();
        return screen.get();
    }

    /** Keypad positions: 0-8 are the digits 1-9, 9 deletes, 10 is 0, 11 is OK. */
    protected static void press(GridView keypad, int position) {
        // The click goes through the grid's item-click listener with the child view at that
        // position, which is how a key tap arrives. The id passed is the position as well.
        keypad.performItemClick(keypad.getChildAt(position), position, position);
        idle();
    }

    protected static void enter(GridView keypad, String pin) {
        for (char digit : pin.toCharArray()) {
            // Maps each digit to its key: '0' goes to 10, and '1' to '9' go to 0 to 8, so '5'
            // gives position 4. Only digits belong in pin, because any other character maps to a
            // position off the keypad.
            press(keypad, digit == '0' ? 10 : digit - '1');
        }
        // Position 11 submits the entry.
        press(keypad, 11);
    }

    protected static void clearEntry(GridView keypad) {
        // Calls the long-click listener directly for the delete key, position 9.
        // LockEnforcementTest expects this to empty the entry.
        keypad.getOnItemLongClickListener().onItemLongClick(keypad, keypad.getChildAt(9), 9, 9);
    }

    protected static void idle() {
        // Runs every task due now on the main looper without moving the fake clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
