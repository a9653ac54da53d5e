/*
 * Reads and writes string values in one private SharedPreferences file shared by every caller.
 */
package com.dalvania.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private static final String PREFS_NAME = "dalvania_prefs";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getFromPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putToPreference(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read that
        // follows already sees the value.
        getPreferences(context).edit().putString(key, value).apply();
    }
}
