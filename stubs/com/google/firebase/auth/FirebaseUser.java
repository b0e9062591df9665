/*
 * Stand-in for Firebase Auth's user: the anonymous user signed in on this device.
 */
package com.google.firebase.auth;

public class FirebaseUser {
}
