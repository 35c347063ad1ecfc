/*
 * Replacement for Firestore's DocumentReference (a local stand-in, not the maker's SDK): one
 * document of a top-level collection held by com.google.firebase.FirebaseStubServer. Writes apply
 * at once in memory and return finished Tasks; snapshot listeners then hear the change.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubServer;
import com.google.firebase.FirebaseStubValues;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one document of an in-memory collection under the server lock, then tells
 * snapshot listeners through FirebaseStubServer.firestoreChanged(). Every Task it returns is
 * already complete, unlike Firestore, whose tasks finish only after the read returns or the write
 * is acknowledged. set(data, options) ignores which SetOptions it is given and always deep-merges,
 * unlike Firestore, where SetOptions.mergeFields limits the merge to the named fields.
 */
public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference getParent() {
        return new CollectionReference(collection);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data;
        synchronized (FirebaseStubServer.LOCK) {
            data = (Map<String, Object>) FirebaseStubValues.copyTree(FirebaseStubServer.collection(collection).get(id));
        }
        return Tasks.forResult(new DocumentSnapshot(this, data));
    }

    /** Replaces the document with the map's (or the object's) fields. */
    public Task<Void> set(Object data) {
        synchronized (FirebaseStubServer.LOCK) {
            FirebaseStubServer.collection(collection).put(id, fields(data));
        }
        FirebaseStubServer.firestoreChanged();
        return Tasks.forResult(null);
    }

    /** With SetOptions.merge(): the given fields are merged in, nested maps merged too. */
    public Task<Void> set(Object data, SetOptions options) {
        synchronized (FirebaseStubServer.LOCK) {
            Map<String, Map<String, Object>> documents = FirebaseStubServer.collection(collection);
            Map<String, Object> existing = documents.get(id);
            if (existing == null) {
                documents.put(id, fields(data));
            } else {
                merge(existing, fields(data));
            }
        }
        FirebaseStubServer.firestoreChanged();
        return Tasks.forResult(null);
    }

    /** Sets the named fields; a key may be a dotted path ("area.a1.2w.fs"). Fails when there is no document. */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseStubServer.LOCK) {
            Map<String, Object> existing = FirebaseStubServer.collection(collection).get(id);
            if (existing == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + collection + "/" + id));
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                List<String> path = FieldPath.fromDotted(entry.getKey()).segments;
                Map<String, Object> node = existing;
                for (String segment : path.subList(0, path.size() - 1)) {
                    Object next = node.get(segment);
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        node.put(segment, next);
                    }
                    node = (Map<String, Object>) next;
                }
                node.put(path.get(path.size() - 1), FirebaseStubValues.toTree(entry.getValue(), false));
            }
        }
        FirebaseStubServer.firestoreChanged();
        return Tasks.forResult(null);
    }

    private static Map<String, Object> fields(Object data) {
        Object tree = FirebaseStubValues.toTree(data, false);
        if (!(tree instanceof Map)) {
            throw new IllegalArgumentException("A document needs a map or an object, not " + data);
        }
        return (Map<String, Object>) tree;
    }

    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
