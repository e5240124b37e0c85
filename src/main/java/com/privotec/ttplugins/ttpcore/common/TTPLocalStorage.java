/*
 * Keeps string and long values in one private SharedPreferences file, opened once per instance in
 * the constructor. Each setter writes through apply, which updates the in-memory copy at once and
 * saves to disk in the background, so a get on the same preferences right after a set already sees
 * the new value.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across launches, in the app's SharedPreferences.
 */
public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "ttp_local_storage";
    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Null when the key was never set. */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }
}
