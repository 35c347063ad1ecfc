/*
 * Replacement for Firebase Realtime Database's DatabaseReference (a local stand-in, not the
 * maker's SDK): a path into the tree held by com.google.firebase.FirebaseStubServer. Writes apply
 * at once in memory and return finished Tasks; listeners then hear the change on the main looper.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubServer;
import com.google.firebase.FirebaseStubValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(normalize(path), null, false, null, 0);
    }

    private static String normalize(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(segment);
            }
        }
        return normalized.toString();
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    public String getKey() {
        return key();
    }

    public FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }

    /** Replaces the value here; objects are stored by their getters and public fields. */
    public Task<Void> setValue(Object value) {
        synchronized (FirebaseStubServer.LOCK) {
            write(path, FirebaseStubValues.toTree(value, true));
        }
        FirebaseStubServer.databaseChanged();
        return Tasks.forResult(null);
    }

    /** Merges: only the named children change; a key may be a path ("a/b"). */
    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (FirebaseStubServer.LOCK) {
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                write(normalize(path + "/" + entry.getKey()), FirebaseStubValues.toTree(entry.getValue(), true));
            }
        }
        FirebaseStubServer.databaseChanged();
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + path;
    }

    /** The live node at a path, or null; call with the server lock held. */
    static Object read(String path) {
        Object node = FirebaseStubServer.databaseRoot();
        if (path.isEmpty()) {
            return ((Map<?, ?>) node).isEmpty() ? null : node;
        }
        for (String segment : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Puts a stored tree (null removes) at a path and drops parents left empty. */
    private static void write(String path, Object tree) {
        Map<String, Object> root = FirebaseStubServer.databaseRoot();
        if (path.isEmpty()) {
            root.clear();
            if (tree instanceof Map) {
                root.putAll((Map<String, Object>) tree);
            }
            return;
        }
        String[] segments = path.split("/");
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        chain.add(node);
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = node.get(segments[i]);
            if (!(next instanceof Map)) {
                if (tree == null) {
                    return;
                }
                next = new TreeMap<String, Object>(FirebaseStubValues.KEY_ORDER);
                node.put(segments[i], next);
            }
            node = (Map<String, Object>) next;
            chain.add(node);
        }
        String last = segments[segments.length - 1];
        if (tree == null) {
            node.remove(last);
        } else {
            node.put(last, tree);
        }
        for (int i = chain.size() - 1; i > 0; i--) {
            if (chain.get(i).isEmpty()) {
                chain.get(i - 1).remove(segments[i - 1]);
            }
        }
    }
}
