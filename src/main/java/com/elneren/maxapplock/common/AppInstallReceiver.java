/*
 * Reacts to package add and remove broadcasts by writing to the shared AppLockDatabase, opening
 * and closing it around each change. The package name comes from the intent's data URI. For an
 * added package it reads the label and icon through PackageManager, encodes the icon as Base64 and
 * stores a new row.
 */
package com.elneren.maxapplock.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Keeps the lock table in step with the installed packages. A removed package's rows are deleted,
 * and a newly added package is inserted unlocked. An update (removed and added again, with
 * EXTRA_REPLACING) keeps its rows as they are.
 */
public class AppInstallReceiver extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // Any action other than these two falls through and does nothing.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri data = intent.getData();
            // For a package: URI the scheme-specific part is the bare name, so
            // package:com.example.app gives com.example.app.
            String packageName = data.getSchemeSpecificPart();

            try {
                // getInstance throws if AppLockDatabase.init has not run in this process; the
                // catch below absorbs that, and the delete is skipped.
                Log.d("Uninstalled app", "packageName : " + packageName);

                // delete app
                AppLockDatabase db = AppLockDatabase.getInstance();
                db.openWriteDatabase();
                db.deleteApp(packageName);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            String packageName = data.getSchemeSpecificPart();

            try {
                PackageManager pm = context.getPackageManager();
                // Only packageName and applicationInfo are read from the result; a package that
                // can't be found throws NameNotFoundException, which the outer catch swallows, so
                // nothing is inserted.
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
                        | PackageManager.GET_INTENT_FILTERS | PackageManager.GET_PERMISSIONS);

                AppInfo app = new AppInfo();
                String pkgName = info.packageName;
                // encodeIcon returns null when the icon is not a BitmapDrawable, and the row is
                // then stored with a null icon.
                String iconString = Utils.encodeIcon(pm.getApplicationIcon(pkgName));
                String pkgTitle = info.applicationInfo.loadLabel(pm).toString();
                app.setTitle(pkgTitle);
                app.setPackageName(pkgName);
                app.setLocked(false);
                app.setIcon(iconString);

                Log.d("Installed app", "packageName : " + info.packageName + ", appName : " + info.applicationInfo.loadLabel(pm).toString());

                // insert
                try {
                    AppLockDatabase db = AppLockDatabase.getInstance();
                    db.openWriteDatabase();
                    // There is no existence check, so if a row for this package is already there,
                    // a second one is added.
                    db.insertApp(app);
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) { // PackageManager.NameNotFoundException
                e.getMessage();
            }
        }
    }
}
