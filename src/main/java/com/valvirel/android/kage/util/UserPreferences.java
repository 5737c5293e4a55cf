/*
 * Reads and writes typed values in one private SharedPreferences file. Each getter falls back to
 * the given default for an absent key, and each setter commits its change immediately.
 */
package com.valvirel.android.kage.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper for SharedPreferences with a little bit of syntax sugar.
 */
public class UserPreferences {
    private SharedPreferences preferences;

    /**
     * The file is named after the application package, so every instance in the app reads and
     * writes the same store, whatever context it is given.
     */
    public UserPreferences(Context context) {
        preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);
    }

    public int getInt(String prefName, int defaultVal) {
        // If a value is stored under this name with a different type, SharedPreferences throws
        // ClassCastException rather than returning the default.
        return preferences.getInt(prefName, defaultVal);
    }

    public String getString(String prefName, String defaultVal) {
        return preferences.getString(prefName, defaultVal);
    }

    public boolean getBoolean(String prefName, boolean defaultVal) {
        return preferences.getBoolean(prefName, defaultVal);
    }

    public long getLong(String prefName, long defaultVal) {
        return preferences.getLong(prefName, defaultVal);
    }

    public float getFloat(String prefName, float defaultVal) {
        return preferences.getFloat(prefName, defaultVal);
    }

    public void setInt(String prefName, int val) {
        // commit() writes synchronously and its boolean result is ignored. Each set call is a
        // separate commit, so writing several values is not atomic.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(prefName, val);
        editor.commit();
    }

    public void setString(String prefName, String val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(prefName, val);
        editor.commit();
    }

    public void setBoolean(String prefName, boolean val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefName, val);
        editor.commit();
    }

    public void setLong(String prefName, long val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(prefName, val);
        editor.commit();
    }

    public void setFloat(String prefName, float val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(prefName, val);
        editor.commit();
    }

    public void remove(String... prefNames) {
        // All names are removed in one commit; names that are not present are ignored.
        SharedPreferences.Editor editor = preferences.edit();
        for (String prefName : prefNames) {
            editor.remove(prefName);
        }
        editor.commit();
    }
}
