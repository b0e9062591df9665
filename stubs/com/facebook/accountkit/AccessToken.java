/*
 * Stand-in for com.facebook.accountkit.AccessToken of Facebook Account Kit (a sign-in service, not served).
 */
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccessToken implements Serializable {
    private final String token;
    private final String accountId;

    public AccessToken(String token, String accountId) {
        this.token = token;
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " accountId:" + accountId + "}";
    }
}
