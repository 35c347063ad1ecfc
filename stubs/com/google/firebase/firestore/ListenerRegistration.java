/*
 * Replacement for Firestore's ListenerRegistration (a local stand-in, not the maker's SDK): remove()
 * stops the listener; it hears nothing more.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
