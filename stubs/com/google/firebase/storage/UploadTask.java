/*
 * Replacement for Cloud Storage for Firebase's UploadTask (a local stand-in, not the maker's SDK):
 * only the holder of TaskSnapshot, the result of StorageReference.putFile.
 */
package com.google.firebase.storage;

public class UploadTask {

    private UploadTask() {
    }

    /** A finished upload. */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
