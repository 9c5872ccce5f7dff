/*
 * Reads and writes string values in one app-private shared-preferences file.
 */
package com.ralrabex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    public static final String FILE_NAME = "share_data";

    public static void putValueString(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but a following getValueString in the same process
        // already sees the new value.
        editor.apply();
    }

    public static String getValueString(Context context, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }
}
