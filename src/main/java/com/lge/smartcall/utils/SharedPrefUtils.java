/*
 * Reads booleans from the app's private preferences file through one shared instance. Each call
 * looks the file up again through MainApplication's running instance and gives the default when
 * the key is absent.
 */
package com.lge.smartcall.utils;

import android.content.Context;

import com.lge.smartcall.Globals;
import com.lge.smartcall.application.MainApplication;

/**
 * Access to the app's own preferences file (Globals.SHARED_PREFS_NAME), through the application.
 */
public class SharedPrefUtils {

    private static final SharedPrefUtils sInstance = new SharedPrefUtils();

    private SharedPrefUtils() {
    }

    public static SharedPrefUtils getInstance() {
        return sInstance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return MainApplication.getInstance()
                .getSharedPreferences(Globals.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }
}
