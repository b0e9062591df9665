/*
 * Stand-in for com.facebook.accountkit.ui.AccountKitConfiguration of Facebook Account Kit (a sign-in
 * service, not served): what the stand-in login screen (AccountKitActivity) is opened with.
 */
package com.facebook.accountkit.ui;

import java.io.Serializable;

public final class AccountKitConfiguration implements Serializable {
    final LoginType loginType;
    final AccountKitActivity.ResponseType responseType;
    final AccountKitActivity.TitleType titleType;
    final int theme;
    final boolean facebookNotificationsEnabled;
    final boolean readPhoneStateEnabled;

    private AccountKitConfiguration(AccountKitConfigurationBuilder builder) {
        loginType = builder.loginType;
        responseType = builder.responseType;
        titleType = builder.titleType;
        theme = builder.theme;
        facebookNotificationsEnabled = builder.facebookNotificationsEnabled;
        readPhoneStateEnabled = builder.readPhoneStateEnabled;
    }

    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;
        private AccountKitActivity.TitleType titleType;
        private int theme;
        private boolean facebookNotificationsEnabled = true;
        private boolean readPhoneStateEnabled = true;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfigurationBuilder setTitleType(AccountKitActivity.TitleType titleType) {
            this.titleType = titleType;
            return this;
        }

        public AccountKitConfigurationBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public AccountKitConfigurationBuilder setFacebookNotificationsEnabled(boolean enabled) {
            this.facebookNotificationsEnabled = enabled;
            return this;
        }

        public AccountKitConfigurationBuilder setReadPhoneStateEnabled(boolean enabled) {
            this.readPhoneStateEnabled = enabled;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(this);
        }
    }
}
