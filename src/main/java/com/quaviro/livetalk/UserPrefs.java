package com.quaviro.livetalk;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

// The values the live-talk screen sends to the matching server.
public class UserPrefs {

    // the id the calling SDK registered; CallService keeps it under USER_ID in the default preferences
    public static String getUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", null);
    }

    // the signed-in Firebase user's id token, renewed by MainActivity's token listener
    public static void saveToken(String token, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("MATCHING_TOKEN", token).apply();
    }

    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("MATCHING_TOKEN", null);
    }

    public static String getDeviceModel(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
