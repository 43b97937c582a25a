/*
 * Reads and writes boolean and string settings in one private SharedPreferences file named
 * curato_pad_config. The file is opened on first use and kept in a static field for all later
 * calls.
 */
package com.briteren.curatopad.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static SharedPreferences preferences;

    /**
     * The Context is used only on the first call; later calls return the cached instance whatever
     * context they pass.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (preferences == null)
            preferences = context.getSharedPreferences("curato_pad_config", Context.MODE_PRIVATE);
        return preferences;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, and its success result is discarded;
        // putString follows the same pattern.
        editor.commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

}
