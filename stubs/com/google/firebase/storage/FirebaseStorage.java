/*
 * Replacement for Cloud Storage for Firebase's entry point (a local stand-in, not the maker's
 * SDK): files are kept in the app's own files folder, under "firebase-storage/<path>".
 */
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }
}
