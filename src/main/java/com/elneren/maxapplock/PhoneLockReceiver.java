/*
 * Relocks every app that was unlocked through the lock screen when the screen turns off or the
 * device finishes booting, and clears the unlocked list.
 */
package com.elneren.maxapplock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elneren.maxapplock.common.AppLockDatabase;

import java.util.ArrayList;

public class PhoneLockReceiver extends BroadcastReceiver {
    private static final String TAG = PhoneLockReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only screen-off and boot-completed act; any other action is ignored.
        if (intent.getAction().equals("android.intent.action.SCREEN_OFF") || intent.getAction().equals
                ("android.intent.action.BOOT_COMPLETED")) {

            AppLockDatabase database = AppLockDatabase.getInstance();
            database.openWriteDatabase();
            /**
             * Getting all unlocked apps
             */
            ArrayList<String> allUnlockApps = database.getUnlockedPackages();
            Log.d(TAG, "allUnlockApps size : " + allUnlockApps.size());

            // When nothing is unlocked, nothing is written and the service is not asked to reload,
            // but the database is still closed.
            if (allUnlockApps.size() > 0) {
                /**
                 * Lock all unlocked apps again
                 */
                for (String packageName : allUnlockApps) {
                    // Each package is relocked before the list is cleared, because the list is the
                    // only record of which apps to relock.
                    database.updateLock(packageName, true);
                }
                /**
                 * Remove all unlocked apps from database
                 */
                database.clearUnlockedApps();
                try {
                    CheckRunningActivityService.loadLockedApps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            database.close();
        }
    }
}
