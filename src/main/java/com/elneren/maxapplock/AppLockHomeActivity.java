/*
 * Shows the installed apps in a list where the user toggles which ones are locked, and guides the
 * user to grant the usage-access and draw-over-apps permissions the lock needs. On first run, when
 * the database reports no locked apps, LoadAppsTask scans the installed packages on a background
 * thread, stores them through AppLockDatabase, and then reads them back into the list adapter.
 * Each tap flips one AppInfo's locked flag, writes it to the database and, once a password exists,
 * reloads CheckRunningActivityService's locked set. The password preference is read in onCreate
 * and again in every onResume, and it decides whether the password screen, the lock button and the
 * screen-off receiver are used.
 */
package com.elneren.maxapplock;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.elneren.maxapplock.adapter.AppLockAdapter;
import com.elneren.maxapplock.common.AppInfo;
import com.elneren.maxapplock.common.AppLockDatabase;
import com.elneren.maxapplock.common.PreferenceHelper;
import com.elneren.maxapplock.common.Utils;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class AppLockHomeActivity extends AppCompatActivity {
	/**
	 * Request code passed with the overlay-permission settings screen opened from the overlay
	 * button in onResume.
	 */
	private static final int APP_SETTINGS_REQ = 101;
	/**
	 * Static flag, false after onPause and true at the end of onResume, so other classes can read
	 * it without a reference to this activity.
	 */
	public static boolean appInForeground = true;
	private Context appContext;
	private PreferenceHelper preferences;
	private Button lockButton;
	private Button overlayButton;
    private ListView appListView;
	private Toast toast;
	private ArrayList<AppInfo> appItemList;
	private AppLockAdapter appListAdapter;
	/**
	 * Cached "app_lock_password" preference, where an empty string means no password has been set.
	 * It is refreshed in onResume because the password screens can change it while this activity
	 * sits in the back stack.
	 */
	private String password;
	/**
	 * appsLoaded becomes true only after an adapter is installed, and loadingStarted keeps the
	 * database check and the package scan to one run per activity instance.
	 */
	private boolean appsLoaded = false;
	private boolean loadingStarted = false;
	AdView adView;

	/**
	 * Returns true only when an active network exists and is connected or connecting. onCreate
	 * uses it to decide whether to show and load the ad banner.
	 */
	public static boolean isNetworkAvailable(Context context) {//check network
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * A permissionType of 1 asks for usage access, and any other value asks for the overlay
	 * permission for this package. The dialog cannot be cancelled by tapping outside it, and its
	 * cancel button closes the activity, so the user must either grant the permission or leave.
	 */
	private void showPermissionDialog(final int permissionType) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setCancelable(false);
			String errorMsg = permissionType == 1 ? getString(R.string.usage_access) : getString(R.string.use_enable_overlay);
			builder.setTitle(getString(R.string.app_name)).setMessage(errorMsg).setCancelable(false).setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					if (permissionType == 1) {
						try {
							Intent goToSettings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
							goToSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(goToSettings);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Intent goToSettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
							startActivity(goToSettings);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					finish();
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries a one-minute window of weekly usage stats from one year ago and discards the result,
	 * so only the call's effect on the system service matters. It runs before hasUsageAccess is
	 * checked in onCreate.
	 */
	private void warmUpUsageStats() {//warm up usage stats manager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, -1);
			usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_WEEKLY, calendar.getTimeInMillis(), calendar.getTimeInMillis() + 60 * 1000);
		}
	}

	/**
	 * Each tap toggles the tapped app's lock, persists it, and then applies one of two modes
	 * depending on whether a password exists.
	 */
	private void setupItemClickListener() {// init list view item click listener
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckedTextView item = (CheckedTextView) view.findViewById(R.id.xTvTitle);

				AppInfo appInfo = appItemList.get(position);
				// The AppInfo at the tapped position is changed in place, so the adapter's shared
				// list reflects the new state without a reload.
				appInfo.locked = !appInfo.locked;
				item.setChecked(appInfo.locked);

                String packageName = appItemList.get(position).getPackageName();
				Log.d("onItemClick", "packageName : " + packageName);
                try {
                    AppLockDatabase database = AppLockDatabase.getInstance();
                    database.openWriteDatabase();
                    database.updateLock(packageName, appInfo.locked);
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
				appListAdapter.notifyDataSetChanged();

				// With no password set, the lock button appears only while the database reports at
				// least one locked app. The button leads to AppLockSecurityActivity, where the
				// lock is set up.
				if (password.isEmpty()) {
		    	    try {
		    	    	AppLockDatabase database = AppLockDatabase.getInstance();
		    	    	database.openReadDatabase();
		    	    	boolean hasLocked = database.hasLockedApps();
		    	    	database.close();

		    	    	if (hasLocked) {
		    	    		lockButton.setVisibility(View.VISIBLE);
		    	    	} else {
		    	    		lockButton.setVisibility(View.GONE);
		    	    	}
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
				} else {
					lockButton.setVisibility(View.GONE);

					String itemTitle = "Unlocked";

					if (appInfo.locked) {
						itemTitle = "Locked";
					}

					if (toast != null) {
						toast.cancel();
					}

					toast = Toast.makeText(appContext, appInfo.getTitle() + " " + itemTitle, Toast.LENGTH_SHORT);
					toast.show();

			    	try {
			    		// With a password set, the service must reread its locked set, otherwise
			    		// the change would not take effect until the service loads the apps again.
			    		CheckRunningActivityService.loadLockedApps();
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
				}
			}
		});
	}

	/**
	 * Opens the read database, counts rows through countLocked, and closes it. A count of 0 starts
	 * the background package scan, and any other count fills the list straight from the database.
	 */
	private void loadAppsIfNeeded() {
		if (!loadingStarted) {
			loadingStarted = true;
			try {
				AppLockDatabase database = AppLockDatabase.getInstance();
				database.openReadDatabase();
				int count = database.countLocked();
				database.close();

				if (count == 0) {
					new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					loadAppsFromDb();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces appItemList and the adapter with a fresh database read. Any exception leaves
	 * appsLoaded false, so the next updateListState calls loadAppsIfNeeded, which then does
	 * nothing because loadingStarted is already set.
	 */
	private void loadAppsFromDb() {//get data from database
		try {
	    	AppLockDatabase database = AppLockDatabase.getInstance();
	    	database.openReadDatabase();
			appItemList = database.getAllApps();
	    	database.close();

			Log.d("loadAppsFromDb", "mAllAppsItemList size : " + appItemList.size());

			appListAdapter = new AppLockAdapter(appContext, appItemList);
			appListView.setVisibility(View.VISIBLE);
			appListView.setAdapter(appListAdapter);

			appsLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the installed packages in doInBackground and fills the list in onPostExecute, showing
	 * a non-cancellable progress dialog for the whole time. It runs on the thread-pool executor.
	 */
	private class LoadAppsTask extends AsyncTask<String, Boolean, Boolean> {
		/**
		 * Built with the activity context when the task object is created, and set to null after
		 * it is dismissed.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(appContext);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Loading Apps...");
		}

		/**
		 * Collects every installed package except this one, keeps system packages only when they
		 * have a launcher entry, and writes them all unlocked to the database in one insertApps
		 * call.
		 */
		protected Boolean loadInstalledApps(String... strings) {
			try {
				ArrayList<AppInfo> allAppsItemList = new ArrayList<>();
				PackageManager pManager = getPackageManager();
		        final List<PackageInfo> installedApps = pManager.getInstalledPackages(0);

		        for (int i = 0; i < installedApps.size(); i++) {
		        	// Each package is handled in its own try block, so an exception, such as a
		        	// missing launch intent or icon, skips only that package.
		        	try {
	                    PackageInfo packageInfo = installedApps.get(i);
	                    if (!packageInfo.packageName.equalsIgnoreCase(getPackageName())) {
                            // ApplicationInfo.FLAG_SYSTEM has the value 1, so this test is true
                            // exactly for system apps. Those apps must declare the LAUNCHER
                            // category, or the loop continues to the next package.
                            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    	        Intent launchIntent = pManager.getLaunchIntentForPackage(packageInfo.packageName);
                    	        Set<String> categories = launchIntent.getCategories();

								Log.d("loadInstalledApps", "categories : " + categories);

                    	        if (!categories.contains("android.intent.category.LAUNCHER")) {
                    	        	continue;
                    	        }
                            }

        	                AppInfo appItem = new AppInfo();

							Drawable iconDrawable = pManager.getApplicationIcon(packageInfo.packageName);
							// The icon is turned into a string by Utils.encodeIcon so that it can
							// be stored with the app's row.
							String iconData = Utils.encodeIcon(iconDrawable);

							appItem.setTitle(packageInfo.applicationInfo.loadLabel(pManager).toString());
	    	                appItem.setPackageName(packageInfo.packageName);
	    	                appItem.setLocked(false);
	    	                appItem.setIcon(iconData);

	        	    		allAppsItemList.add(appItem);

							Log.d("loadInstalledApps", "packageName : " + packageInfo.packageName + ", appName : " + packageInfo.applicationInfo.loadLabel(pManager).toString());
	                    }
		        	} catch (Exception e) {
		        		e.getMessage();
		        	}
		        }

				Log.d("loadInstalledApps", "allAppsItemList size : " + allAppsItemList.size());

				try {
		    		AppLockDatabase database = AppLockDatabase.getInstance();
		    		database.openWriteDatabase();
		    		database.insertApps(allAppsItemList);
		    		database.close();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The return value is always false. finishLoading ignores it and reloads from the
			// database either way.
			return false;
		}

		/**
		 * Dismisses the dialog once, because the null check guards against a repeat, and then
		 * builds the list from what loadInstalledApps stored.
		 */
		protected void finishLoading(Boolean result) {
	         super.onPostExecute(result);
	         if (progressDialog != null) {
	        	 progressDialog.dismiss();
	        	 progressDialog = null;
	         }

			loadAppsFromDb();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return loadInstalledApps(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			finishLoading(result);
		}
	}

	/**
	 * Runs from onResume only when the overlay permission is granted or not needed. It hides the
	 * overlay prompt, starts the checking service, and shows the list, loading it on the first
	 * call.
	 */
	private void updateListState() {
		overlayButton.setVisibility(View.GONE);

		// startService is called on every such resume, and if the service is already running the
		// platform just delivers another start command to it.
		startService(new Intent(this, CheckRunningActivityService.class));

		if (appsLoaded) {
			appListView.setVisibility(View.VISIBLE);
			appListAdapter.notifyDataSetChanged();
		} else {
			loadAppsIfNeeded();
		}

		// With a password set, the lock button always stays hidden. Without one, its visibility is
		// left to the item click handler.
		if (!password.isEmpty()) {
			lockButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The platform returns an empty list when this app lacks usage access, so any entry from the
	 * epoch up to now counts as access granted.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean hasUsageAccess() {
		UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
		List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
		return !queryUsageStats.isEmpty();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_lock_main);

		appContext = this;
        preferences = new PreferenceHelper();

		// Read before the permission checks below because it chooses between the password screen
		// and restarting this screen.
		password = preferences.getString(appContext, "app_lock_password", "");

		overlayButton = (Button) findViewById(R.id.xBtnEnableOverlay);
		lockButton = (Button) findViewById(R.id.xBtnLock);
		appListView = (ListView) findViewById(R.id.xLvAppLock);

		// The ad banner is shown and loaded only when a network is available, and otherwise it
		// keeps its layout visibility.
		if (isNetworkAvailable(appContext)) {
			adView = (AdView)findViewById(R.id.adView);
			adView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		// The click listener is set before any data loads, and the lock button starts hidden until
		// a tap or updateListState decides.
		warmUpUsageStats();
		setupItemClickListener();

		lockButton.setVisibility(View.GONE);
		lockButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppLockHomeActivity.this, AppLockSecurityActivity.class);
				startActivity(intent);
			}
		});

		// In this branch the overlay check runs after the usage-access check, so both permission
		// dialogs can be shown together.
		if (Utils.isMarshmallow(appContext)) {
			if (hasUsageAccess()) {
				// With a password stored, the user must pass EnterPasswordActivity first. The
				// "activity" extra names this screen as the caller. Without one, SINGLE_TOP hands
				// the start to this screen, on top, instead of stacking a copy of it.
				if (password.equalsIgnoreCase("")) {
                	Intent intent = new Intent(this, AppLockHomeActivity.class);
                	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                	startActivity(intent);
				} else {
					Intent intent = new Intent(this, EnterPasswordActivity.class);
					intent.putExtra("activity", AppLockHomeActivity.class.getSimpleName());
					startActivity(intent);
				}
			} else {
				showPermissionDialog(1);
			}

			if (!Settings.canDrawOverlays(appContext)) {
				showPermissionDialog(2);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop up to the Marshmallow branch there is no overlay check, and the password
			// screen is opened only when a password exists.
			if (hasUsageAccess()) {
				if (!password.equalsIgnoreCase("")) {
					Intent intent = new Intent(this, EnterPasswordActivity.class);
					intent.putExtra("activity", AppLockHomeActivity.class.getSimpleName());
					startActivity(intent);
				}
			} else {
				showPermissionDialog(1);
			}
		} else {
			// Before Lollipop, usage stats are not checked at all, and only the password gate
			// applies.
			if (!password.equalsIgnoreCase("")) {
				Intent intent = new Intent(this, EnterPasswordActivity.class);
				intent.putExtra("activity", AppLockHomeActivity.class.getSimpleName());
				startActivity(intent);
			}
		}

		// The screen-off receiver is registered only when a password exists. Otherwise it is
		// unregistered, and the helper swallows the exception the platform throws for a receiver
		// that was never registered.
		if (password == null || password.length() == 0) {
			unregisterScreenReceiver();
		} else {
			registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}

	/**
	 * When the screen turns off, it opens EnterPasswordActivity naming this screen as the caller,
	 * so the user must enter the password again after waking the device.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {  

		@Override  
		public void onReceive(Context context, Intent intent) {  
			Log.i("[BroadcastReceiver]","MyReceiver");  

			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {  
				Log.i("[BroadcastReceiver]","Screen ON");  

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {  
				Log.i("[BroadcastReceiver]","Screen OFF");  
				
				Intent intent2 = new Intent(AppLockHomeActivity.this, EnterPasswordActivity.class);
				intent2.putExtra("activity", AppLockHomeActivity.class.getSimpleName());
				// SINGLE_TOP reuses a password screen already on top instead of stacking a new one
				// for each screen-off event.
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent2);
			}  

		}  
	};


	/**
	 * Rebuilt from the menu resource each time. The change-password and security-question items
	 * are shown only when a password is stored.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();

		getMenuInflater().inflate(R.menu.applock_menu, menu);

		MenuItem passwordItem = menu.findItem(R.id.password);
		passwordItem.setTitle(getString(R.string.change_password));
		MenuItem questionItem = menu.findItem(R.id.question);

        MenuItem useFingerprint = menu.findItem(R.id.useFingerprint);

		if (!password.isEmpty()) {
			passwordItem.setVisible(true);
			questionItem.setVisible(true);
		} else {
			passwordItem.setVisible(false);
			questionItem.setVisible(false);
		}

        // The fingerprint item is shown only when Utils.hasFingerprintHardware reports hardware,
        // and it starts checked when the "use_fingerprint" preference is true.
        if (Utils.hasFingerprintHardware(appContext)) {
            useFingerprint.setVisible(true);

            if (preferences.getBoolean(appContext, "use_fingerprint", false)) {
                useFingerprint.setChecked(true);
            }
        }

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets "authenticate_successfull" to true so the next onResume of a new instance does not
	 * finish right away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		preferences.saveBoolean(appContext, "authenticate_successfull", true);

		// With no password, every lock is cleared from the database, so locks chosen without a
		// password do not outlive the screen.
		if (password.isEmpty()) {
    	    try {
    	    	AppLockDatabase database = AppLockDatabase.getInstance();
    	    	database.openWriteDatabase();
    	    	database.unlockAll();
    	    	database.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}

		unregisterScreenReceiver();

		forceGarbageCollection();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.password) {
			Intent intent = new Intent(this, EnterPasswordActivity.class);
			intent.putExtra("activity", "ChangePassword");
			startActivity(intent);
		} else if (item.getItemId() == R.id.question) {
			Intent intent = new Intent(this, AppLockSecurityActivity.class);
			intent.putExtra("changeQuestion", true);
			startActivity(intent);
		} else if (item.getItemId() == R.id.useFingerprint) {
			// An unchecked item means the user is turning fingerprint unlock on. It is checked and
			// saved only when a registered finger exists, and otherwise the user is sent to
			// register one.
			if (!item.isChecked()) {
				// Samsung devices use the Spass SDK. Other devices use FingerprintManager, from
				// API 23 on.
				if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
					Spass spass = new Spass();
					SpassFingerprint spassFingerprint = new SpassFingerprint(appContext);

					try {
						spass.initialize(appContext);

						boolean isFingerprint = spassFingerprint.hasRegisteredFinger();

						if (isFingerprint) {
							item.setChecked(true);
							preferences.saveBoolean(appContext, "use_fingerprint", true);
						} else {
							Toast.makeText(appContext, "Fingerprint not registered.\nPlease register fingerprint.", Toast.LENGTH_LONG).show();

							if (spassFingerprint != null) {
								spassFingerprint.registerFinger(appContext, new SpassFingerprint.RegisterListener() {
									@Override
									public void onFinished() {
									}
								});
							}
						}
					} catch (SsdkUnsupportedException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						FingerprintManager fingerprintManager = (FingerprintManager) appContext.getSystemService(Context.FINGERPRINT_SERVICE);

						// Without enrolled fingerprints, the item stays unchecked and the dialog
						// only explains where to enroll one.
						if (fingerprintManager.hasEnrolledFingerprints()) {
							item.setChecked(true);
							preferences.saveBoolean(appContext, "use_fingerprint", true);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setMessage("Fingerprint not registered. Please register fingerprint.\nGo to 'Settings -> Security -> Fingerprint' to set up a fingerprint.");
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Turning fingerprint unlock off needs no hardware check and just clears the
				// preference.
				item.setChecked(false);
				preferences.saveBoolean(appContext, "use_fingerprint", false);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the static foreground flag that onResume sets back to true.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		appInForeground = false;
	}

	/**
	 * Rereads the password, finishes when "authenticate_successfull" is false, and then either
	 * asks for the overlay permission or shows the list.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		password = preferences.getString(appContext, "app_lock_password", "");

		boolean canRun = preferences.getBoolean(appContext, "authenticate_successfull", true);

		if (!canRun) {
			finish();
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Without the overlay permission on API 23 and above, the list and lock button are
				// hidden and only the overlay button is shown, until a later resume finds the
				// permission granted.
				if (!Settings.canDrawOverlays(this)) {

					lockButton.setVisibility(View.GONE);
					appListView.setVisibility(View.GONE);

					overlayButton.setVisibility(View.VISIBLE);
					overlayButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
							startActivityForResult(myIntent, APP_SETTINGS_REQ);
						}
					});
				} else {
					updateListState();
				}
			} else {
				updateListState();
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		// With no password, the stored security question and answer are cleared, so they cannot
		// remain from an earlier password.
		if (password.isEmpty()) {
			preferences.saveString(appContext, "app_lock_question", "");
			preferences.saveString(appContext, "app_lock_answer", "");
		}

		appInForeground = true;

		onLowMemory();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the screen receiver through the activity context, and any exception, such as for
	 * a receiver that was never registered, is caught and logged.
	 */
	private void unregisterScreenReceiver() {
		try {
			if (appContext != null) {
				appContext.unregisterReceiver(screenReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs pending finalizers and then requests garbage collection twice. onDestroy calls it as
	 * its last step.
	 */
	public void forceGarbageCollection() {
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}
}
