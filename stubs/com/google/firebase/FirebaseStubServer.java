/*
 * Replacement for the Firebase back end (a local stand-in, not the maker's SDK): the one home of the
 * server state shared by the auth, database, firestore, messaging and storage replacements here.
 *
 * The content is one JSON file named by the system property "firebase.stub.data":
 *   { "auth": { e-mail: password }, "database": { Realtime Database tree },
 *     "firestore": { collection: { document id: { fields } } } }
 * It is read at first use; without the property the server starts empty. Writes stay in memory
 * for the run. reset() drops everything (data, listeners, signed-in user, token); the next use
 * reads the file again.
 */
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class FirebaseStubServer {

    /** System property holding the path of the data file. */
    public static final String DATA_PROPERTY = "firebase.stub.data";

    /** Guards all server state; listeners are called outside it, on the main looper. */
    public static final Object LOCK = new Object();

    /** Something that recomputes its view of the data after a write. */
    public interface Watcher {
        void changed();
    }

    private static boolean loaded;
    private static int generation;
    private static Map<String, String> accounts;
    private static Map<String, Object> databaseRoot;
    private static Map<String, Map<String, Map<String, Object>>> firestore;
    private static String signedInEmail;
    private static String messagingToken;
    private static final List<Watcher> databaseWatchers = new ArrayList<>();
    private static final List<Watcher> firestoreWatchers = new ArrayList<>();

    private FirebaseStubServer() {
    }

    /** Drops all in-memory state, listeners and the signed-in user; the next use reloads the file. */
    public static void reset() {
        synchronized (LOCK) {
            loaded = false;
            generation++;
            accounts = null;
            databaseRoot = null;
            firestore = null;
            signedInEmail = null;
            messagingToken = null;
            databaseWatchers.clear();
            firestoreWatchers.clear();
        }
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        accounts = new HashMap<>();
        databaseRoot = new TreeMap<>(FirebaseStubValues.KEY_ORDER);
        firestore = new TreeMap<>();
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            JSONObject auth = json.optJSONObject("auth");
            if (auth != null) {
                for (Iterator<String> it = auth.keys(); it.hasNext(); ) {
                    String email = it.next();
                    accounts.put(email, auth.getString(email));
                }
            }
            Object database = FirebaseStubValues.fromJson(json.opt("database"));
            Object tree = FirebaseStubValues.toTree(database, true);
            if (tree instanceof Map) {
                databaseRoot.putAll((Map<String, Object>) tree);
            }
            JSONObject collections = json.optJSONObject("firestore");
            if (collections != null) {
                for (Iterator<String> it = collections.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONObject docs = collections.getJSONObject(name);
                    Map<String, Map<String, Object>> collection = collection(name);
                    for (Iterator<String> ids = docs.keys(); ids.hasNext(); ) {
                        String id = ids.next();
                        Object fields = FirebaseStubValues.toTree(FirebaseStubValues.fromJson(docs.get(id)), false);
                        collection.put(id, (Map<String, Object>) fields);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read Firebase stub data from " + path, e);
        }
    }

    // ---- data, all called with LOCK held ----

    /** The Realtime Database root node (never null; an empty map is an empty database). */
    public static Map<String, Object> databaseRoot() {
        ensureLoaded();
        return databaseRoot;
    }

    /** The documents of one Firestore collection by id, created when first named. */
    public static Map<String, Map<String, Object>> collection(String name) {
        ensureLoaded();
        Map<String, Map<String, Object>> collection = firestore.get(name);
        if (collection == null) {
            collection = new TreeMap<>();
            firestore.put(name, collection);
        }
        return collection;
    }

    // ---- sign-in and messaging ----

    /** Signs in when the data file's "auth" holds this e-mail with this password. */
    public static boolean signIn(String email, String password) {
        synchronized (LOCK) {
            ensureLoaded();
            String stored = accounts.get(email);
            if (stored != null && stored.equals(password)) {
                signedInEmail = email;
                return true;
            }
            return false;
        }
    }

    public static String signedInEmail() {
        synchronized (LOCK) {
            return signedInEmail;
        }
    }

    public static void signOut() {
        synchronized (LOCK) {
            signedInEmail = null;
        }
    }

    /** One random token per run (until reset). */
    public static String messagingToken() {
        synchronized (LOCK) {
            if (messagingToken == null) {
                messagingToken = UUID.randomUUID().toString();
            }
            return messagingToken;
        }
    }

    // ---- listeners ----

    public static void addDatabaseWatcher(Watcher watcher) {
        synchronized (LOCK) {
            databaseWatchers.add(watcher);
        }
    }

    public static void removeDatabaseWatcher(Watcher watcher) {
        synchronized (LOCK) {
            databaseWatchers.remove(watcher);
        }
    }

    /** A copy of the database watchers, to search or to notify. */
    public static List<Watcher> databaseWatchers() {
        synchronized (LOCK) {
            return new ArrayList<>(databaseWatchers);
        }
    }

    public static void addFirestoreWatcher(Watcher watcher) {
        synchronized (LOCK) {
            firestoreWatchers.add(watcher);
        }
    }

    public static void removeFirestoreWatcher(Watcher watcher) {
        synchronized (LOCK) {
            firestoreWatchers.remove(watcher);
        }
    }

    /** Tells every database watcher that the tree changed. */
    public static void databaseChanged() {
        for (Watcher watcher : databaseWatchers()) {
            watcher.changed();
        }
    }

    /** Tells every Firestore watcher that a document changed. */
    public static void firestoreChanged() {
        List<Watcher> copy;
        synchronized (LOCK) {
            copy = new ArrayList<>(firestoreWatchers);
        }
        for (Watcher watcher : copy) {
            watcher.changed();
        }
    }

    /**
     * Runs the callback on the main looper, as the app expects. A callback posted before a reset
     * is dropped.
     */
    public static void post(final Runnable callback) {
        final int postedIn;
        synchronized (LOCK) {
            postedIn = generation;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (postedIn != generation) {
                        return;
                    }
                }
                callback.run();
            }
        });
    }
}
