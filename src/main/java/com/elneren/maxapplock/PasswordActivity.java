/*
 * Shows a full-screen PIN keypad over a locked app and unlocks that app when the password or a
 * fingerprint matches; the app's package arrives in the "packageName" intent extra. onCreate sets
 * up fingerprint checking: the Spass SDK on devices whose manufacturer string matches, and
 * FingerprintManager on API 23+ when "use_fingerprint" is set. It then calls showOverlay, which
 * adds a system-alert window holding the keypad, icon and title. Each success path marks the
 * package unlocked in AppLockDatabase, has CheckRunningActivityService reload its locked list,
 * removes the overlay through closeOverlay and launches the app. Spass identification runs through
 * handler messages 1000 (start) and 1003 (cancel), guarded by the identifying and identifyPending
 * flags. Pause, home, recent apps, back or a local close broadcast tear the overlay down and
 * finish the activity.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elneren.maxapplock.adapter.KeypadAdapter;
import com.elneren.maxapplock.common.AppInfo;
import com.elneren.maxapplock.common.AppLockDatabase;
import com.elneren.maxapplock.common.DialogListener;
import com.elneren.maxapplock.common.HomeKeyWatcher;
import com.elneren.maxapplock.common.PreferenceHelper;
import com.elneren.maxapplock.common.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.util.ArrayList;

/**
 * Implements Handler.Callback so the handler built in onCreate delivers messages 1000 and 1003 to
 * handleMessage on the thread that created it.
 */
public class PasswordActivity extends Activity implements Handler.Callback {

    /**
     * Set to this activity in onCreate; the listeners and receivers below use it for toasts,
     * preferences and receiver registration.
     */
    private Context context;
    private WindowManager windowManager = null;
    private View overlayView = null;
    private HomeKeyWatcher homeWatcher;
    private Handler handler;
    private ImageView iconView;
    private TextView titleView, hintView;
    /**
     * Source of the "use_fingerprint" flag and the stored "app_lock_password" that the OK key
     * compares against.
     */
    private PreferenceHelper passwordStore = new PreferenceHelper();
    /**
     * enteredPassword holds the digits typed so far. packageName is filled from the intent in
     * showOverlay and is the app that every success path unlocks and launches.
     */
    private String enteredPassword = "", packageName = "";
    AdView adView;

    /**
     * Asks the runtime to run pending finalizers and then garbage-collect; onStop calls it after
     * tearing down fingerprint state. Any exception is only printed.
     */
    public static void runGc() {
        try {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and is connected or connecting. showOverlay uses it
     * to decide whether to request a banner ad at all.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Builds and attaches the lock window, wires the home and recent-apps handling, fills in the
     * locked app's icon and title, and installs the keypad handlers. The keypad handlers share
     * enteredPassword and passwordView.
     */
    private void showOverlay() {
        windowManager = null;

        overlayView = null;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = View.inflate(context, R.layout.activity_password, null);
        try {
            // The window fills the screen as TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE keeps key focus
            // with the activity, so back still reaches onBackPressed. FLAG_NOT_TOUCH_MODAL lets
            // touches inside the window reach the keypad.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // If addView throws, the error is printed and setup continues with the unattached
            // view, so the findViewById calls below still succeed.
            windowManager.addView(overlayView, params);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * initialize homeWatcher listener
         */
        homeWatcher.setListener(new DialogListener() {
            @Override
            public void onHomeKey() {
                Log.d("mHomeWatcher", "onHomeKeyPressed closeOverlayView");
                // closeOverlay unregisters the watcher again and starts the home screen before the
                // view is removed.
                homeWatcher.unregister();
                closeOverlay();
                finish();
            }

            @Override
            public void onRecentApps() {
                Log.d("mHomeWatcher", "onRecentAppsKeyPressed closeOverlayView");
                homeWatcher.unregister();
                // The view is removed directly instead of through closeOverlay, so no home intent
                // is started and no cancel message is queued. On API 21+ the task is also dropped
                // from recents.
                if (overlayView != null) {
                    windowManager.removeView(overlayView);
                    overlayView = null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            }
        });
        // Registered only after the listener is set, so the first key event already has a handler.
        homeWatcher.register();

        iconView = (ImageView) overlayView.findViewById(R.id.xIvIcon);
        titleView = (TextView) overlayView.findViewById(R.id.xTvTitle);
        hintView = (TextView) overlayView.findViewById(R.id.txtEnterPassFingerP);

        // The ad view is looked up, made visible and loaded only when a network is available;
        // otherwise adView stays unassigned.
        if (isNetworkAvailable(context)) {
            //fetching view
            adView = (AdView) overlayView.findViewById(R.id.adView2);

            //creating request
            AdRequest adRequest = new AdRequest.Builder().build();

            //visibility visible
            adView.setVisibility(View.VISIBLE);

            //requesting an ad
            adView.loadAd(adRequest);
        }

        // With fingerprint unlock enabled, the hint tells the user to enter the password or swipe
        // a finger.
        Boolean fingerprintState = passwordStore.getBoolean(context, "use_fingerprint", false);
        if (fingerprintState) {
            hintView.setText(getString(R.string.enter_password_swipe));
        }

        // A missing extra, an absent database row or an undecodable icon throws here. The error is
        // printed and the layout's default icon and title remain.
        try {
            packageName = getIntent().getStringExtra("packageName");
            AppLockDatabase database = AppLockDatabase.getInstance();
            // Opened for reading and closed before the icon is decoded, so the connection is not
            // held while the view is filled.
            database.openReadDatabase();
            AppInfo appInfo = database.getApp(packageName);
            database.close();
            iconView.setImageBitmap(Utils.decodeIcon(appInfo.getIcon()));
            titleView.setText(appInfo.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One bullet per digit is shown here while the real digits go into enteredPassword; every
        // edit below changes both so their lengths stay equal.
        final TextView passwordView = (TextView) overlayView.findViewById(R.id.xTvPassword);
        passwordView.setText("");
        GridView keypadView = (GridView) overlayView.findViewById(R.id.xGvKeypad);
        // KeypadAdapter supplies the cells. Position 9 is delete, 10 is the digit 0, 11 is OK, and
        // positions 0–8 type the digits 1–9.
        keypadView.setAdapter(new KeypadAdapter(this));
        keypadView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String password, enteredPasswordText;
                Log.e("Touch", "keypad pressed");

                // Delete drops the last character of both the display and the stored digits. For
                // example, after typing "425" the display goes from three bullets to two and
                // enteredPassword becomes "42".
                if (position == 9) {// delete button
                    //for display of text
                    if (passwordView.getText().length() > 0) {
                        enteredPasswordText = passwordView.getText().toString();
                        enteredPasswordText = enteredPasswordText.substring(0, enteredPasswordText.length() - 1);
                        passwordView.setText(enteredPasswordText);
                    }

                    //for storing of entered password into enteredPassword
                    if (enteredPassword.length() > 0) {
                        enteredPassword = enteredPassword.substring(0, enteredPassword.length() - 1);
                    }

                } else if (position == 11) {// ok button
                    password = passwordStore.getString(context, "app_lock_password", "");
                    // The typed digits are compared with the stored password. A mismatch only
                    // shows a toast and keeps the digits, so the user can delete and retry.
                    if (password.equalsIgnoreCase(enteredPassword)) {
                        try {
                            // Marks the package unlocked and records it in the unlocked list;
                            // PhoneLockReceiver relocks every package in that list on screen-off
                            // or boot.
                            AppLockDatabase database = AppLockDatabase.getInstance();
                            database.openWriteDatabase();
                            database.updateLock(packageName, false);
                            database.addUnlockedApp(packageName);
                            database.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Reloads the service's list of locked apps so it no longer intercepts
                            // the package just unlocked.
                            CheckRunningActivityService.loadLockedApps();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // closeOverlay opens the home screen first, and the locked app is then
                        // launched on top of it. Without a launch intent the activity is not
                        // finished here, but onPause still finishes it.
                        closeOverlay();
                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Toast.makeText(context, getResources()
                                .getString(R.string.password_dont_match), Toast.LENGTH_LONG).show();
                    }
                } else if (enteredPassword.length() < 8) {
                    //masked character shown on screen
                    passwordView.append("\u2022");
                    //to add entered character to password
                    if (position == 10) {
                        // Position 10 appends 0 and positions 0–8 append position + 1; for
                        // example, position 4 appends "5". Once enteredPassword holds 8 digits,
                        // further digit presses are ignored.
                        enteredPassword += 0;
                    } else {
                        enteredPassword += position + 1;
                    }
                    Log.d("onItemClick", "password length : " + enteredPassword.length());
                }
            }
        });

        // A long press on delete clears the display and the stored digits together. Returning true
        // for every position consumes the long press, so no click follows it.
        keypadView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 9) {// delete button

                    //for display of text
                    if (passwordView.getText().length() > 0) {
                        passwordView.setText("");
                    }
                    //for storing of entered password into enteredPassword
                    if (enteredPassword.length() > 0) {
                        enteredPassword = "";
                    }
                }
                return true;
            }
        });
    }

    /**
     * Set by onFinished when a Spass result should be retried; onCompleted then clears it and
     * schedules a new start.
     */
    private boolean identifyPending = false;
    /**
     * True while a Spass identify request is outstanding; startIdentify refuses to start a second
     * request while it is set.
     */
    private boolean identifying = false;

    /**
     * Receives the outcome of each Spass identify request started by startIdentify.
     */
    private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
        /**
         * Called with the result status of the identify request.
         */
        @Override
        public void onFinished(final int result) {
            Log.e("identify finished", result + "");
            AppLockDatabase database;
            // Code comments mark 0 as fingerprint success and 100 as password success. Results 51
            // and 8 end without a retry. Results 4, 12 and 16, and any other code, set
            // identifyPending so that onCompleted restarts identification; 16 and the default case
            // also show a failure toast.
            switch (result) {
                case 0: // fingerprint success
                case 100: { // password success
                    try {
                        database = AppLockDatabase.getInstance();
                        database.openWriteDatabase();
                        database.updateLock(packageName, false);
                        database.addUnlockedApp(packageName);
                        database.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        CheckRunningActivityService.loadLockedApps();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    closeOverlay();
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        startActivity(intent);
                        finish();
                    }

                    // Only the toast differs between the two success codes; the unlock steps above
                    // are the same.
                    if (result != 100) {
                        Toast.makeText(context, "Identify authentification success. ", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Password authentification Success.", Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
                case 51:
                case 8: {
                    break;
                }
                case 4: {
                    identifyPending = true;
                    break;
                }
                case 12: {
                    identifyPending = true;
                    break;
                }
                case 16: {
                    identifyPending = true;
                    Toast.makeText(context, "Authentification Fail for identify.", Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    Toast.makeText(context, "Authentification Fail for identify", Toast.LENGTH_SHORT).show();
                    identifyPending = true;
                    break;
            }
            // When no retry is pending, the intended finger list is dropped so the next request
            // starts without one.
            if (!identifyPending) {
                clearFingerprintIndex();
            }
        }

        @Override
        public void onReady() {
            Log.e("onReady", "identify state is ready");
        }

        @Override
        public void onStarted() {
            Log.e("onStarted", "User touched fingerprint sensor");
        }

        @Override
        public void onCompleted() {

            // identifying is cleared before the retry is posted, so startIdentify's guard lets it
            // through. The retry arrives as message 1000 after a 100 ms delay.
            identifying = false;
            if (identifyPending) {
                identifyPending = false;
                //Start Identify
                handler.sendEmptyMessageDelayed(1000, 100L);
            }
        }
    };

    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;

    /**
     * Runs on the UI thread. It starts a Spass request only if none is outstanding, and applies
     * any intended finger list first.
     */
    private void startIdentify() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!identifying) {
                    try {
                        identifying = true;
                        if (spassFingerprint != null) {
                            applyFingerprintIndex();
                            spassFingerprint.startIdentify(identifyListener);
                        }
                        if (fingerIndexes != null) {
                            Log.e("", "Please identify finger to verify you with " + fingerIndexes.toString() + " finger");
                        } else {
                            Log.e("", "Please identify finger to verify you");
                        }
                    } catch (SpassInvalidStateException ise) {
                        identifying = false;
                        clearFingerprintIndex();
                        if (ise.getType() == 1) {
                            Log.e("IllegalStateException", "Exception: " + ise.getMessage());
                        }
                    } catch (IllegalStateException e) {
                        identifying = false;
                        clearFingerprintIndex();
                        Log.e("IllegalStateException", "Exception: " + e);
                    }
                } else {
                    Log.e("StartIdentify ", "The previous request is remained. Please finished or cancel first");
                }
            }
        });
    }

    /**
     * Acts only while a request is outstanding. Both flags are cleared even when the SDK cancel
     * throws, so onCompleted will not schedule a retry afterwards.
     */
    private void cancelIdentify() {
        if (identifying) {
            try {
                if (spassFingerprint != null) {
                    spassFingerprint.cancelIdentify();
                }
                Log.e("", "cancelIdentify is called");
            } catch (IllegalStateException ise) {
                Log.e("", ise.getMessage());
            }
            identifying = false;
            identifyPending = false;
        } else {
            Log.e("", "Please request Identify first");
        }
    }

    /**
     * Intended finger list handed to the SDK before identification, and cleared after a final
     * result or a failed start.
     */
    private ArrayList<Integer> fingerIndexes;

    /**
     * The list is passed on only when index support was reported, the SDK object exists and the
     * list is non-null.
     */
    private void applyFingerprintIndex() {
        if (fingerprintIndexEnabled)
            if (spassFingerprint != null)
                if (fingerIndexes != null)
                    spassFingerprint.setIntendedFingerprintIndex(fingerIndexes);
    }

    private void clearFingerprintIndex() {
        fingerIndexes = null;
    }

    /**
     * Unregisters the home watcher, opens the home screen as a new task and queues message 1003 to
     * cancel any Spass request, then removes the overlay. IllegalArgumentException (view not
     * attached) and NullPointerException are printed instead of thrown.
     */
    private void closeOverlay() {
        try {
            homeWatcher.unregister();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            handler.sendEmptyMessage(1003);
            if (overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onCreate only when Spass reports fingerprint support, and unregistered in
     * onStop.
     */
    private BroadcastReceiver fingerprintEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("action", action);
            if ("com.samsung.android.intent.action.FINGERPRINT_RESET".equals(action)) {
                // nothing is done on reset
            } else if ("com.samsung.android.intent.action.FINGERPRINT_REMOVED".equals(action)) {
                intent.getIntExtra("fingerIndex", 0);
            } else if ("com.samsung.android.intent.action.FINGERPRINT_ADDED".equals(action)) {
                intent.getIntExtra("fingerIndex", 0);
            }
        }
    };

    /**
     * Exceptions are swallowed because unregistering throws when the receiver was never
     * registered, as on devices without Spass fingerprint support.
     */
    private void unregisterFingerprintReceiver() {

        try {
            if (context != null) {
                context.unregisterReceiver(fingerprintEventReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for the three fingerprint-change actions on the activity's context; onStop pairs
     * this with unregisterFingerprintReceiver.
     */
    private void registerFingerprintReceiver() {
        IntentFilter fingerprintFilter = new IntentFilter();
        fingerprintFilter.addAction("com.samsung.android.intent.action.FINGERPRINT_RESET");
        fingerprintFilter.addAction("com.samsung.android.intent.action.FINGERPRINT_REMOVED");
        fingerprintFilter.addAction("com.samsung.android.intent.action.FINGERPRINT_ADDED");
        context.registerReceiver(fingerprintEventReceiver, fingerprintFilter);
    }

    /**
     * Returns the Spass bookkeeping to its starting state without calling the SDK, so any cancel
     * must happen before this.
     */
    private void resetIdentifyState() {
        fingerIndexes = null;
        identifyPending = false;
        identifying = false;
    }

    /**
     * When the close action arrives, removes the overlay and finishes the activity without opening
     * the home screen or launching the locked app.
     */
    private class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("action", intent.getAction());
            try {
                if (intent.getAction().equals("com.maxsecuremts.applocker.action.close")) {

                    homeWatcher.unregister();

                    if (overlayView != null) {
                        windowManager.removeView(overlayView);
                    }

                    overlayView = null;

                    finish();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private CloseReceiver closeReceiver;
    private Spass spass;
    /**
     * Results of Spass feature checks 0 and 1 in onCreate; both stay false when initialization
     * fails.
     */
    private boolean fingerprintSupported = false, fingerprintIndexEnabled = false;
    private SpassFingerprint spassFingerprint;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Handles message 1000 by starting identification and 1003 by cancelling it. Every message is
     * reported as handled, and other codes are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1000: // start identify
                startIdentify();
                break;
            case 1003: // cancel identify
                cancelIdentify();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; closeOverlay then sends the user to the home
        // screen so the locked app does not show.
        super.onBackPressed();
        Log.d("onBackPressed", "closeOverlayView");
        closeOverlay();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        homeWatcher = new HomeKeyWatcher(this);

        handler = new Handler(this);

        // Spass is set up only when the manufacturer string matches. Any caught exception leaves
        // spassFingerprint null and the change receiver unregistered.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {

            try {
                spass = new Spass();
                spass.initialize(context);
                // feature 0: fingerprint
                fingerprintSupported = spass.isFeatureEnabled(0);
                if (fingerprintSupported) {
                    spassFingerprint = new SpassFingerprint(context);
                    Log.i("SDK version : ", spass.getVersionName());
                    // feature 1: fingerprint index
                    fingerprintIndexEnabled = spass.isFeatureEnabled(1);
                    registerFingerprintReceiver();
                }
            } catch (SsdkUnsupportedException e) {
                Log.i("Exception: ", e.getMessage());
            } catch (UnsupportedOperationException e) {
                Log.i(e.getMessage(), "Fingerprint Service is not supported in the device");
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                passwordStore.getBoolean(context, "use_fingerprint", false)) {

            // The getColor overload taking a Theme exists only from API 23, which is why the else
            // branch below uses the one-argument form.
            getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.main_list_bg, null));

            fingerprintManager = (FingerprintManager) context.getSystemService(FINGERPRINT_SERVICE);
            // Kept in a field so onPause can cancel the FingerprintManager request.
            cancellationSignal = new CancellationSignal();
            // authenticate is called only when the device has a sensor and at least one enrolled
            // fingerprint; otherwise only the keypad can unlock.
            if (fingerprintManager.isHardwareDetected() &&
                    fingerprintManager.hasEnrolledFingerprints()) {
                /**
                 * authenticate(CryptoObject crypto, CancellationSignal cancel, int flags,
                 * AuthenticationCallback callback, Handler handler)
                 * crypto - Object associated with this call,
                 * cancel - A cancellation signal object that can be used to abort the operation,
                 * flags - Optional flags; should be 0,
                 * callback - An object to receive asynchronous notifications,
                 * handler - An optional handler that will used to deliver callbacks, default thread will be used,
                 */
                fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager
                        .AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // A rejected finger only shows a toast; the request stays active for
                        // another attempt.
                        Toast.makeText(context, "Authentification fail for identify.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        super.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Toast.makeText(context, "Identify authentification success.", Toast.LENGTH_SHORT).show();

                        AppLockDatabase database;
                        try {
                            database = AppLockDatabase.getInstance();
                            database.openWriteDatabase();
                            // Same unlock sequence as the keypad's OK key: mark unlocked, reload
                            // the service list, go home and then launch the app.
                            database.updateLock(packageName, false);
                            database.addUnlockedApp(packageName);
                            database.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            CheckRunningActivityService.loadLockedApps();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        closeOverlay();
                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            startActivity(intent);
                            finish();
                        }
                    }
                }, null);
            }
        } else {
            getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.main_list_bg));
        }

        // On the main thread runOnUiThread runs at once, so the overlay is built before onCreate
        // returns unless the activity is already finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!((Activity) context).isFinishing()) {
                    showOverlay();
                }
            }
        });

        closeReceiver = new CloseReceiver();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.maxsecuremts.applocker.action.close");

        // The close action is received through LocalBroadcastManager only; onDestroy unregisters
        // it.
        localBroadcastManager.registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(closeReceiver);
    }

    /**
     * Any pause tears down the overlay, cancels a FingerprintManager request and ends the activity,
     * and with it its task on API 21+. A locked app therefore cannot be left behind the lock screen
     * in the background, nor unlocked by a late fingerprint.
     */
    @Override
    protected void onPause() {
        super.onPause();

        homeWatcher.unregister();

        if (overlayView != null) {

            windowManager.removeView(overlayView);

            overlayView = null;

            // Cancelling must come before resetIdentifyState, because cancelIdentify does nothing
            // once identifying has been cleared.
            cancelIdentify();

            resetIdentifyState();

            Log.e("onPause", "Remove windomanager");
        }

        // Stops a FingerprintManager request that may still be running, so it cannot unlock the
        // app after the activity is gone.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }

        // Only a request that survived the block above, for example when the overlay was already
        // removed, gets a queued cancel.
        if (identifying) {
            handler.sendEmptyMessage(1003);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // On devices with the matching manufacturer and fingerprint unlock enabled, each resume
        // queues message 1000 to start Spass identification.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            if (passwordStore.getBoolean(context, "use_fingerprint", false)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1000);
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Cancels any outstanding Spass request, drops the change receiver, resets the identify
        // flags and asks for a garbage collection.
        if (identifying) {
            cancelIdentify();
        }

        unregisterFingerprintReceiver();

        resetIdentifyState();
        runGc();
    }
}
