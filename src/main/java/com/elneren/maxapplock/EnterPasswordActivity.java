/*
 * Shows a numeric keypad that either checks the user's app-lock PIN or sets a new one, with the
 * mode chosen by the "activity" intent extra. Keypad taps build enteredPassword. OK either
 * compares it to savedPassword, which onCreate reads from preferences, or runs a two-step
 * enter/confirm flow that writes "app_lock_password". When the "use_fingerprint" preference is on
 * and the mode is AppLockHomeActivity, fingerprint checks run alongside the keypad. On Samsung
 * hardware they go through the Spass SDK and are retried through Handler message 1000. On API 23
 * and up they go through the platform FingerprintManager, started in setUpViews and onResume and
 * cancelled in onPause.
 */
package com.elneren.maxapplock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneren.maxapplock.adapter.KeypadAdapter;
import com.elneren.maxapplock.common.PreferenceHelper;
import com.elneren.maxapplock.common.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.util.ArrayList;

/**
 * Implements Handler.Callback so the handler built in onCreate delivers its fingerprint retry
 * messages to handleMessage.
 */
public class EnterPasswordActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * This activity itself, set in onCreate and used by every listener, toast and preference call
     * below.
     */
    private Context context;
    private Handler handler;

    private PreferenceHelper prefs = new PreferenceHelper();
    private String activityName;
    private TextView titleTextView;
    private TextView passwordTextView;
    /**
     * Digits typed so far, capped at 8 characters by the digit branch. passwordTextView shows one
     * bullet per digit, and delete trims both together.
     */
    private String enteredPassword = "";
    /**
     * Holds the first entry while isConfirming is true, so the second entry can be compared with
     * it before anything is saved.
     */
    private String firstPassword = "";
    /**
     * Stored PIN, read once in onCreate. It is empty when none is saved, which also hides the
     * forgot-password menu item.
     */
    private String savedPassword = "";
    private boolean isConfirming = false;
    private TextView resetTextView;
    /**
     * openedFromVault and checkQuestion come from intent extras and are passed on when the reset
     * link restarts the screen. checkQuestion also sends a freshly saved PIN to
     * AppLockHomeActivity instead of LockedAppsActivity.
     */
    private boolean openedFromVault;
    private boolean checkQuestion;

    private Spass spass;
    private boolean fingerprintSupported = false;
    /**
     * Set in setUpViews once the Spass fingerprint feature is enabled;
     * applyIntendedFingerprintIndex checks it before passing a finger filter.
     */
    private boolean isFingerprintIndexSupported = false;

    private SpassFingerprint spassFingerprint;

    /**
     * identifyRetry is raised by onFinished for non-success statuses and consumed by onCompleted,
     * which schedules the next attempt. identifying stops a second Spass request from starting
     * while one is in flight.
     */
    private boolean identifyRetry = false;
    private boolean identifying = false;

    /**
     * Optional finger filter applied before each Spass identify. It is set back to null whenever
     * an identify ends without a retry or fails to start.
     */
    private ArrayList<Integer> intendedFingerprintIndexes;
    private FingerprintManager fingerprintManager;
    /**
     * Shared by the platform fingerprint request so onPause can cancel it. onResume then replaces
     * it, because a cancelled signal stays cancelled.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Spass callbacks: onFinished sorts the result status into success, failure or retry, and
     * onCompleted, which follows it, acts on the retry decision.
     */
    private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {

        @Override
        public void onFinished(int eventStatus) {
            Log.e("identify finished", ""+eventStatus);

            // Statuses 0 and 100 finish as success and 51 records a failure. 8 ends without a
            // retry. Every other status, including 4, 12 and 16, asks for a retry, and only 12
            // also requests the SDK's poor-quality guide.
            switch (eventStatus) {
                case 0:
                    prefs.saveBoolean(context, "authenticate_successfull", true);
                    finish();
                    Toast.makeText(context, "Identify authentification success.  ", Toast.LENGTH_LONG).show();

                    break;
                case 100:
                    prefs.saveBoolean(context, "authenticate_successfull", true);
                    finish();
                    Toast.makeText(context, "Password authentification success.", Toast.LENGTH_SHORT).show();
                    break;
                case 51:
                    prefs.saveBoolean(context, "authenticate_successfull", false);
                    break;
                case 8:
                    break;
                case 4:
                    identifyRetry = true;
                    break;
                case 12:
                    identifyRetry = true;
                    Toast.makeText(context, "Authentification fail for identify.", Toast.LENGTH_SHORT).show();
                    spassFingerprint.getGuideForPoorQuality();
                    break;
                case 16:
                    identifyRetry = true;
                    Toast.makeText(context, "Authentification fail for identify.", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context, "Authentification fail for identify", Toast.LENGTH_SHORT).show();
                    identifyRetry = true;
                    break;
            }
            // a pending retry is started from onCompleted
            if (!identifyRetry) {
                // With no retry pending, the finger filter for this attempt is dropped; with a
                // retry pending it is kept for the next startIdentify.
                clearIntendedFingerprints();
            }
        }

        @Override
        public void onReady() {
            Log.e("onReady","identify state is ready");
        }

        @Override
        public void onStarted() {
            Log.e("onStarted","User touched fingerprint sensor");
        }

        @Override
        public void onCompleted() {
            // Clearing identifying here is what lets the scheduled startIdentify pass its guard.
            identifying = false;
            if (identifyRetry) {
                identifyRetry = false;
                // Message 1000 reaches handleMessage 100 ms later and calls startIdentify again.
                // identifyRetry is reset first, so each failed attempt schedules exactly one
                // retry.
                handler.sendEmptyMessageDelayed(1000, 100);
            }
        }
    };

    /**
     * Receives the Spass enrollment-change broadcasts registered in registerFingerprintReceiver.
     * It logs the action, reads the finger index and changes no state.
     */
    private BroadcastReceiver fingerprintReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("action", action);
            if ("com.samsung.android.intent.action.FINGERPRINT_RESET".equals(action)) {
                // nothing to do on reset
            } else if ("com.samsung.android.intent.action.FINGERPRINT_REMOVED".equals(action)) {
                intent.getIntExtra("fingerIndex", 0);

            } else if ("com.samsung.android.intent.action.FINGERPRINT_ADDED".equals(action)) {
                intent.getIntExtra("fingerIndex", 0);
            }

        }
    };

    /**
     * Starts one Spass identify if none is in flight. identifying is set before the call, so a
     * second message 1000 that arrives meanwhile, such as the pair posted by onResume, is only
     * logged. If the SDK throws, the flag and the finger filter are rolled back so a later call
     * can try again.
     */
    private void startIdentify() {
        if (!identifying) {
            try {
                identifying = true;
                if (spassFingerprint != null) {
                    applyIntendedFingerprintIndex();
                    spassFingerprint.startIdentify(identifyListener);
                }
                if (intendedFingerprintIndexes != null) {
                    Log.e("", "Please identify finger to verify you with " + intendedFingerprintIndexes.toString() + " finger");
                } else {
                    Log.e("", "Please identify finger to verify you");
                }
            } catch (SpassInvalidStateException ise) {
                identifying = false;
                clearIntendedFingerprints();
                // Only type 1 of the invalid-state exception is logged; other types are rolled
                // back without a log line.
                if (ise.getType() == 1) {
                    Log.e("IllegalStateException", "Exception: " + ise.getMessage());
                }
            } catch (IllegalStateException e) {
                identifying = false;
                clearIntendedFingerprints();
                Log.e("IllegalStateException", "Exception: " + e);
            }
        } else {
            Log.e("StartIdentify ", "The previous request is remained. Please finished or cancel first");
        }
    }

    /**
     * Called from onStop to cancel the in-flight Spass identify. It clears both flags so the next
     * onResume can start a fresh request.
     */
    private void stopIdentify() {
        if (identifying) {
            try {
                if (spassFingerprint != null) {
                    spassFingerprint.cancelIdentify();
                }
                Log.e("", "cancelIdentify is called");
            } catch (IllegalStateException e) {
                Log.e("", e.getMessage());
            }
            identifying = false;
            identifyRetry = false;
        } else {
            Log.e("", "Please request Identify first");
        }
    }

    /**
     * Passes the finger filter to the SDK only when the device reports the index feature and a
     * filter has been set.
     */
    private void applyIntendedFingerprintIndex() {
        if (isFingerprintIndexSupported) {
            if (spassFingerprint != null) {
                if (intendedFingerprintIndexes != null) {
                    spassFingerprint.setIntendedFingerprintIndex(intendedFingerprintIndexes);
                }
            }
        }
    }

    private void clearIntendedFingerprints() {
        //release list of intendedFingerprintIndexes
        intendedFingerprintIndexes = null;
    }



    /**
     * Binds the views and keypad listeners and sets up fingerprint sensing. It needs activityName
     * and savedPassword, which onCreate sets before calling it.
     */
    private void setUpViews(){

        resetTextView = (TextView) findViewById(R.id.xTvReset);
        // Stays hidden until the first valid entry in a set-password or change-password flow, so a
        // click before that does nothing.
        resetTextView.setVisibility(View.INVISIBLE);
        resetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch restarts this activity with the same mode extras and finishes the
                // current one. This throws away the first entry, so the user starts the
                // enter/confirm flow over.
                if(resetTextView.getVisibility() == View.VISIBLE){
                    if (openedFromVault){
                        Intent intent = new Intent(context, EnterPasswordActivity.class);
                        intent.putExtra("activity", activityName);
                        intent.putExtra("fromVault",true);
                        startActivity(intent);
                        finish();
                    }else if(checkQuestion){
                        Intent intent = new Intent(context, EnterPasswordActivity.class);
                        intent.putExtra("activity", activityName);
                        intent.putExtra("checkQuestion",true);
                        startActivity(intent);
                        finish();

                    }else{
                        Intent intent = new Intent(context, EnterPasswordActivity.class);
                        intent.putExtra("activity", activityName);
                        startActivity(intent);
                        finish();

                    }

                }

            }


        });

        titleTextView = (TextView) findViewById(R.id.xTvTitle);
        // Only the verify mode for AppLockHomeActivity gets an enter-password title; every other
        // mode starts as set-new-password. The swipe variant of this title is what onResume checks
        // before starting Spass identify.
        if(activityName.equalsIgnoreCase(AppLockHomeActivity.class.getSimpleName())) {
            if(prefs.getBoolean(context, "use_fingerprint", false)){
                titleTextView.setText(getString(R.string.enter_password_swipe));
            }else {
                titleTextView.setText(getString(R.string.enter_password));
            }
        }else{
            titleTextView.setText(getString(R.string.set_new_password));
        }
        passwordTextView = (TextView) findViewById(R.id.xTvPassword);
        passwordTextView.setText("");

        GridView gridView = (GridView) findViewById(R.id.xGvKeypad);
        gridView.setAdapter(new KeypadAdapter(this));

        spass = new Spass();

        // Spass setup runs only on Samsung hardware with the fingerprint preference on. SDK,
        // unsupported-operation and permission exceptions are each caught and logged.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && prefs.getBoolean(context, "use_fingerprint", false)) {
            try {
                spass.initialize(context);
                fingerprintSupported = spass.isFeatureEnabled(0);
                if (fingerprintSupported) {
                    spassFingerprint = new SpassFingerprint(context);

                } else {

                    return;
                }
                Log.i("SDK version : ", spass.getVersionName());
                // check fingerprint index feature is supported or not on the device.
                isFingerprintIndexSupported = spass.isFeatureEnabled(1);
                // register broadcast receiver for receiving notifications of such events as
                // Reset, Removed, Added in the Settings.
                registerFingerprintReceiver();

            } catch (SsdkUnsupportedException e) {
                Log.i("Exception: ", e.getMessage());
            } catch (UnsupportedOperationException e) {
                Log.i(e.getMessage(), "Fingerprint service is not supported in the device");
            } catch (SecurityException ee) {
                ee.printStackTrace();
            }
        }

        // Keypad grid from KeypadAdapter: positions 0 to 8 are digits 1 to 9, 9 is delete, 10 is
        // digit 0 and 11 is OK.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position==9){//Delete button
                    // Delete trims one bullet and one digit. The two lengths are checked
                    // separately, so pressing delete on an empty field changes nothing.
                    if(passwordTextView.getText().length() > 0){
                        String stringValue = passwordTextView.getText().toString().substring(0,passwordTextView.getText().toString().length() - 1);
                        passwordTextView.setText(stringValue);

                    }
                    if(enteredPassword.length() > 0){
                        enteredPassword = enteredPassword.substring(0,enteredPassword.length() - 1);

                    }

                }else if(position==11){//OK button
                    // Set-password mode. A valid first entry moves to confirm, a valid second
                    // entry is saved only if it matches the first, and an invalid length shows a
                    // hint without changing state.
                    if(activityName.equalsIgnoreCase(AppLockSecurityActivity.class.getSimpleName())){
                        if(Utils.isValidPinLength(enteredPassword) && !isConfirming){
                            resetTextView.setVisibility(View.VISIBLE);
                            titleTextView.setText(getString(R.string.confirm_password));
                            isConfirming = true;
                            passwordTextView.setText("");
                            firstPassword = enteredPassword;
                            enteredPassword = "";

                        }else if(Utils.isValidPinLength(enteredPassword) && isConfirming){
                            // On a mismatch, firstPassword is kept and the typed confirmation
                            // stays on screen. The user can delete and retype it or use the reset
                            // link to start over.
                            if(firstPassword.equalsIgnoreCase(enteredPassword)){
                                prefs.saveString(context, "app_lock_password", enteredPassword);
                                if(checkQuestion){
                                    Intent intent = new Intent(context, AppLockHomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    Intent intent = new Intent(context, LockedAppsActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                            }else{
                                Toast.makeText(context, getString(R.string.password_dont_match), Toast.LENGTH_LONG).show();

                            }
                        }else{
                            Toast.makeText(context, getString(R.string.password_5_8), Toast.LENGTH_LONG).show();

                        }
                    }else if (activityName.equalsIgnoreCase("ChangePassword")){
                        if(Utils.isValidPinLength(enteredPassword) && !isConfirming){

                            if(savedPassword.equalsIgnoreCase(enteredPassword)){
                                Toast.makeText(context, getString(R.string.old_n_new), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(context, EnterPasswordActivity.class);
                                intent.putExtra("activity",activityName);
                                startActivity(intent);
                                finish();
                            }else {
                                Log.d("onItemClick", "new password entered");

                                resetTextView.setVisibility(View.VISIBLE);
                                titleTextView.setText(getString(R.string.confirm_password));
                                isConfirming = true;
                                passwordTextView.setText("");
                                firstPassword = enteredPassword;
                                enteredPassword = "";
                            }

                        }else if(Utils.isValidPinLength(enteredPassword) && isConfirming){
                            // A matching confirmation overwrites the stored PIN and closes this
                            // screen, returning to whatever opened it.
                            if(firstPassword.equalsIgnoreCase(enteredPassword)){
                                prefs.saveString(context, "app_lock_password", enteredPassword);
                                Toast.makeText(context, getString(R.string.password_saved), Toast.LENGTH_LONG).show();
                                finish();

                            }else{
                                Toast.makeText(context, getString(R.string.password_dont_match), Toast.LENGTH_LONG).show();

                            }
                        }else{
                            Toast.makeText(context, getString(R.string.password_5_8), Toast.LENGTH_LONG).show();

                        }
                    }else{
                        // Verify mode. A match records success and closes the screen only when the
                        // caller is AppLockHomeActivity; a mismatch shows a toast and keeps the
                        // typed digits.
                        if(savedPassword.equalsIgnoreCase(enteredPassword)){
                            if(activityName.equalsIgnoreCase(AppLockHomeActivity.class.getSimpleName())){
                                prefs.saveBoolean(context,"authenticate_successfull",true);
                                finish();
                            }
                        }else{
                            Toast.makeText(context, getString(R.string.password_dont_match), Toast.LENGTH_LONG).show();

                        }
                    }

                }else{//digit
                    // Digits after the eighth are ignored, so enteredPassword never grows past 8
                    // characters.
                    if(enteredPassword.length() >= 8){
                        return;
                    }
                    passwordTextView.append("\u2022");
                    int value;
                    switch(position){
                        case 10:
                            value = 0;
                            break;

                        default:
                            // Position p maps to digit p+1, so position 4 enters 5; position 10 is
                            // handled above as 0.
                            value = position + 1;
                    }
                    enteredPassword = enteredPassword + value;
                    Log.d("onItemClick", "password length : " + enteredPassword.length());
                }

            }
        });


        // Long-pressing delete clears the whole entry. Returning true consumes the press, so the
        // click listener does not also remove a digit.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 9){
                    if(passwordTextView.getText().length() > 0){
                        passwordTextView.setText("");

                    }
                    if(enteredPassword.length() > 0){
                        enteredPassword = "";

                    }

                }
                return true;
            }
        });


        // Platform fingerprint check on API 23 and up, only in the verify mode for
        // AppLockHomeActivity, and only when sensor hardware exists and a finger is enrolled.
        // Success finishes the activity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefs.getBoolean(context, "use_fingerprint", false)) {
            if (activityName.equalsIgnoreCase(AppLockHomeActivity.class.getSimpleName())) {
                fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                cancellationSignal = new CancellationSignal();
                if(!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()){
                    //no fingerprint hardware or no fingerprint enrolled
                }else {
                    FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                            super.onAuthenticationError(errMsgId, errString);
                            Toast.makeText(context, "Authentification error.", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            Toast.makeText(context, "Authentification fail for identify.", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            super.onAuthenticationHelp(helpMsgId, helpString);
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            Toast.makeText(context, "Identify authentification success.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    };
                    // No crypto object and no handler are passed, so the callbacks arrive on the
                    // main thread, and the cancellationSignal field lets onPause stop the request.
                    fingerprintManager.authenticate(null, cancellationSignal, 0, authenticationCallback, null);

                }

            }
        }



    }

    /**
     * Called only from the Spass setup path. unregisterFingerprintReceiver therefore catches the
     * exception Android throws for a receiver that was never registered.
     */
    private void registerFingerprintReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.intent.action.FINGERPRINT_RESET");
        filter.addAction("com.samsung.android.intent.action.FINGERPRINT_REMOVED");
        filter.addAction("com.samsung.android.intent.action.FINGERPRINT_ADDED");
        context.registerReceiver(fingerprintReceiver, filter);
    }

    private void unregisterFingerprintReceiver(){
        try {
            if (context != null) {
                context.unregisterReceiver(fingerprintReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops all Spass request state when the activity is destroyed.
     */
    private void resetState(){
        intendedFingerprintIndexes = null;
        identifyRetry = false;
        identifying = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case 1000:{
                startIdentify();
                break;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        titleTextView.getText().toString();
        if(activityName.equalsIgnoreCase(AppLockHomeActivity.class.getSimpleName())) {
            prefs.saveBoolean(context,"authenticate_successfull",false);
            finish();
        }else if (activityName.equalsIgnoreCase(AppLockSecurityActivity.class.getSimpleName())){
            Intent intent = new Intent(this, AppLockHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_password);
        context = this;
        // Built with this activity as its callback, so message 1000 reaches handleMessage on the
        // main thread.
        handler = new Handler(this);
        getSupportActionBar().setTitle("");
        activityName = getIntent().getStringExtra("activity");
        openedFromVault = getIntent().getBooleanExtra("fromVault",false);
        checkQuestion = getIntent().getBooleanExtra("checkQuestion",false);
        if(!activityName.equalsIgnoreCase(AppLockHomeActivity.class.getSimpleName())){
        }
        savedPassword = prefs.getString(context,"app_lock_password","");

        setUpViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.applock_menu, menu);

        MenuItem passwordItem = menu.findItem(R.id.password);
        passwordItem.setTitle(getString(R.string.forgot_password));
        if(!savedPassword.equalsIgnoreCase("")){
            passwordItem.setVisible(true);
        }else{
            passwordItem.setVisible(false);
        }
        if(titleTextView.getText().toString().equalsIgnoreCase(getString(R.string.set_new_password)) || titleTextView.getText().toString().equalsIgnoreCase(getString(R.string.confirm_password))){
            passwordItem.setVisible(false);
        }
        menu.findItem(R.id.question).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterFingerprintReceiver();
        resetState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }else if(item.getItemId() == R.id.password){
            Intent intent = new Intent(context, AppLockSecurityActivity.class);
            startActivity(intent);

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung") && prefs.getBoolean(context, "use_fingerprint", false) && titleTextView.getText().toString().equalsIgnoreCase(getString(R.string.enter_password_swipe))){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1000);
                    handler.sendEmptyMessageDelayed(1000,100);

                }
            });
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefs.getBoolean(context, "use_fingerprint", false)) {
            if (activityName.equalsIgnoreCase(AppLockHomeActivity.class.getSimpleName())) {
                fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                // Cancels the request started in setUpViews or by a previous resume before
                // replacing the signal, so only one platform request is active.
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                }
                cancellationSignal = new CancellationSignal();
                if(!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()){
                    //no fingerprint hardware or no fingerprint enrolled
                }else {
                    FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                            super.onAuthenticationError(errMsgId, errString);

                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            Toast.makeText(context, "Authentification fail for identify.", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            super.onAuthenticationHelp(helpMsgId, helpString);
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            Toast.makeText(context, "Identify authentification success.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    };
                    fingerprintManager.authenticate(null, cancellationSignal, 0, authenticationCallback, null);

                }

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("OnStop", "called");
        stopIdentify();
    }
}
