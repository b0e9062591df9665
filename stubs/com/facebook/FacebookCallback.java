/*
 * Stand-in for com.facebook.FacebookCallback of the Facebook SDK (a sign-in service, not served).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
