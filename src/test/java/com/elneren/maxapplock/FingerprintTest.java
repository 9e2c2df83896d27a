/*
 * Tests both fingerprint paths, the Samsung SDK and the platform FingerprintManager, through the
 * home screen's menu option and through the PIN and lock screens. No sensor exists for the Samsung
 * side. The SDK's static identifyListener field stands for a pending identify.
 * deliverIdentifyResult takes that listener, clears the field and calls it, so the field is set
 * again only if the app asks for another identify. The FingerprintManager side uses Robolectric's
 * shadow, whose authenticationSucceeds and authenticationFails reach the callback of the current
 * request. lockScreenForNotes saves use_fingerprint as true before the service produces the lock
 * screen intent.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.elneren.maxapplock.common.PreferenceHelper;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FingerprintTest extends AppLockTestSupport {

    private final PreferenceHelper prefs = new PreferenceHelper();

    private boolean useFingerprint() {
        // Defaults to false, so these assertions also hold when the key was never written.
        return prefs.getBoolean(app, "use_fingerprint", false);
    }

    /** The sensor's result: the identify under way ends, and its listener hears of it. */
    private static boolean deliverIdentifyResult(int status) {
        SpassFingerprint.IdentifyListener listener = ReflectionHelpers.getStaticField(SpassFingerprint.class, "identifyListener");
        if (listener == null) {
            return false;
        }
        // The field is cleared before the listener runs. If the app asks for a new identify while
        // handling the result, it sets the field again, and identifyPending sees that.
        ReflectionHelpers.setStaticField(SpassFingerprint.class, "identifyListener", null);
        listener.onFinished(status);
        listener.onCompleted();
        // Moves the main looper 100 ms of fake time forward, so work the app posts with up to that
        // delay after a result also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /** onResume asks for an identify at once and again after 100 ms: both have run after this. */
    private void resumeAgain() {
        // Pausing and then resuming makes the screen request a new identify after the earlier one
        // has ended.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static boolean identifyPending() {
        return ReflectionHelpers.getStaticField(SpassFingerprint.class, "identifyListener") != null;
    }

    private ShadowFingerprintManager fingerprintManager(int enrolled) {
        // Shadow.extract reaches the shadow behind the platform fingerprint service. Hardware is
        // marked present, and enrolled sets how many fingerprints are enrolled (0 or 1 in these
        // tests).
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        manager.setIsHardwareDetected(true);
        manager.setDefaultFingerprints(enrolled);
        return manager;
    }

    private Intent lockScreenForNotes() throws InterruptedException {
        // Notes is installed with a launcher entry and stored as locked, so the service covers it
        // and an unlock can start it again.
        installApp("com.example.notes", "Notes", false, true);
        store("com.example.notes", "Notes", true);
        prefs.saveBoolean(app, "use_fingerprint", true);
        return lockScreenIntentFromService("com.example.notes");
    }

    @Test
    public void samsungOptionNeedsARegisteredFingerAndUncheckingSavesFalse() throws Exception {
        Activity home = launch();
        // With the default manufacturer and no fingerprint hardware, the option stays hidden.
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.useFingerprint).isVisible());

        ShadowBuild.setManufacturer("samsung");
        // A second launch builds a new menu under the changed manufacturer.
        home = launch();
        Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.findItem(R.id.useFingerprint).isVisible());
        menu.performIdentifierAction(R.id.useFingerprint, 0);
        assertEquals("Fingerprint not registered.\nPlease register fingerprint.", ShadowToast.getTextOfLatestToast());
        assertFalse(useFingerprint());

        // From here each tap flips the checkmark and the saved preference together, first to true
        // and then back to false.
        menu.performIdentifierAction(R.id.useFingerprint, 0);
        assertTrue(menu.findItem(R.id.useFingerprint).isChecked());
        assertTrue(useFingerprint());
        menu.performIdentifierAction(R.id.useFingerprint, 0);
        assertFalse(menu.findItem(R.id.useFingerprint).isChecked());
        assertFalse(useFingerprint());
    }

    @Test
    public void fingerprintManagerOptionNeedsAnEnrolledFingerprint() throws Exception {
        Activity home = launch();
        // Hardware is present but nothing is enrolled. The option shows once the menu is rebuilt,
        // and a tap opens a dialog instead of turning the option on.
        fingerprintManager(0);
        // Rebuilding the menu and idling makes its visibility follow the new hardware state.
        home.invalidateOptionsMenu();
        idle();
        Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.findItem(R.id.useFingerprint).isVisible());
        menu.performIdentifierAction(R.id.useFingerprint, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(useFingerprint());

        // Enrolling one fingerprint lets the same menu item turn the option on.
        fingerprintManager(1);
        menu.performIdentifierAction(R.id.useFingerprint, 0);
        assertTrue(menu.findItem(R.id.useFingerprint).isChecked());
        assertTrue(useFingerprint());
    }

    @Test
    public void samsungIdentifyRetriesOnFailuresAndUnlocksThePinScreenOnSuccess() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(SpassFingerprint.class, "fingerRegistered", true);
        prefs.saveBoolean(app, "use_fingerprint", true);
        Activity pin = start(pinScreen("AppLockHomeActivity"));
        // With a registered finger and the preference on, the PIN screen shows the swipe prompt as
        // its title.
        assertEquals(app.getString(R.string.enter_password_swipe), ((TextView) pin.findViewById(R.id.xTvTitle)).getText().toString());

        // Each of these statuses ends one identify and leaves a new one pending, so the screen
        // keeps listening.
        for (int retried : new int[]{4, 12, 16, 7}) {
            assertTrue(deliverIdentifyResult(retried));
            assertTrue(identifyPending());
        }
        // Status 8 ends the identify without requesting another. Only a resume starts a new one.
        assertTrue(deliverIdentifyResult(8));
        assertFalse(identifyPending());
        resumeAgain();
        // Status 51 also ends the identify, and neither it nor 8 unlocks anything: the success
        // flag stays false and the screen stays open.
        assertTrue(deliverIdentifyResult(51));
        assertFalse(identifyPending());
        // The default here is true, so the assertion passes only if the app stored false under
        // that key.
        assertFalse(prefs.getBoolean(app, "authenticate_successfull", true));
        assertFalse(pin.isFinishing());

        resumeAgain();
        // Status 0 sets the success flag and finishes the PIN screen.
        assertTrue(deliverIdentifyResult(0));
        assertTrue(prefs.getBoolean(app, "authenticate_successfull", false));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void samsungIdentifyUnlocksTheLockedAppAsTheRightPinDoes() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(SpassFingerprint.class, "fingerRegistered", true);
        // The lock screen comes from the intent the service sent for Notes, so it carries the
        // package to unlock.
        Activity lock = start(lockScreenForNotes());

        // Status 100 on the lock screen does what the right PIN does: the row is unlocked, Notes
        // is listed as unlocked, the service's list is emptied, and Notes and home are started.
        assertTrue(deliverIdentifyResult(100));
        assertFalse(row("com.example.notes").isLocked());
        assertEquals(Arrays.asList("com.example.notes"), unlockedPackages());
        assertTrue(lockedAppsOfService().isEmpty());
        // Recorded starts come out newest first: first the launch of Notes, then the home intent.
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerprintManagerUnlocksOnSuccessAndToastsOnFailure() throws Exception {
        ShadowFingerprintManager manager = fingerprintManager(1);
        Activity lock = start(lockScreenForNotes());
        // A failed match only shows a toast. The lock screen stays open.
        manager.authenticationFails();
        idle();
        assertEquals("Authentification fail for identify.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        manager.authenticationSucceeds();
        idle();
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(lock.isFinishing());

        // Dismissed with back, the lock screen cancels its request: a late success unlocks nothing.
        shadowOf(app).clearNextStartedActivities();
        // A second lock screen comes from a fresh service run, this time for the cancelled case.
        lock = start(lockScreenForNotes());
        lock.onBackPressed();
        screen.pause();
        // After the cancel the shadow may have no request to call back and may throw
        // IllegalStateException. Either way, the row must stay locked.
        try {
            manager.authenticationSucceeds();
        } catch (IllegalStateException noRequest) {
        }
        idle();
        assertTrue(row("com.example.notes").isLocked());

        // The PIN screen also accepts the FingerprintManager success and finishes.
        Activity pin = start(pinScreen("AppLockHomeActivity"));
        manager.authenticationSucceeds();
        idle();
        assertTrue(pin.isFinishing());
    }
}
