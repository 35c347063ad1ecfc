/*
 * Replacement for Firestore's EventListener (a local stand-in, not the maker's SDK): called on the
 * main looper with a new value, or with an error.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
