/*
 * Stand-in for com.facebook.accountkit.AccessToken of Facebook Account Kit (a sign-in service, not served).
 */
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccessToken implements Serializable {
    private final String accountId;

    public AccessToken(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
