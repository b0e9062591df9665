/*
 * Stand-in for com.facebook.accountkit.ui.AccountKitActivity, the phone login screen of Facebook Account Kit
 * (a sign-in service, not served). It shows nothing: it logs in the Account Kit phone number of the sign-in
 * file (com.facebook.internal.SignInFile), keeps the new token's account id for AccountKit.getCurrentAccount
 * and finishes with an AccountKitLoginResult under RESULT_KEY. A file that names no phone number ends the
 * login as cancelled; an unset setting or an unreadable file ends it with an error.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.internal.SignInFile;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    public enum TitleType {
        APP_NAME
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AccountKitConfiguration configuration =
                (AccountKitConfiguration) getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        if (configuration != null && configuration.theme != 0) {
            setTheme(configuration.theme);
        }
        super.onCreate(savedInstanceState);
        if (configuration != null && configuration.titleType == TitleType.APP_NAME) {
            setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        }
        AccountKitLoginResult result;
        try {
            JSONObject user = SignInFile.section("accountkit");
            String phoneNumber = user == null ? "" : user.optString("phone_number", "");
            if (phoneNumber.isEmpty()) {
                result = new AccountKitLoginResult(null, null, 0, null, true);
            } else {
                String accountId = user.optString("id", phoneNumber);
                getSharedPreferences(SignInFile.ACCOUNT_KIT_PREFS, MODE_PRIVATE).edit().putString("account_id", accountId).apply();
                result = new AccountKitLoginResult(new AccessToken(accountId), null,
                        TimeUnit.DAYS.toSeconds(30), null, false);
            }
        } catch (IOException e) {
            result = new AccountKitLoginResult(null, null, 0,
                    new AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR), false);
        }
        setResult(result.getAccessToken() != null ? RESULT_OK : RESULT_CANCELED,
                new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
        finish();
    }
}
