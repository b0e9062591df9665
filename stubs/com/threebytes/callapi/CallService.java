/*
 * Stand-in for the calling SDK (com.threebytes.callapi, not served). Registration and profile data
 * are kept on this device for real: the registered id under the default preference USER_ID, the
 * chat server domain (system property "voicecall.chat.server", default "localhost") under
 * XMPP_SERVER, the profile and call details in the SDK's own preferences file. Server URLs come
 * from the system properties "voicecall.server.<name>". Call media and signalling are not here:
 * start and callResponse answer success through the Callback.
 */
package com.threebytes.callapi;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class CallService {

    public interface Callback {
        void onSuccess();

        void onError(Exception e);
    }

    private static final CallService INSTANCE = new CallService();

    private Context appContext;

    public static CallService getDefaultInstance() {
        return INSTANCE;
    }

    private SharedPreferences sdkPrefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("callapi", Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void registerForChat(String userId, String name, String gender, String fbId, String senderId,
                                String appKey, Context context, Callback callback) {
        prefs(context).edit()
                .putString("USER_ID", userId)
                .putString("XMPP_SERVER", System.getProperty("voicecall.chat.server", "localhost"))
                .commit();
        updateProfileInfo(userId, name, gender, fbId, appKey, context, null);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void updateProfileInfo(String userId, String name, String gender, String fbId, String appKey,
                                  Context context, Callback callback) {
        sdkPrefs(context).edit()
                .putString("profile_id", userId)
                .putString("profile_name", name)
                .putString("profile_gender", gender)
                .putString("profile_fbid", fbId)
                .commit();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public String getUserId(Context context) {
        return prefs(context).getString("USER_ID", null);
    }

    /** The device's Google account, or null when there is none. */
    public String getEmail(Context context) {
        android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /** Stores COUNTRY_CODE from the SIM, the network or the device locale. */
    public String getCountryCode(Context context) {
        String code = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            code = tm.getSimCountryIso();
            if (code == null || code.isEmpty()) {
                code = tm.getNetworkCountryIso();
            }
        }
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        if (code == null || code.isEmpty()) {
            return null;
        }
        code = code.toUpperCase(Locale.US);
        prefs(context).edit().putString("COUNTRY_CODE", code).apply();
        return code;
    }

    /** Stores PREFIX_DETAILS: the app prefix and the chat server it maps to. */
    public void loadPrefixDetails(Context context, Callback callback) {
        SharedPreferences prefs = prefs(context);
        try {
            JSONObject details = new JSONObject();
            details.put(prefs.getString("APP_PREFIX", "ct"), prefs.getString("XMPP_SERVER",
                    System.getProperty("voicecall.chat.server", "localhost")));
            prefs.edit().putString("PREFIX_DETAILS", details.toString()).apply();
        } catch (JSONException e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess();
    }

    public String getServerUrl(String name, Context context) {
        return System.getProperty("voicecall.server." + name);
    }

    /** Records the report; the live-talk screen sends reportedUser to the matching server. */
    public void reportUser(String userId, Context context) {
        prefs(context).edit().putString("reportedUser", userId).apply();
    }

    private void answer(Callback callback) {
        callback.onSuccess();
    }

    public void start(String remoteId, boolean video, Context context, String softPhone, Callback callback) {
        answer(callback);
    }

    public void start(String remoteId, boolean video, Context context, String softPhone, boolean liveTalk,
                      Callback callback) {
        answer(callback);
    }

    public void callResponse(String remoteId, boolean accept, Context context, String appPrefix, Callback callback) {
        answer(callback);
    }

    /** Keeps the remote user and session of a matched live-talk call for the call screen. */
    public void setCallActivityStatus(String remoteUserId, String remoteName, String remoteImage,
                                      String sessionId, String sessionKey, String message) {
        if (appContext == null) {
            return;
        }
        sdkPrefs(appContext).edit()
                .putString("call_remote_id", remoteUserId)
                .putString("call_remote_name", remoteName)
                .putString("call_remote_image", remoteImage)
                .putString("call_session_id", sessionId)
                .putString("call_session_key", sessionKey)
                .putString("call_message", message)
                .apply();
    }

    public void setMyGcmListenerServiceStatus(String status) {
        if (appContext == null) {
            return;
        }
        sdkPrefs(appContext).edit().putString("listener_status", status).apply();
    }
}
