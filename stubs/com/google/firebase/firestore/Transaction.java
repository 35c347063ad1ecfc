/*
 * Replacement for Firestore's Transaction (a local stand-in, not the maker's SDK): reads and writes
 * of one FirebaseFirestore.runTransaction call. The app's code all runs on the main thread, so a
 * transaction run there whole is atomic; writes apply as they are made.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class Transaction {

    /** The work of a transaction: reads, then writes, through the given Transaction. */
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.get().getResult();
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) throws FirebaseFirestoreException {
        Task<Void> written = documentRef.update(data);
        if (!written.isSuccessful()) {
            throw (FirebaseFirestoreException) written.getException();
        }
        return this;
    }
}
