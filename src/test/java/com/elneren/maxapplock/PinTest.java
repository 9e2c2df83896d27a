/*
 * Robolectric tests of the lock's PIN and security-question flows, driven through the real
 * screens: the keypad GridView, the question and answer form, and the options menus. Screens pass
 * state through PreferenceHelper keys (app_lock_password, app_lock_question, app_lock_answer,
 * authenticate_successfull), so each test seeds or reads those keys rather than screen fields.
 * homeWithPin stores a full lock before launch, and fromMainMenu builds on it to open a menu
 * item's screen. A PIN is typed twice when set or changed and once when unlocking.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.maxapplock.common.PreferenceHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PinTest extends AppLockTestSupport {

    /**
     * Reads and writes the same keys the app uses, so a key typed wrong here makes an assertion
     * fall back to its default.
     */
    private final PreferenceHelper prefs = new PreferenceHelper();

    private static GridView keypad(Activity activity) {
        return (GridView) activity.findViewById(R.id.xGvKeypad);
    }

    /**
     * Works on any TextView subclass, so it also reads the EditText holding the shown question.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void saveQuestion(Activity security, String question, String answer) {
        ((EditText) security.findViewById(R.id.xEtQuestion)).setText(question);
        ((EditText) security.findViewById(R.id.xEtAnswer)).setText(answer);
        security.findViewById(R.id.xBtnSave).performClick();
        // Runs pending work after the click, so the assertions that follow see what the save did.
        idle();
    }

    /**
     * A stored PIN and question pair makes the launch take the existing-lock path, in which a PIN
     * entry screen follows the home screen.
     */
    private Activity homeWithPin() throws Exception {
        prefs.saveString(app, "app_lock_password", "13579");
        prefs.saveString(app, "app_lock_question", "First pet?");
        prefs.saveString(app, "app_lock_answer", "Rexy");
        grantPermissions();
        return launch();
    }

    private Activity fromMainMenu(int item) throws Exception {
        Activity home = homeWithPin();
        // Drops the PIN screen started by the launch, so next() returns the screen that the menu
        // item opens.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).getOptionsMenu().performIdentifierAction(item, 0);
        return next();
    }

    @Test
    public void firstSetupSavesQuestionAndPinThenListsTheLockedApps() throws Exception {
        // AsyncTasks then run inline on the calling thread, so the app list is filled before its
        // first row is clicked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installApp("com.example.notes", "Notes", false, false);
        grantPermissions();
        Activity home = launch();
        // With no PIN stored yet, the change-PIN item stays hidden.
        assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.password).isVisible());
        ListView apps = (ListView) home.findViewById(R.id.xLvAppLock);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        // Locking with no lock set up opens the question screen first, then the new-PIN screen.
        home.findViewById(R.id.xBtnLock).performClick();

        saveQuestion(next(), "First pet?", "Rexy");
        assertEquals("First pet?", prefs.getString(app, "app_lock_question", ""));
        assertEquals("Rexy", prefs.getString(app, "app_lock_answer", ""));
        Activity pin = next();
        assertEquals(app.getString(R.string.set_new_password), text(pin, R.id.xTvTitle));
        enter(keypad(pin), "13579");
        // The first valid entry only moves the title to the confirm step; nothing is saved until
        // it is typed again.
        assertEquals(app.getString(R.string.confirm_password), text(pin, R.id.xTvTitle));
        assertEquals(View.VISIBLE, pin.findViewById(R.id.xTvReset).getVisibility());
        enter(keypad(pin), "13579");
        assertEquals("13579", prefs.getString(app, "app_lock_password", ""));

        Activity locked = next();
        // One row: the single app that was selected.
        assertEquals(1, ((ListView) locked.findViewById(R.id.xLvLockedApps)).getAdapter().getCount());
        locked.findViewById(R.id.xBtnLock).performClick();
        assertTrue(locked.isFinishing());
    }

    @Test
    public void saveStaysInertUntilQuestionAndAnswerHaveFourCharactersAfterTrimming() throws Exception {
        Activity security = start(new Intent(app, AppLockSecurityActivity.class));
        View save = security.findViewById(R.id.xBtnSave);
        // "Pet?" has four characters, but " abc " trims to three, so save stays unclickable, the
        // length hint shows and nothing is stored.
        saveQuestion(security, "Pet?", " abc ");
        assertFalse(save.isClickable());
        assertEquals(View.VISIBLE, security.findViewById(R.id.xTvQnaLength).getVisibility());
        assertEquals("", prefs.getString(app, "app_lock_question", ""));

        // " abcd " trims to four, so the hint hides and the trimmed "abcd" is saved.
        saveQuestion(security, "Pet?", " abcd ");
        assertEquals(View.GONE, security.findViewById(R.id.xTvQnaLength).getVisibility());
        assertEquals("abcd", prefs.getString(app, "app_lock_answer", ""));
    }

    @Test
    public void newPinRejectsShortAndMismatchedEntriesAndDeleteKeysEdit() throws Exception {
        // The string names the calling screen, as the "activity" extra does in the screen-off
        // test; coming from the question screen gives the new-PIN mode.
        Activity pin = start(pinScreen("AppLockSecurityActivity"));
        // Four digits is below the five-digit minimum, so the password_5_8 toast shows.
        enter(keypad(pin), "1234");
        assertEquals(app.getString(R.string.password_5_8), ShadowToast.getTextOfLatestToast());
        clearEntry(keypad(pin));
        enter(keypad(pin), "13579");
        // 24680 does not match the first entry 13579, so nothing is saved.
        enter(keypad(pin), "24680");
        assertEquals(app.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString(app, "app_lock_password", ""));

        // Cell 9 deletes one character: four of the entry stay shown.
        press(keypad(pin), 9);
        assertEquals(4, text(pin, R.id.xTvPassword).length());
        clearEntry(keypad(pin));
        assertEquals("", text(pin, R.id.xTvPassword));
        // A single matching entry now saves, so the first PIN was kept through the mismatch.
        enter(keypad(pin), "13579");
        assertEquals("13579", prefs.getString(app, "app_lock_password", ""));
    }

    @Test
    public void pinOpensTheMainScreenWrongPinToastsAndBackClosesIt() throws Exception {
        homeWithPin();
        // Held before next(), so the home screen's lifecycle can still be driven afterwards.
        ActivityController<? extends Activity> home = screen;
        Activity pin = next();
        assertEquals(app.getString(R.string.enter_password), text(pin, R.id.xTvTitle));
        // 11111 is wrong: a toast shows and the PIN screen stays open.
        enter(keypad(pin), "11111");
        assertEquals(app.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        clearEntry(keypad(pin));
        enter(keypad(pin), "13579");
        assertTrue(prefs.getBoolean(app, "authenticate_successfull", false));
        assertTrue(pin.isFinishing());

        pin = start(pinScreen("AppLockHomeActivity"));
        pin.onBackPressed();
        // The default true makes this fail if back left the key unset rather than false.
        assertFalse(prefs.getBoolean(app, "authenticate_successfull", true));
        home.pause().resume();
        // Resuming home while the flag is false closes it.
        assertTrue(home.get().isFinishing());
        home.pause().stop().destroy();
        // Destroying home sets the flag back to true.
        assertTrue(prefs.getBoolean(app, "authenticate_successfull", false));
    }

    @Test
    public void screenOffWhileTheMainScreenLivesAsksForThePinAgain() throws Exception {
        homeWithPin();
        shadowOf(app).clearNextStartedActivities();
        // While home is alive, a screen-off broadcast starts a PIN screen again, naming home as
        // its caller.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(EnterPasswordActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("AppLockHomeActivity", again.getStringExtra("activity"));
    }

    @Test
    public void changePinMustDifferFromTheOldOneThenSavesTheNewOne() throws Exception {
        Activity change = fromMainMenu(R.id.password);
        // Typing the current PIN 13579 is refused with old_n_new and closes the screen; next()
        // then returns a fresh change screen.
        enter(keypad(change), "13579");
        assertEquals(app.getString(R.string.old_n_new), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        change = next();
        enter(keypad(change), "24680");
        enter(keypad(change), "24680");
        assertEquals("24680", prefs.getString(app, "app_lock_password", ""));
        assertEquals(app.getString(R.string.password_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
    }

    @Test
    public void changeQuestionSavesTheNewPair() throws Exception {
        Activity security = fromMainMenu(R.id.question);
        // A second pair replaces the first one stored by homeWithPin.
        saveQuestion(security, "Best friend?", "Alex");
        assertEquals("Best friend?", prefs.getString(app, "app_lock_question", ""));
        assertEquals("Alex", prefs.getString(app, "app_lock_answer", ""));
        assertEquals(app.getString(R.string.qna_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(security.isFinishing());
    }

    @Test
    public void forgotPinTakesTheAnswerIgnoringCaseThenANewPin() throws Exception {
        homeWithPin();
        Activity pin = next();
        Menu menu = shadowOf(pin).getOptionsMenu();
        // On the unlock screen, the password item is retitled as forgot password.
        assertEquals(app.getString(R.string.forgot_password), menu.findItem(R.id.password).getTitle());
        menu.performIdentifierAction(R.id.password, 0);
        Activity security = next();
        assertEquals("First pet?", text(security, R.id.xEtQuestion));
        // The stored question is shown and cannot be focused, so only the answer can be typed.
        assertFalse(security.findViewById(R.id.xEtQuestion).isFocusable());
        saveQuestion(security, "First pet?", "Fido");
        assertEquals(app.getString(R.string.qna_dont_match), ShadowToast.getTextOfLatestToast());

        // "rEXY" matches the stored "Rexy" ignoring case and leads to a new-PIN screen.
        saveQuestion(security, "First pet?", "rEXY");
        Activity newPin = next();
        enter(keypad(newPin), "24680");
        enter(keypad(newPin), "24680");
        assertEquals("24680", prefs.getString(app, "app_lock_password", ""));
        // After the new PIN is confirmed, the home screen is started.
        assertEquals(AppLockHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
