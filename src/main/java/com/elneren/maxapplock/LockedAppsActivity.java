/*
 * Lists the locked apps read from the AppLockDatabase singleton, which MyApplication initializes
 * at startup. EnterPasswordActivity opens this screen after a new PIN is saved. The list is read
 * once in onCreate and shown through an AppLockAdapter. The screen closes on either the lock
 * button or the up arrow.
 */
package com.elneren.maxapplock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elneren.maxapplock.adapter.AppLockAdapter;
import com.elneren.maxapplock.common.AppLockDatabase;

import java.util.ArrayList;

public class LockedAppsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_apps);
        getSupportActionBar().setTitle(getString(R.string.app_lock));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        try {
            AppLockDatabase appLockDatabase = AppLockDatabase.getInstance();
            // The database is opened for reading only long enough to copy the list and is closed
            // before the adapter is built. Any failure is caught, which leaves the list view
            // without an adapter while the button still works.
            appLockDatabase.openReadDatabase();
            ArrayList allLockedAppItemList = appLockDatabase.getLockedApps();
            appLockDatabase.close();
            Log.i("LockedAppsActivity", "allLockedAppItemList size : " + allLockedAppItemList.size());

            AppLockAdapter appLockAdapter = new AppLockAdapter(this, allLockedAppItemList);
            ListView myAppsListView = (ListView) findViewById(R.id.xLvLockedApps);
            myAppsListView.setAdapter(appLockAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // The button only finishes the activity; it writes nothing itself.
        Button saveButton = (Button) findViewById(R.id.xBtnLock);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the up arrow to mark it handled after finishing; other items go to the
        // default handling.
        if(item.getItemId()== android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
