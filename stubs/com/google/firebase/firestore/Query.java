/*
 * Replacement for Firestore's Query (a local stand-in, not the maker's SDK): a collection with
 * equality filters (numbers compare by value), orderings and a limit. get() answers from memory;
 * a snapshot listener hears every matching document ADDED at once, then the ADDED / MODIFIED /
 * REMOVED changes after each write, on the main looper.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubServer;
import com.google.firebase.FirebaseStubValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each builder call returns a new Query over copied lists; currentDocuments filters, orders and
 * limits the stored maps, and both get() and listeners read through it.
 */
public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final String collection;
    private final List<FieldPath> filterFields;
    private final List<Object> filterValues;
    private final List<FieldPath> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;

    Query(String collection) {
        this(collection, new ArrayList<FieldPath>(), new ArrayList<Object>(),
                new ArrayList<FieldPath>(), new ArrayList<Direction>(), 0);
    }

    private Query(String collection, List<FieldPath> filterFields, List<Object> filterValues,
                  List<FieldPath> orderFields, List<Direction> orderDirections, long limit) {
        this.collection = collection;
        this.filterFields = filterFields;
        this.filterValues = filterValues;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return whereEqualTo(FieldPath.fromDotted(field), value);
    }

    public Query whereEqualTo(FieldPath fieldPath, Object value) {
        List<FieldPath> fields = new ArrayList<>(filterFields);
        List<Object> values = new ArrayList<>(filterValues);
        fields.add(fieldPath);
        values.add(value);
        return new Query(collection, fields, values, orderFields, orderDirections, limit);
    }

    public Query orderBy(String field, Direction direction) {
        List<FieldPath> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(FieldPath.fromDotted(field));
        directions.add(direction);
        return new Query(collection, filterFields, filterValues, fields, directions, limit);
    }

    public Query limit(long limit) {
        return new Query(collection, filterFields, filterValues, orderFields, orderDirections, limit);
    }

    public Task<QuerySnapshot> get() {
        Map<String, Map<String, Object>> documents;
        synchronized (FirebaseStubServer.LOCK) {
            documents = currentDocuments();
        }
        List<QueryDocumentSnapshot> snapshots = snapshots(documents);
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot snapshot : snapshots) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, snapshot));
        }
        return Tasks.forResult(new QuerySnapshot(snapshots, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        FirestoreWatch watch = new FirestoreWatch(this, listener);
        watch.start();
        return watch;
    }

    List<QueryDocumentSnapshot> snapshots(Map<String, Map<String, Object>> documents) {
        List<QueryDocumentSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            snapshots.add(new QueryDocumentSnapshot(new DocumentReference(collection, document.getKey()), document.getValue()));
        }
        return snapshots;
    }

    /** Copies of the matching documents by id, in result order; call with the server lock held. */
    Map<String, Map<String, Object>> currentDocuments() {
        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : FirebaseStubServer.collection(collection).entrySet()) {
            if (matches(document.getValue())) {
                matches.add(document);
            }
        }
        if (!orderFields.isEmpty()) {
            // a document without an ordering field is not in the result
            for (Iterator<Map.Entry<String, Map<String, Object>>> it = matches.iterator(); it.hasNext(); ) {
                Map<String, Object> fields = it.next().getValue();
                for (FieldPath field : orderFields) {
                    if (!DocumentSnapshot.hasPath(fields, field.segments)) {
                        it.remove();
                        break;
                    }
                }
            }
            // documents come in id order; a stable sort keeps it among equal values
            Collections.sort(matches, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> a, Map.Entry<String, Map<String, Object>> b) {
                    for (int i = 0; i < orderFields.size(); i++) {
                        List<String> path = orderFields.get(i).segments;
                        int order = FirebaseStubValues.compareValues(
                                DocumentSnapshot.valueAt(a.getValue(), path), DocumentSnapshot.valueAt(b.getValue(), path));
                        if (order != 0) {
                            return orderDirections.get(i) == Direction.DESCENDING ? -order : order;
                        }
                    }
                    // Ties stay in ascending id order here even under DESCENDING, whereas
                    // Firestore breaks them by id in the direction of the last ordering.
                    return 0;
                }
            });
        }
        // A limit of zero or below means no limit here, whereas Firestore's limit() rejects a
        // value that is not positive.
        if (limit > 0 && matches.size() > limit) {
            matches = matches.subList(0, (int) limit);
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> document : matches) {
            result.put(document.getKey(), (Map<String, Object>) FirebaseStubValues.copyTree(document.getValue()));
        }
        return result;
    }

    private boolean matches(Map<String, Object> fields) {
        for (int i = 0; i < filterFields.size(); i++) {
            List<String> path = filterFields.get(i).segments;
            if (!DocumentSnapshot.hasPath(fields, path)
                    || !FirebaseStubValues.sameValue(DocumentSnapshot.valueAt(fields, path), filterValues.get(i))) {
                return false;
            }
        }
        return true;
    }
}
