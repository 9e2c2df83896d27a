/*
 * Stores the lock state of installed apps in SQLite through one helper shared by the whole
 * process. init(Context) must run before getInstance, and every read or write method uses the
 * public database field, so a caller has to call openWriteDatabase or openReadDatabase first and
 * close afterwards. Opens are counted: only the first open fetches the handle, and only the close
 * that brings the count back to zero releases it. Each packageName row holds an isLock integer of
 * 1 or 0, a second table keeps a plain list of package names, and a third table is created
 * alongside them.
 */
package com.elneren.maxapplock.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class AppLockDatabase extends SQLiteOpenHelper {

    /**
     * Null until the first open. The query methods catch the resulting NullPointerException and
     * return empty results, while the insert, delete and update methods let it propagate.
     */
    public SQLiteDatabase database;

    /**
     * Read and write opens share this one count, so each open must be matched by exactly one
     * close, or the handle is never released.
     */
    private int openCount = 0;
    private static AppLockDatabase instance;

    public static String databaseName = "applock_database";
    private static String TAG = AppLockDatabase.class.getSimpleName();

    // app lock table info
    private String appLockTable = "AppLockTable";
    /**
     * packageName has no unique constraint, so one package can have several rows; deleteApp and
     * updateLock act on all of them.
     */
    private String createAppLockTableSql = "create table "
            + appLockTable
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,packageName TEXT, title TEXT, icon TEXT, isLock INTEGER)";

    // app unlock table
    private String appUnlockTable = "AppUnlockTable";
    private String createAppUnlockTableSql = "create table "
            + appUnlockTable
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,packageName TEXT)";

    // app vault table
    private String appVaultTable = "AppVaultTable";
    private String createAppVaultTableSql = "create table "
            + appVaultTable
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,uriPath TEXT, realPath TEXT, base64String TEXT)";

    public AppLockDatabase(Context context) {
        // The schema version is fixed at 1, and onCreate runs only when the file does not exist
        // yet, so edits to the create statements reach new installs only.
        super(context, databaseName, null, 1);
    }

    public static synchronized AppLockDatabase getInstance() {

        if (instance == null) {
            throw new IllegalStateException(AppLockDatabase.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public static synchronized void init(Context context) {
        // Later calls are ignored, so the helper keeps the first Context it was given.
        if (instance == null) {
            instance = new AppLockDatabase(context);
        }
    }

    public void insertApp(AppInfo app) {
        ContentValues values = new ContentValues();
        values.put("packageName", app.getPackageName());
        values.put("title", app.getTitle());
        values.put("icon", app.getIcon());
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and the readers map 1 back
        // to true.
        values.put("isLock", app.isLocked() ? 1 : 0);
        database.insert(appLockTable, null, values);
    }

    public void deleteApp(String packageName) {
        String table = appLockTable;
        String whereClause = "packageName=?";
        String[] whereArgs = new String[]{packageName};
        database.delete(table, whereClause, whereArgs);
    }

    public void updateLock(String packageName, boolean lock) {
        try {
            ContentValues values = new ContentValues();
            values.put("isLock", lock ? 1 : 0);
            String query = "packageName = ?";
            database.update(appLockTable, values, query, new String[]{packageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes one insert per element, each committed on its own since no transaction wraps the loop;
     * an empty list writes nothing.
     */
    public void insertApps(ArrayList<AppInfo> apps) {
        for (AppInfo app : apps) {
            ContentValues values = new ContentValues();
            values.put("packageName", app.getPackageName());
            values.put("title", app.getTitle());
            values.put("icon", app.getIcon());
            values.put("isLock", app.isLocked() ? 1 : 0);
            database.insert(appLockTable, null, values);
        }
    }

    public synchronized SQLiteDatabase openWriteDatabase() {
        openCount++;
        // Whichever of the read or write opens comes first decides the handle that every later
        // caller shares until the count returns to zero.
        if (openCount == 1) {
            // Opening new database
            Log.i(TAG, "new write open");
            database = instance.getWritableDatabase();
        } else {
            Log.i(TAG, "old write open");
        }
        return database;
    }

    public AppInfo getApp(String packageName) {
        Cursor cursor = null;
        AppInfo app = new AppInfo();
        // Every match is read into the same object, so with duplicate rows the last one in title
        // order wins. With no match, the caller gets an AppInfo whose fields are null and whose
        // lock flag is false.
        String sql = "SELECT * FROM " + appLockTable + " WHERE packageName = ?" + " ORDER BY title COLLATE NOCASE ASC";
        try {
            cursor = database.rawQuery(sql, new String[]{packageName});
            while (cursor.moveToNext()) {
                app.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
                app.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                app.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                int lock = cursor.getInt(cursor.getColumnIndex("isLock"));
                app.setLocked(lock == 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return app;
    }

    public synchronized SQLiteDatabase openReadDatabase() {
        openCount++;
        if (openCount == 1) {
            // Opening new database
            Log.i(TAG, "new read open");
            // A read open made while a write open is active returns the existing writable handle.
            database = instance.getReadableDatabase();
        } else {
            Log.i(TAG, "old read open");
        }
        return database;
    }

    public void addUnlockedApp(String packageName) {
        ContentValues values = new ContentValues();
        // Each call adds a row, with no duplicate check; clearUnlockedApps removes them all at
        // once.
        values.put("packageName", packageName);
        database.insert(appUnlockTable, null, values);
    }

    @Override
    public synchronized void close() {
        // Overrides the helper's close, so it closes only the SQLiteDatabase handle, and only at a
        // count of zero. After two opens, the first close just logs "Open connections: 1".
        openCount--;

        if (openCount == 0) {
            // Closing database
            Log.i(TAG, "closing db");
            database.close();

        } else {
            Log.i(TAG, "not closing db. Open connections: " + openCount);
        }
    }

    public int countLocked() {
        Cursor cursor = null;
        // Counts every row in the lock table, locked or not, by reading the whole result and
        // taking its count.
        String sql = "SELECT * FROM " + appLockTable;
        int result = 0;

        try {
            cursor = database.rawQuery(sql, null);
            result = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public ArrayList<AppInfo> getAllApps() {
        ArrayList<AppInfo> appList = new ArrayList<>();
        Cursor cursor = null;
        // Locked rows come first, then by title ignoring case; for example, a locked "Zoom" comes
        // before an unlocked "alarm", which comes before an unlocked "Browser".
        String sql = "SELECT * FROM " + appLockTable + " ORDER BY isLock DESC, title COLLATE NOCASE ASC";
        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                AppInfo info = new AppInfo();
                info.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
                info.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                info.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                int lock = cursor.getInt(cursor.getColumnIndex("isLock"));
                info.setLocked(lock == 1);
                appList.add(info);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return appList;
    }

    public ArrayList<String> getLockedPackages() {
        ArrayList<String> packageList = new ArrayList<>();
        Cursor cursor = null;
        // isLock is compared with the text '1', which the column's INTEGER affinity converts, so
        // it matches rows stored as the integer 1.
        String sql = "SELECT packageName FROM " + appLockTable + " WHERE isLock = '1' ORDER BY title COLLATE NOCASE ASC";

        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                packageList.add(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return packageList;
    }

    public ArrayList<AppInfo> getLockedApps() {
        ArrayList<AppInfo> appList = new ArrayList<>();
        Cursor cursor = null;
        String sql = "SELECT * FROM " + appLockTable + " WHERE isLock = '1' ORDER BY title COLLATE NOCASE ASC";
        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                AppInfo info = new AppInfo();
                info.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
                info.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                info.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                int lock = cursor.getInt(cursor.getColumnIndex("isLock"));
                info.setLocked(lock == 1);
                appList.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return appList;
    }

    public boolean hasLockedApps() {
        Cursor cursor = null;
        String sql = "SELECT * FROM " + appLockTable + " WHERE isLock = '1'";
        int result = 0;

        try {
            cursor = database.rawQuery(sql, null);
            result = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // True when at least one row is locked; a failed query counts as none.
        return result <= 0 ? false : true;
    }

    public void unlockAll() {
        // Clears the lock on every row in one statement; the text '0' is stored as the integer 0
        // through the column affinity.
        String sql = "UPDATE " + appLockTable + " set isLock = '0'";
        database.execSQL(sql);
    }

    public ArrayList<String> getUnlockedPackages() {
        ArrayList<String> packageList = new ArrayList<>();

        Cursor cursor = null;
        // Returns the names in storage order, including any duplicates added by addUnlockedApp.
        String sql = "SELECT packageName FROM " + appUnlockTable;

        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                packageList.add(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return packageList;
    }

    public void clearUnlockedApps() {
        String table = appUnlockTable;
        // A null where clause makes delete remove every row of the table.
        String whereClause = null;
        String[] whereArgs = null;
        database.delete(table, whereClause, whereArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the helper first opens a database file that does not exist yet.
        db.execSQL(createAppLockTableSql);
        db.execSQL(createAppUnlockTableSql);
        db.execSQL(createAppVaultTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
