/*
 * Replacement for Firebase Realtime Database's entry point (a local stand-in, not the maker's
 * SDK). The data lives in com.google.firebase.FirebaseStubServer; references are only paths, so
 * a cached instance or reference keeps working after FirebaseStubServer.reset().
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Nothing to switch: the in-memory store lasts for the run either way. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
