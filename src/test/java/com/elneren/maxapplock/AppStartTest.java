/*
 * Starts the app from its launcher entry with no permissions granted, then checks the chain it
 * sets off. The application class is MyApplication, the database singleton uses the app's database
 * file, and the home screen opens showing the usage-access dialog.
 */
package com.elneren.maxapplock;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.elneren.maxapplock.common.AppLockDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppLockTestSupport {

    @Test
    public void launcherStartsApplicationAndMainScreenAsksForUsageAccess() throws Exception {
        Activity activity = launch();

        assertTrue(app instanceof MyApplication);
        AppLockDatabase database = AppLockDatabase.getInstance();
        // Matching the paths shows the singleton was built on this test's application context.
        assertEquals(app.getDatabasePath(AppLockDatabase.databaseName).getPath(), database.openReadDatabase().getPath());
        database.close();

        assertTrue(activity instanceof AppLockHomeActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.usage_access), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
