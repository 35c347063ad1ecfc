/*
 * Replacement for Firebase Realtime Database's DataSnapshot (a local stand-in, not the maker's
 * SDK): an unchanging copy of a location's value taken at one moment. Maps come back as HashMap,
 * whole numbers as Long; getValue(Class) maps onto a class by its public setters and fields.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseStubValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseStubValues.copyOut(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseStubValues.convert(value, valueType);
    }

    /** The snapshot of a child location; the path may hold several segments ("a/b"). */
    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            childKey = segment;
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The children in key order (in result order for a query). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
