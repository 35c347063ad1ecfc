/*
 * Replacement for Firebase Realtime Database's Query (a local stand-in, not the maker's SDK): a
 * location plus orderByChild / equalTo / limitToLast, and the listeners on it. Listeners hear the
 * current value at once and then every change of it, on the main looper.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseStubServer;
import com.google.firebase.FirebaseStubValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final String path;
    private final String orderByChild;
    private final boolean hasEqualTo;
    private final Object equalTo;
    private final int limitToLast;

    Query(String path, String orderByChild, boolean hasEqualTo, Object equalTo, int limitToLast) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, hasEqualTo, equalTo, limitToLast);
    }

    public Query equalTo(String value) {
        return new Query(path, orderByChild, true, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderByChild, hasEqualTo, equalTo, limit);
    }

    /** Nothing to do: every location is always held in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        new DatabaseWatch(this, listener, null).start();
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (FirebaseStubServer.LOCK) {
            snapshot = new DataSnapshot(key(), currentValue());
        }
        FirebaseStubServer.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        new DatabaseWatch(this, null, listener).start();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        DatabaseWatch.stop(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        DatabaseWatch.stop(this, listener);
    }

    /**
     * Whether a removal asked of this query reaches a watch on {@code other}: the same location
     * and, unless this is a plain location, the same orderByChild, equalTo and limitToLast.
     */
    boolean covers(Query other) {
        return path.equals(other.path) && (plain() || Objects.equals(orderByChild, other.orderByChild)
                && hasEqualTo == other.hasEqualTo && Objects.equals(equalTo, other.equalTo)
                && limitToLast == other.limitToLast);
    }

    private boolean plain() {
        return orderByChild == null && !hasEqualTo && limitToLast <= 0;
    }

    /** The last segment of the location, null at the root. */
    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A copy of what the query sees now (null when nothing); call with the server lock held. */
    Object currentValue() {
        Object node = DatabaseReference.read(path);
        if (plain()) {
            return FirebaseStubValues.copyTree(node);
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            if (!hasEqualTo || FirebaseStubValues.sameValue(orderValue(child), equalTo)) {
                children.add(child);
            }
        }
        // children come in key order; a stable sort keeps it among equal values
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return FirebaseStubValues.compareValues(orderValue(a), orderValue(b));
            }
        });
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), FirebaseStubValues.copyTree(child.getValue()));
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderByChild == null) {
            return child.getKey();
        }
        Object node = child.getValue();
        for (String segment : orderByChild.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }
}
