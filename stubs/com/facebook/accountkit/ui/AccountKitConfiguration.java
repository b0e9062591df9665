/*
 * Stand-in for com.facebook.accountkit.ui.AccountKitConfiguration of Facebook Account Kit (a sign-in
 * service, not served): what the stand-in login screen (AccountKitActivity) is opened with, its
 * title type and theme; the login and response types and the notification and phone-state switches
 * are not kept.
 */
package com.facebook.accountkit.ui;

import java.io.Serializable;

public final class AccountKitConfiguration implements Serializable {
    final AccountKitActivity.TitleType titleType;
    final int theme;

    private AccountKitConfiguration(AccountKitConfigurationBuilder builder) {
        titleType = builder.titleType;
        theme = builder.theme;
    }

    public static class AccountKitConfigurationBuilder {
        private AccountKitActivity.TitleType titleType;
        private int theme;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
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
            return this;
        }

        public AccountKitConfigurationBuilder setReadPhoneStateEnabled(boolean enabled) {
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(this);
        }
    }
}
