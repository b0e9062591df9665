/*
 * Stand-in for the Firebase Realtime Database client (not served): why a listener was cancelled.
 */
package com.google.firebase.database;

public class DatabaseError {
    static final int UNAVAILABLE = -10;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message + " (" + code + ")";
    }
}
