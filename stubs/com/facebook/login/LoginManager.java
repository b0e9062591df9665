/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook SDK (a sign-in service, not served): opens the
 * stand-in login screen (FacebookActivity) and turns its result into the current token and the callback's
 * onSuccess, onCancel or onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Opens the login screen for a result and passes its answer to the callback registered for the
 * login request code.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * Publish permissions pass here unchecked, whereas the real method throws a FacebookException
     * for them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                    data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS),
                    new Date(data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0)));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
