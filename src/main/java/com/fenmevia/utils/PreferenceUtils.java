package com.fenmevia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmevia.appit.Idm;

/**
 * Values the SDK keeps between runs (tokens, keys, model names and urls), in one private
 * preference file of the app.
 */
public class PreferenceUtils {

    private static final String PREFERENCE_FILE = "com.fenmevia.imageprocessing.preferences";

    /**
     * Callers often hand in Idm.getActivity(), which is null once the screen that set it has
     * closed (a capture screen closes as the preview it opened starts): the SDK's context serves
     * then.
     */
    private static SharedPreferences preferences(Context context) {
        return (context != null ? context : Idm.getContext()).getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void setPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
