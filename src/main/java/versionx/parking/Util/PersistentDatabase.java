package versionx.parking.Util;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The one shared Realtime Database and Firestore instance, with disk persistence on so writes
 * made offline are kept and sent later.
 */
public class PersistentDatabase {

    // The instance persistence was last switched on for. setPersistenceEnabled must run once,
    // before the instance is used.
    private static FirebaseDatabase mDatabase;

    public static synchronized FirebaseDatabase getDatabase() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (database != mDatabase) {
            database.setPersistenceEnabled(true);
            mDatabase = database;
        }
        return database;
    }

    /**
     * Firestore keeps its offline cache on by default.
     */
    public static FirebaseFirestore getFirestoreDatabase() {
        return FirebaseFirestore.getInstance();
    }
}
