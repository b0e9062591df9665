/*
 * Stand-in for Facebook Account Kit (a sign-in service, not served): AccountKit.initialize only.
 */
package com.facebook.accountkit;

import android.content.Context;

public final class AccountKit {
    private static Context context;

    private AccountKit() {
    }

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    static Context getApplicationContext() {
        return context;
    }
}
