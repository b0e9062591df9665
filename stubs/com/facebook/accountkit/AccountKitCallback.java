/*
 * Stand-in for com.facebook.accountkit.AccountKitCallback of Facebook Account Kit (a sign-in service, not served).
 */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
