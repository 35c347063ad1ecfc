/*
 * Replacement for Firestore's SetOptions (a local stand-in, not the maker's SDK): merge() makes
 * set() merge the given fields into the document (nested maps merged) instead of replacing it.
 */
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
