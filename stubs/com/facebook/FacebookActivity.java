/*
 * Stand-in for com.facebook.FacebookActivity, the login screen of the Facebook SDK (a sign-in service, not
 * served). It shows nothing: it logs in the Facebook user of the sign-in file (SignInFile) and finishes with
 * a new token for the permissions asked for. A file that names no Facebook user ends the login as cancelled;
 * an unset setting or an unreadable file ends it with an error.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.SignInFile;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject user = SignInFile.section("facebook");
            if (user == null || user.optString("id", "").isEmpty()) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent()
                        .putExtra(EXTRA_USER_ID, user.getString("id"))
                        .putExtra(EXTRA_PERMISSIONS, getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS))
                        .putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
            }
        } catch (IOException | org.json.JSONException e) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, e.getMessage()));
        }
        finish();
    }
}
