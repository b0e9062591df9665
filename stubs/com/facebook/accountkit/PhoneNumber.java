/*
 * Stand-in for com.facebook.accountkit.PhoneNumber of Facebook Account Kit (a sign-in service, not served).
 */
package com.facebook.accountkit;

public final class PhoneNumber {
    private final String phoneNumber;

    PhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
