/*
 * Stores strings in the app's private "uni_bundle" preferences. Writes use apply, which returns at
 * once and saves in the background, and reads return null for a missing key.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.SharedPreferences;

import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;

public class UniBundle {
    private static SharedPreferences prefs() {
        return ContextUtils.getAppContext().getSharedPreferences("uni_bundle", 0);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }
}
