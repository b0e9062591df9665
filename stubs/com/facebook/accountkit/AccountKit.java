/*
 * Stand-in for Facebook Account Kit (a sign-in service, not served): initialize, and the account of the
 * current token (kept by the stand-in login screen, ui.AccountKitActivity) read from the sign-in file
 * (com.facebook.internal.SignInFile).
 */
package com.facebook.accountkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.SignInFile;

import org.json.JSONObject;

import java.io.IOException;

public final class AccountKit {
    private static Context context;

    private AccountKit() {
    }

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    /** Answers later on the main thread, as the SDK does. */
    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        String accountId = tokenStore().getString("account_id", null);
        Account account = null;
        AccountKitError error = null;
        try {
            JSONObject user = SignInFile.section("accountkit");
            if (accountId == null || user == null || !accountId.equals(user.optString("id", user.optString("phone_number")))) {
                error = new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED);
            } else {
                account = new Account(accountId, new PhoneNumber(user.getString("phone_number")));
            }
        } catch (IOException | org.json.JSONException e) {
            error = new AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR);
        }
        final Account found = account;
        final AccountKitError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    callback.onSuccess(found);
                } else {
                    callback.onError(failure);
                }
            }
        });
    }

    public static void logOut() {
        tokenStore().edit().clear().apply();
    }

    private static SharedPreferences tokenStore() {
        if (context == null) {
            throw new IllegalStateException("AccountKit.initialize was not called");
        }
        return context.getSharedPreferences(SignInFile.ACCOUNT_KIT_PREFS, Context.MODE_PRIVATE);
    }
}
