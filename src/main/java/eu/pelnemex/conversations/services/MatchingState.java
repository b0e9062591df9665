package eu.pelnemex.conversations.services;

import android.content.Context;
import android.preference.PreferenceManager;

// Whether the user is queued for a live-talk match: "Y" or "N".
public class MatchingState {

    public static void save(String yn, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("MATCHING_STATUS", yn).apply();
    }
}
