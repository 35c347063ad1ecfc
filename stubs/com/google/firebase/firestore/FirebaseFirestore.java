/*
 * Replacement for Firestore's entry point (a local stand-in, not the maker's SDK). Documents live in
 * com.google.firebase.FirebaseStubServer; references are only names, so a cached instance or
 * reference keeps working after FirebaseStubServer.reset().
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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

    /** Runs the function at once, on this thread; its result or failure completes the Task. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        try {
            return Tasks.forResult(updateFunction.apply(new Transaction()));
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }
}
