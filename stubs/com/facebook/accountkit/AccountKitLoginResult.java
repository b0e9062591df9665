/*
 * Stand-in for com.facebook.accountkit.AccountKitLoginResult of Facebook Account Kit (a sign-in service, not
 * served): what the stand-in login screen (ui.AccountKitActivity) hands back under RESULT_KEY.
 */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccessToken accessToken;
    private final String authorizationCode;
    private final AccountKitError error;
    private final long tokenRefreshIntervalInSeconds;
    private final boolean wasCancelled;

    public AccountKitLoginResult(AccessToken accessToken, String authorizationCode, long tokenRefreshIntervalInSeconds,
                                 AccountKitError error, boolean wasCancelled) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.tokenRefreshIntervalInSeconds = tokenRefreshIntervalInSeconds;
        this.error = error;
        this.wasCancelled = wasCancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public AccountKitError getError() {
        return error;
    }

    public long getTokenRefreshIntervalInSeconds() {
        return tokenRefreshIntervalInSeconds;
    }

    public boolean wasCancelled() {
        return wasCancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(accessToken);
        dest.writeString(authorizationCode);
        dest.writeLong(tokenRefreshIntervalInSeconds);
        dest.writeSerializable(error);
        dest.writeInt(wasCancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            return new AccountKitLoginResult((AccessToken) in.readSerializable(), in.readString(), in.readLong(),
                    (AccountKitError) in.readSerializable(), in.readInt() == 1);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
