/*
 * Stores, reads and removes strings in one private SharedPreferences file that all keys share.
 */
package com.es.es702lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UtilSharedPreference {
    private static final String FILE_NAME = "es702lib";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static String getStringValue(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        // Only remove checks for a null context. saveString and getStringValue would throw on a
        // null context.
        if (context != null) {
            get(context).edit().remove(key).apply();
        }
    }
}
