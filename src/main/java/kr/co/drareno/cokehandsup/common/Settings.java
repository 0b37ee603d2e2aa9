/*
 * Every accessor opens the same named preferences file through the BaseSettings helpers, so all
 * keys share one namespace, and a value stored by putString or putInt is read back by the matching
 * getter.
 */
package kr.co.drareno.cokehandsup.common;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.drareno.cokehandsup.base.BaseSettings;

/**
 * App preferences: one SharedPreferences file, read and written by key.
 */
public class Settings extends BaseSettings {

    private static final String PREFS_NAME = "cokehandsup";

    private static SharedPreferences prefs(Context context) {
        return getSharedPrefs(context, PREFS_NAME);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as the empty string.
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defaultVal) {
        return getStrPref(prefs(context), key, defaultVal);
    }

    public static void putString(Context context, String key, String val) {
        putStrPref(prefs(context), key, val);
    }

    public static int getInt(Context context, String key) {
        // A missing key reads as 0, so a stored 0 and an absent value look the same.
        return getIntPref(prefs(context), key, 0);
    }

    public static void putInt(Context context, String key, int val) {
        putIntPref(prefs(context), key, val);
    }

    public static void removeFromKey(Context context, String key) {
        // commit writes to disk synchronously on the calling thread before it returns.
        prefs(context).edit().remove(key).commit();
    }
}
