/*
 * Replacement for Firestore's DocumentSnapshot (a local stand-in, not the maker's SDK): an
 * unchanging copy of one document taken at one moment. Whole numbers come back as Long, maps as
 * HashMap; field paths are dotted strings ("in.dt") or FieldPath; toObject maps onto a class by
 * its public setters and fields.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseStubValues;

import java.util.List;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return (Map<String, Object>) FirebaseStubValues.copyOut(data);
    }

    public Object get(String field) {
        return get(FieldPath.fromDotted(field));
    }

    public Object get(FieldPath fieldPath) {
        return FirebaseStubValues.copyOut(valueAt(data, fieldPath.segments));
    }

    public boolean contains(String field) {
        return contains(FieldPath.fromDotted(field));
    }

    public boolean contains(FieldPath fieldPath) {
        return hasPath(data, fieldPath.segments);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        return FirebaseStubValues.convert(data, valueType);
    }

    static Object valueAt(Map<String, Object> fields, List<String> path) {
        Object node = fields;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    static boolean hasPath(Map<String, Object> fields, List<String> path) {
        Object node = fields;
        for (String segment : path) {
            if (!(node instanceof Map) || !((Map<?, ?>) node).containsKey(segment)) {
                return false;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return true;
    }
}
