/*
 * A started background service that every 500 ms finds the app in the foreground and checks it
 * against a package list loaded from AppLockDatabase. A locked package opens PasswordActivity for
 * that package; any other app except this one and the launcher triggers a local "close" broadcast.
 * On API 21 and above the foreground app comes from the newest usage event of the last minute,
 * below that from the top running task. onStartCommand reloads the list and restarts the timer;
 * onDestroy cancels the timer and unregisters the screen on/off receiver registered in onCreate.
 */
package com.elneren.maxapplock;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elneren.maxapplock.common.AppLockDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckRunningActivityService extends Service
{
	private static final String TAG = CheckRunningActivityService.class.getSimpleName();

	private Timer timer;
	/**
	 * Shared by every instance and replaced wholesale by loadLockedApps; null until the first load
	 * succeeds.
	 */
	private static ArrayList<String> lockedApps;
	/**
	 * Set in onCreate; loadLockedApps depends on it being set first.
	 */
	private static AppLockDatabase lockedAppsStore;

	private ActivityManager activityManager;
	private Context context;
	private UsageStatsManager usageStatsManager;
	private UsageEvents.Event lastEvent;
	private PhoneLockReceiver phoneLockReceiver;


	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind");
		// Null means the service cannot be bound; it only runs through start requests.
		return null;
	}


	/**
	 * Static so other code can refresh the list after changes; if any step throws, the exception
	 * is printed and the previous list stays in place.
	 */
	public static void loadLockedApps()
	{
		try
		{
			lockedAppsStore.openReadDatabase();
			lockedApps = lockedAppsStore.getLockedPackages();
			lockedAppsStore.close();
			Log.i(TAG, "lockedAppsItemList size : " + lockedApps.size());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	private void launchPasswordActivity(String packageName)
	{
		Intent i = new Intent(context, PasswordActivity.class);
		// NEW_TASK is required to start an activity from a service; NO_HISTORY and
		// EXCLUDE_FROM_RECENTS keep the lock screen out of the back stack and recents, and
		// CLEAR_TASK replaces whatever that task held.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("packageName", packageName);
		context.startActivity(i);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		context = this;

		// UsageStatsManager and UsageEvents exist only from API 21; older devices use
		// activityManager in the timer task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			lastEvent = new UsageEvents.Event();
			usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		}

		lockedAppsStore = AppLockDatabase.getInstance();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Screen on and off events go to PhoneLockReceiver; this registration is paired with
		// unregisterReceiver in onDestroy.
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		phoneLockReceiver = new PhoneLockReceiver();
		registerReceiver(phoneLockReceiver, screenStateFilter);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		unregisterReceiver(phoneLockReceiver);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand");


		try
		{
			// Reloaded on every start request, so restarting the service picks up newly locked
			// apps.
			loadLockedApps();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		try
		{
			// Polls the foreground app every 500 ms, with one timer: a second start cancels the
			// first
			if (timer != null)
			{
				timer.cancel();
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						long endTime = Calendar.getInstance().getTimeInMillis();
						// Queries a one-minute window, e.g. endTime 120000 gives beginTime 60000.
						long beginTime = endTime - (60 * 1000);

						try
						{
							UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);

							// Keep only the most recent event of the last minute, in a fresh event, so
							// that a minute without events leaves none from an earlier poll
							lastEvent = new UsageEvents.Event();
							while (usageEvents.hasNextEvent())
							{
								usageEvents.getNextEvent(lastEvent);
							}

							// Only a move to the foreground acts; if the newest event is of any
							// other type, this poll does nothing.
							if (lastEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
							{
								String packageName = lastEvent.getPackageName();
								// A locked app gets the lock screen. Any other app except this one
								// and the launcher gets the close action as a local broadcast.
								if (lockedApps.contains(packageName))
									launchPasswordActivity(packageName);
								else if (!packageName.equalsIgnoreCase(getPackageName()) && !packageName.equalsIgnoreCase(getHomePackageName()))
									LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.maxsecuremts.applocker.action.close"));
							}
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							e.printStackTrace();
						}
						catch (NullPointerException e)
						{
							e.printStackTrace();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						try
						{
							// Asks for one task only, the one currently on top.
							List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);

							for (ActivityManager.RunningTaskInfo taskInfo : task)
							{
								String packageName = taskInfo.topActivity.getPackageName();
								if (lockedApps.contains(packageName))
									launchPasswordActivity(packageName);
								else if (!packageName.equalsIgnoreCase(getPackageName()) && !packageName.equalsIgnoreCase(getHomePackageName()))
									LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.maxsecuremts.applocker.action.close"));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}, 0, 500);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		// START_STICKY asks the system to recreate the service after it is killed; the incoming
		// intent is not read, so a null one is harmless.
		return START_STICKY;
	}


	private String getHomePackageName()
	{
		// Resolves the current default launcher on each call, so a changed launcher is seen on the
		// next poll.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String currentHomePackage = resolveInfo.activityInfo.packageName;
		return currentHomePackage;
	}

}
