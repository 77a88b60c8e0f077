/*
 * Stand-in for the Firebase Realtime Database's error given to onCancelled. The in-memory tree has
 * no access rules, so nothing cancels a listener here.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public RuntimeException toException() {
        // A plain RuntimeException; Firebase returns a DatabaseException.
        return new RuntimeException(message);
    }
}
