/*
 * Replacement for Firestore's entry point (a local stand-in, not the maker's SDK). Documents live in
 * com.google.firebase.FirebaseStubServer; references are only names, so a cached instance or
 * reference keeps working after FirebaseStubServer.reset().
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
