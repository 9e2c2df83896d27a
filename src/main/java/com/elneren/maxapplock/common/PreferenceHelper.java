/*
 * Reads and writes single string or boolean values in one private SharedPreferences file, which is
 * opened by name on every call. All four methods share that store, keyed by the strings the caller
 * passes.
 */
package com.elneren.maxapplock.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    public void saveString(Context context, String key, String value) {
        // commit writes synchronously, blocking the caller until the file is saved.
        SharedPreferences prefs = context.getSharedPreferences("MsAntivirusPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("MsAntivirusPrefs", Context.MODE_PRIVATE);
        // Returns defaultValue only when the key is absent; a key saved as a string makes
        // getBoolean throw ClassCastException.
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("MsAntivirusPrefs", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MsAntivirusPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // Writes synchronously, the same as saveString.
        editor.commit();
    }
}
