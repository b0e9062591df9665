/*
 * Stand-in for the Firebase Realtime Database client (not served): a location in one database's tree.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        String sub = FirebaseDatabase.trim(pathString);
        return new DatabaseReference(database, path.isEmpty() ? sub : sub.isEmpty() ? path : path + "/" + sub);
    }
}
