/*
 * Stand-in for Firebase Auth (a sign-in service, not served): an anonymous user that signs in on this device.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signInAnonymously() {
        currentUser = new FirebaseUser();
    }
}
