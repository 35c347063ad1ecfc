/*
 * Replacement for Firebase Realtime Database's DatabaseError (a local stand-in, not the maker's
 * SDK). The in-memory server never cancels a listener, so none is ever handed out.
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
}
