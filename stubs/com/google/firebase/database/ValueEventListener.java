/*
 * Replacement for Firebase Realtime Database's ValueEventListener (a local stand-in, not the
 * maker's SDK): hears the whole value of a location or query, on the main looper.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
