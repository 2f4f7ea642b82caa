/*
 * Stand-in for the Firebase Realtime Database's error report (see FirebaseDatabase).
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
