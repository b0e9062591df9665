/*
 * Stand-in for Firebase Auth's user: the anonymous user signed in on this device.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString();
    private String idToken;

    // The id token names the user and the time it was made; forceRefresh makes a new one.
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (idToken == null || forceRefresh) {
            idToken = uid + "." + System.currentTimeMillis();
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
