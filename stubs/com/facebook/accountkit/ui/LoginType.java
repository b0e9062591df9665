/*
 * Stand-in for com.facebook.accountkit.ui.LoginType of Facebook Account Kit (a sign-in service, not served).
 */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
