/*
 * Replacement for Firebase Realtime Database's ChildEventListener (a local stand-in, not the
 * maker's SDK): hears the children of a location or query one by one, on the main looper.
 * previousChildName is the key of the child before it, or null for the first.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
