/*
 * Stand-in for com.facebook.AccessToken of the Facebook SDK (a sign-in service, not served): the token that
 * the stand-in login screen (FacebookActivity) grants to the user of the sign-in file, kept for this process.
 */
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    final String userId;
    final Set<String> permissions;
    private final Date expires;

    public AccessToken(String userId, Collection<String> permissions, Date expirationTime) {
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.expires = expirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
