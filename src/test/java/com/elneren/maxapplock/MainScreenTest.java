/*
 * Tests AppLockHomeActivity, the home screen that lists installed apps for locking. The @Before
 * makes the app-loading AsyncTask run inline and installs three fake packages: a user app without
 * a launcher entry, a system app with one, and a system app without one. Each test grants or
 * withholds permissions and launches the home screen. It then reads the list rows, the lock
 * button, the stored rows and the service's static list to see what a tap or a lifecycle step
 * changed.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.elneren.maxapplock.common.AppLockDatabase;
import com.elneren.maxapplock.common.PreferenceHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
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

public class MainScreenTest extends AppLockTestSupport {

    private final PreferenceHelper prefs = new PreferenceHelper();

    @Before
    public void installedApps() {
        // LoadAppsTask's background work runs on the calling thread, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The lowercase label on camera tells a case-insensitive sort from plain string order, in
        // which "Notes" would sort before "camera".
        installApp("com.example.notes", "Notes", false, false);
        installApp("com.example.camera", "camera", true, true);
        // A system package without a launcher entry, which the scan must leave out.
        installApp("com.example.telephony", "Telephony", true, false);
    }

    private ListView appList(Activity activity) {
        return (ListView) activity.findViewById(R.id.xLvAppLock);
    }

    private List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the row views the list has built, in screen order. The two entries here both
        // fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((CheckedTextView) list.getChildAt(i).findViewById(R.id.xTvTitle)).getText().toString());
        }
        return titles;
    }

    private void tap(ListView list, int position) {
        // Clicking with the child view goes through the list's item-click listener, as a tap
        // would. The position is also used as the id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void usageAccessDialogAllowOpensSettingsAndCancelFinishes() throws Exception {
        // Without grantPermissions the usage-access dialog shows, and its positive button opens
        // the usage access settings without finishing the screen.
        Activity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutOverlayPermissionOnlyTheOverlayButtonShowsAndOpensItsSettings() throws Exception {
        grantPermissions();
        // Usage access is granted but the overlay permission is not.
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = launch();

        assertEquals(View.GONE, appList(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.xBtnLock).getVisibility());
        View overlayButton = activity.findViewById(R.id.xBtnEnableOverlay);
        assertEquals(View.VISIBLE, overlayButton.getVisibility());
        overlayButton.performClick();
        // Started for a result, with a package URI for the app itself as its data.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void firstStartScansInstalledAppsLaterStartsShowTheStoredListLockedFirst() throws Exception {
        grantPermissions();
        Activity activity = launch();

        // Own package left out, a system package only with a launcher entry; sorted ignoring case.
        assertEquals(Arrays.asList("camera", "Notes"), titles(appList(activity)));
        assertFalse(row("com.example.notes").isLocked());
        // The first start also starts the watch service.
        assertEquals(CheckRunningActivityService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        AppLockDatabase database = AppLockDatabase.getInstance();
        database.openWriteDatabase();
        // With Notes locked in the table, the next launch shows the stored list with locked apps
        // first.
        database.updateLock("com.example.notes", true);
        database.close();
        assertEquals(Arrays.asList("Notes", "camera"), titles(appList(launch())));
    }

    @Test
    public void tapWithoutPinFlipsTheLockAndShowsTheLockButtonWhileAnyAppIsLocked() throws Exception {
        grantPermissions();
        Activity activity = launch();
        ListView list = appList(activity);
        View lockButton = activity.findViewById(R.id.xBtnLock);

        // Position 1 is Notes, which comes after camera in the sorted list.
        tap(list, 1);
        assertTrue(((CheckedTextView) list.getChildAt(1).findViewById(R.id.xTvTitle)).isChecked());
        // With no PIN saved, the tap still writes the lock to the table and shows the lock button.
        assertTrue(row("com.example.notes").isLocked());
        assertEquals(View.VISIBLE, lockButton.getVisibility());

        tap(list, 1);
        // A second tap unlocks Notes, and with nothing locked the lock button hides again.
        assertFalse(row("com.example.notes").isLocked());
        assertEquals(View.GONE, lockButton.getVisibility());
    }

    @Test
    public void tapWithPinToastsAndReloadsTheServiceList() throws Exception {
        grantPermissions();
        // With a PIN saved, a tap shows the new state in a toast, the service's list is reloaded
        // from the table, and the lock button stays hidden.
        prefs.saveString(app, "app_lock_password", "13579");
        // Only created, so that the service's static lock list exists to be reloaded.
        ServiceController<CheckRunningActivityService> service = Robolectric.buildService(CheckRunningActivityService.class).create();
        Activity activity = launch();

        tap(appList(activity), 1);
        assertEquals("Notes Locked", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.example.notes"), lockedAppsOfService());
        assertEquals(View.GONE, activity.findViewById(R.id.xBtnLock).getVisibility());
        tap(appList(activity), 1);
        assertEquals("Notes Unlocked", ShadowToast.getTextOfLatestToast());
        service.destroy();
    }

    @Test
    public void leavingWithoutPinUnlocksAllAndResumeClearsTheQuestion() throws Exception {
        grantPermissions();
        prefs.saveString(app, "app_lock_question", "First pet?");
        prefs.saveString(app, "app_lock_answer", "Rex");
        Activity activity = launch();
        // A launch resets the saved question and answer to empty strings. A removed key would
        // return the null default instead.
        assertEquals("", prefs.getString(app, "app_lock_question", null));
        assertEquals("", prefs.getString(app, "app_lock_answer", null));

        tap(appList(activity), 1);
        assertTrue(row("com.example.notes").isLocked());
        // Leaving the screen with no PIN saved unlocks what was locked.
        screen.pause().stop().destroy();
        assertFalse(row("com.example.notes").isLocked());
    }

    @Test
    public void adBannerShowsAndLoadsOnlyWithANetwork() throws Exception {
        AdView adView = (AdView) launch().findViewById(R.id.adView);
        // Robolectric's default network counts as active, so the banner shows and gets an ad
        // request.
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertNotNull(ReflectionHelpers.getField(adView, "request"));

        // With no active network, the banner hides and no request is loaded.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        adView = (AdView) launch().findViewById(R.id.adView);
        assertEquals(View.GONE, adView.getVisibility());
        assertNull(ReflectionHelpers.getField(adView, "request"));
    }
}
