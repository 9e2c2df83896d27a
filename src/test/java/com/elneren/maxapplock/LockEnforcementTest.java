/*
 * Tests lock enforcement from end to end. This covers CheckRunningActivityService watching
 * foreground usage events and starting PasswordActivity over a locked app, the lock screen's
 * keypad and the ways it closes, locking again on screen off and boot, and the lock table
 * following package installs and removals. Service tests build the service with Robolectric, add
 * events with moveToFront and wait in real time, because its timer runs on another thread. They
 * destroy the service in finally so its timer cannot reach later tests. Lock screen tests start
 * the intent the service produced, so they see the extras and flags it set.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneren.maxapplock.common.AppLockDatabase;
import com.elneren.maxapplock.common.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockEnforcementTest extends AppLockTestSupport {

    /**
     * The action of the local broadcast that closes the lock screen. The test both listens for it
     * and sends it, so it must match the app's value.
     */
    private static final String CLOSE = "com.maxsecuremts.applocker.action.close";

    /**
     * Actions the receiver got, in arrival order. LocalBroadcastManager delivers on the main
     * looper, so this list is read after idling.
     */
    private List<String> closes = new ArrayList<>();

    private void listenForClose() {
        // Registered on the app's LocalBroadcastManager, which delivers only within this process.
        // The service's close signal arrives here, and the test's own CLOSE send goes the same
        // way.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closes.add(intent.getAction());
            }
        }, new IntentFilter(CLOSE));
    }

    @Test
    public void serviceCoversALockedAppAndClosesTheLockScreenForAnyOtherButHome() throws Exception {
        store("com.example.notes", "Notes", true);
        store("com.example.camera", "Camera", false);
        // A fake home app with a MAIN/HOME/DEFAULT filter, so a query for home activities finds
        // com.example.home.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        listenForClose();
        ServiceController<CheckRunningActivityService> service = Robolectric.buildService(CheckRunningActivityService.class).create().startCommand(0, 1);
        try {
            moveToFront("com.example.notes");
            Intent lock = awaitStartedActivity();
            // The lock screen is PasswordActivity. It gets the package through the packageName
            // extra and starts in a new, cleared task, with no history and out of recents.
            assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
            assertEquals("com.example.notes", lock.getStringExtra("packageName"));
            assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK, lock.getFlags());

            // The home app coming to the front must not send CLOSE. The 1200 ms sleep lets the
            // timer check at least once while home is in front.
            moveToFront("com.example.home");
            Thread.sleep(1200);
            idle();
            // Drops lock screen starts recorded so far, so they do not mix with later checks.
            shadowOf(app).clearNextStartedActivities();
            assertTrue(closes.isEmpty());
            // Camera is stored unlocked. The loop waits up to about 3 seconds, ending as soon as
            // the first CLOSE arrives.
            moveToFront("com.example.camera");
            for (int i = 0; i < 60 && closes.isEmpty(); i++) {
                Thread.sleep(50);
                idle();
            }
            // Only the first action is compared, because later timer ticks may send CLOSE again.
            assertEquals(Arrays.asList(CLOSE), closes.subList(0, 1));
        } finally {
            service.destroy();
        }
        // After destroy the service's timer field is null, which shows the timer was stopped.
        assertNull(ReflectionHelpers.getField(service.get(), "timer"));
    }

    @Test
    public void serviceStartedTwiceActsOnlyOnTheLastMinutesEventsAndStopsWhenDestroyed() throws Exception {
        store("com.example.notes", "Notes", true);
        // A second startCommand, with start id 2, must not stop the service from acting on events.
        ServiceController<CheckRunningActivityService> service = Robolectric.buildService(CheckRunningActivityService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        try {
            // Stamped 59 s ago, the event is still inside the last minute, so the lock screen
            // starts.
            moveToFront("com.example.notes", 59000);
            assertNotNull(awaitStartedActivity());
            // The event has left the minute: the lock screen is not started again.
            Thread.sleep(1600);
            idle();
            // Starts recorded before the event left the minute are dropped, so the null that
            // follows means nothing was started after it.
            shadowOf(app).clearNextStartedActivities();
            assertNull(awaitStartedActivity());
        } finally {
            service.destroy();
        }
        // After destroy, even a fresh event starts nothing, because no timer is left to see it.
        moveToFront("com.example.notes");
        assertNull(awaitStartedActivity());
    }

    @Test
    public void lockScreenRightPinUnlocksAndLaunchesTheAppWrongPinToasts() throws Exception {
        installApp("com.example.notes", "Notes", false, true);
        store("com.example.notes", "Notes", true);
        // The PIN the lock screen compares against, saved under app_lock_password.
        new PreferenceHelper().saveString(app, "app_lock_password", "13579");
        Activity lock = start(lockScreenIntentFromService("com.example.notes"));
        // The keypad and labels belong to the view held in the lock screen's overlayView field, so
        // they are found through that field.
        View overlay = ReflectionHelpers.getField(lock, "overlayView");
        // The title and icon come from Notes as it was installed and stored.
        assertEquals("Notes", ((TextView) overlay.findViewById(R.id.xTvTitle)).getText().toString());
        assertNotNull(((ImageView) overlay.findViewById(R.id.xIvIcon)).getDrawable());
        GridView keypad = (GridView) overlay.findViewById(R.id.xGvKeypad);
        TextView entry = (TextView) overlay.findViewById(R.id.xTvPassword);

        // Five wrong digits and then OK: a toast appears and the screen stays open.
        enter(keypad, "11111");
        assertEquals(app.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        // A wrong PIN does not clear the entry. The five digits remain, and delete removes one,
        // leaving 4.
        press(keypad, 9);
        assertEquals(4, entry.length());
        clearEntry(keypad);
        assertEquals(0, entry.length());
        // Nine presses of key 1 leave 8 characters, so the entry holds at most 8.
        for (int i = 0; i < 9; i++) {
            press(keypad, 0);
        }
        assertEquals(8, entry.length());
        clearEntry(keypad);

        // The right PIN unlocks Notes in the table and lists it as unlocked. It also empties the
        // service's list, which was loaded when lockScreenIntentFromService ran the service.
        enter(keypad, "13579");
        assertFalse(row("com.example.notes").isLocked());
        assertEquals(Arrays.asList("com.example.notes"), unlockedPackages());
        assertEquals(new ArrayList<String>(), lockedAppsOfService());
        // Home first, then the app: the newest start comes out first.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void homeAndRecentKeysBackAndTheCloseBroadcastEachCloseTheLockScreen() throws Exception {
        store("com.example.notes", "Notes", true);
        Intent forNotes = lockScreenIntentFromService("com.example.notes");
        // Each reason is sent in ACTION_CLOSE_SYSTEM_DIALOGS as an ordinary broadcast, and each
        // one gets a fresh lock screen.
        for (String reason : new String[]{"homekey", "recentapps"}) {
            Activity lock = start(forNotes);
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            idle();
            // A null overlayView shows the overlay was taken down, not only that the activity
            // finished.
            assertNull(ReflectionHelpers.getField(lock, "overlayView"));
            assertTrue(lock.isFinishing());
        }
        Activity lock = start(forNotes);
        // Back has the same effect directly, with no broadcast needed.
        lock.onBackPressed();
        assertNull(ReflectionHelpers.getField(lock, "overlayView"));
        assertTrue(lock.isFinishing());

        lock = start(forNotes);
        // CLOSE sent over LocalBroadcastManager, the channel the service uses, has the same
        // effect.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CLOSE));
        idle();
        assertNull(ReflectionHelpers.getField(lock, "overlayView"));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void screenOffAndBootLockTheUnlockedAppsAgain() throws Exception {
        store("com.example.notes", "Notes", false);
        store("com.example.camera", "Camera", false);
        // The service is only created, never started, yet the screen-off broadcast still updates
        // its lock list.
        ServiceController<CheckRunningActivityService> service = Robolectric.buildService(CheckRunningActivityService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // With the unlocked table empty, screen off changes no row and leaves the service list
        // null, never loaded.
        assertFalse(row("com.example.notes").isLocked());
        assertNull(lockedAppsOfService());

        AppLockDatabase database = AppLockDatabase.getInstance();
        database.openWriteDatabase();
        // Lists Notes in the unlocked table. Its row is still unlocked from store, so screen off
        // has to flip it.
        database.addUnlockedApp("com.example.notes");
        database.close();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Only packages in the unlocked table are locked again. Camera is stored unlocked but was
        // never listed, so it stays unlocked.
        assertTrue(row("com.example.notes").isLocked());
        assertFalse(row("com.example.camera").isLocked());
        assertTrue(unlockedPackages().isEmpty());
        assertEquals(Arrays.asList("com.example.notes"), lockedAppsOfService());
        service.destroy();

        database.openWriteDatabase();
        // Sets up the unlocked state again by hand. The service is already destroyed, yet boot
        // still locks Notes and empties the unlocked table.
        database.updateLock("com.example.notes", false);
        database.addUnlockedApp("com.example.notes");
        database.close();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(row("com.example.notes").isLocked());
        assertTrue(unlockedPackages().isEmpty());
    }

    /**
     * Robolectric registers a manifest receiver by its actions alone (its issue 4001), so the
     * package manager resolves the manifest's whole filter and each match gets the broadcast by name.
     */
    private void broadcastToManifestReceivers(Intent intent) {
        // Receivers are looked up with the full intent, data scheme included. Each match gets its
        // own explicit copy, and the idle at the end delivers them all.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(app, receiver.activityInfo.name));
        }
        idle();
    }

    @Test
    public void installedPackagesJoinUnlockedAndRemovedOnesLeave() throws Exception {
        installApp("com.example.maps", "Maps", false, false);
        // An installed package gets a row with its label, unlocked. An added package the package
        // manager does not know gets no row.
        broadcastToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        broadcastToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.unknown")));
        assertEquals("Maps", row("com.example.maps").getTitle());
        assertFalse(row("com.example.maps").isLocked());
        // row returns an empty AppInfo for a missing package, so its package name is null.
        assertNull(row("com.example.unknown").getPackageName());

        broadcastToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
        // A removal without EXTRA_REPLACING deletes the row.
        assertNull(row("com.example.maps").getPackageName());

        // An update sends removed, then added, both replacing: the locked row stays, and only it.
        installApp("com.example.notes", "Notes", false, false);
        store("com.example.notes", "Notes", true);
        for (String action : new String[]{Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            broadcastToManifestReceivers(new Intent(action, Uri.parse("package:com.example.notes")).putExtra(Intent.EXTRA_REPLACING, true));
        }
        AppLockDatabase database = AppLockDatabase.getInstance();
        database.openReadDatabase();
        // The stored lock survives the update's removed and added broadcasts.
        assertEquals(Arrays.asList("com.example.notes"), database.getLockedPackages());
        // A size of 1 shows the added broadcast did not insert a second row for Notes.
        assertEquals(1, database.getAllApps().size());
        database.close();
    }
}
