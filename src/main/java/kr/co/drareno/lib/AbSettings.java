/*
 * Static helpers over SharedPreferences. Each getter returns the stored value or the given
 * default, and each setter writes one key through a fresh editor and commits it.
 */
package kr.co.drareno.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 환경설정 Helper
 */
public class AbSettings
{
    public static final String PUSH_TOKEN = "push_token";

    /**
     * If the key was stored with another type, these getters throw ClassCastException rather than
     * return the default.
     */
    public static int getIntPref(SharedPreferences sharedPref, String key, int defaultVal)
    {
        return sharedPref.getInt(key, defaultVal);
    }

    public static long getLongPref(SharedPreferences sharedPref, String key, long defaultVal)
    {
        return sharedPref.getLong(key, defaultVal);
    }

    public static float getFloatPref(SharedPreferences sharedPref, String key, float defaultVal)
    {
        return sharedPref.getFloat(key, defaultVal);
    }

    public static String getStrPref(SharedPreferences sharedPref, String key, String defaultVal)
    {
        return sharedPref.getString(key, defaultVal);
    }

    public static boolean getBoolPref(SharedPreferences sharedPref, String key, boolean defaultVal)
    {
        return sharedPref.getBoolean(key, defaultVal);
    }

    /**
     * Opens the named preferences file in private mode, readable only by this app; it is created
     * on first write.
     */
    public static SharedPreferences getSharedPrefs(Context context, String name)
    {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putIntPref(SharedPreferences sharedPref, String key, int val)
    {
        // commit() writes to disk on the calling thread, and its success result is ignored. Each
        // call makes its own editor, so several values are saved in separate commits.
        Editor e = sharedPref.edit();
        e.putInt(key, val);
        e.commit();
    }

    public static void putLongPref(SharedPreferences sharedPref, String key, long val)
    {
        Editor e = sharedPref.edit();
        e.putLong(key, val);
        e.commit();
    }

    public static void putFloatPref(SharedPreferences sharedPref, String key, float val)
    {
        Editor e = sharedPref.edit();
        e.putFloat(key, val);
        e.commit();
    }

    public static void putStrPref(SharedPreferences sharedPref, String key, String val)
    {
        Editor e = sharedPref.edit();
        e.putString(key, val);
        e.commit();
    }

    public static void putBoolPref(SharedPreferences sharedPref, String key, boolean val)
    {
        Editor e = sharedPref.edit();
        e.putBoolean(key, val);
        e.commit();
    }

}
