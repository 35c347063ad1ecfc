/*
 * Part of the Firebase Realtime Database replacement (a local stand-in, not the maker's SDK): one
 * listener on one query. It compares what the query sees after every write with what it saw
 * before and tells its listener about the difference, on the main looper.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseStubServer;

import java.util.Collections;
import java.util.Map;

/**
 * Keeps one listener registration on one query: after each write it compares the query's copied
 * value with the last one it saw, and posts the difference to the main looper. It never calls
 * onChildMoved or onCancelled, unlike Firebase Realtime Database, which reports a child whose
 * position changes in an ordered query with onChildMoved and a refused or revoked read with
 * onCancelled.
 */
final class DatabaseWatch implements FirebaseStubServer.Watcher {
    private final Query query;
    private final ValueEventListener valueListener;
    private final ChildEventListener childListener;
    private Object last;
    private volatile boolean active = true;

    DatabaseWatch(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        this.query = query;
        this.valueListener = valueListener;
        this.childListener = childListener;
    }

    /** Stops the registrations of this listener that {@code query} covers. */
    static void stop(Query query, Object listener) {
        for (FirebaseStubServer.Watcher watcher : FirebaseStubServer.databaseWatchers()) {
            if (watcher instanceof DatabaseWatch) {
                DatabaseWatch watch = (DatabaseWatch) watcher;
                if ((watch.valueListener == listener || watch.childListener == listener) && query.covers(watch.query)) {
                    watch.active = false;
                    FirebaseStubServer.removeDatabaseWatcher(watch);
                }
            }
        }
    }

    void start() {
        synchronized (FirebaseStubServer.LOCK) {
            last = query.currentValue();
            FirebaseStubServer.addDatabaseWatcher(this);
        }
        deliver(null, last);
    }

    @Override
    public void changed() {
        Object before;
        Object now;
        synchronized (FirebaseStubServer.LOCK) {
            if (!active) {
                return;
            }
            now = query.currentValue();
            before = last;
            if (now == null ? before == null : now.equals(before)) {
                return;
            }
            last = now;
        }
        deliver(before, now);
    }

    private void deliver(Object before, final Object now) {
        if (valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(query.key(), now);
            FirebaseStubServer.post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        valueListener.onDataChange(snapshot);
                    }
                }
            });
            return;
        }
        final Map<String, Object> oldChildren = children(before);
        final Map<String, Object> newChildren = children(now);
        FirebaseStubServer.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Object> child : oldChildren.entrySet()) {
                    if (!newChildren.containsKey(child.getKey()) && active) {
                        childListener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> child : newChildren.entrySet()) {
                    Object old = oldChildren.get(child.getKey());
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    if (old == null && active) {
                        childListener.onChildAdded(snapshot, previous);
                    } else if (old != null && !old.equals(child.getValue()) && active) {
                        childListener.onChildChanged(snapshot, previous);
                    }
                    previous = child.getKey();
                }
            }
        });
    }

    private static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }
}
