/*
 * Replacement for Firestore's FirebaseFirestoreException (a local stand-in, not the maker's SDK):
 * the failure of a Firestore call, e.g. update() of a document that does not exist.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
