/*
 * Stand-in for the Firebase Realtime Database client (not served): a misuse of the client, such as a URL of
 * another database or a value that does not fit the class asked for.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
