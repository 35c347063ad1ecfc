/*
 * Part of the Firestore replacement (a local stand-in, not the maker's SDK): one snapshot listener
 * on one query. It compares the result after every write with the one before and sends the
 * ADDED / MODIFIED / REMOVED changes, on the main looper.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseStubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps one query listener: start() reads the first result under the server lock and registers,
 * then each changed() diffs against the last result and delivers only when something differs.
 */
final class FirestoreWatch implements FirebaseStubServer.Watcher, ListenerRegistration {
    private final Query query;
    private final EventListener<QuerySnapshot> listener;
    private Map<String, Map<String, Object>> last;
    private volatile boolean active = true;

    FirestoreWatch(Query query, EventListener<QuerySnapshot> listener) {
        this.query = query;
        this.listener = listener;
    }

    void start() {
        synchronized (FirebaseStubServer.LOCK) {
            last = query.currentDocuments();
            FirebaseStubServer.addFirestoreWatcher(this);
        }
        List<QueryDocumentSnapshot> documents = query.snapshots(last);
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        deliver(new QuerySnapshot(documents, changes));
    }

    @Override
    public void changed() {
        Map<String, Map<String, Object>> now;
        List<DocumentChange> changes = new ArrayList<>();
        synchronized (FirebaseStubServer.LOCK) {
            if (!active) {
                return;
            }
            now = query.currentDocuments();
            for (Map.Entry<String, Map<String, Object>> old : last.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                            new QueryDocumentSnapshot(new DocumentReference(query.collection, old.getKey()), old.getValue())));
                }
            }
            for (Map.Entry<String, Map<String, Object>> document : now.entrySet()) {
                Map<String, Object> old = last.get(document.getKey());
                if (old == null || !old.equals(document.getValue())) {
                    changes.add(new DocumentChange(old == null ? DocumentChange.Type.ADDED : DocumentChange.Type.MODIFIED,
                            new QueryDocumentSnapshot(new DocumentReference(query.collection, document.getKey()), document.getValue())));
                }
            }
            if (changes.isEmpty()) {
                return;
            }
            last = now;
        }
        deliver(new QuerySnapshot(query.snapshots(now), changes));
    }

    private void deliver(final QuerySnapshot snapshot) {
        FirebaseStubServer.post(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    // The error argument is always null here; Firestore itself can end a listener
                    // with a FirebaseFirestoreException.
                    listener.onEvent(snapshot, null);
                }
            }
        });
    }

    @Override
    public void remove() {
        active = false;
        FirebaseStubServer.removeFirestoreWatcher(this);
    }
}
