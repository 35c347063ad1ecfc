/*
 * Replacement for Firestore's CollectionReference (a local stand-in, not the maker's SDK): a
 * top-level collection, itself a query matching all of its documents.
 */
package com.google.firebase.firestore;

import java.security.SecureRandom;
import java.util.Random;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new SecureRandom();

    CollectionReference(String collection) {
        super(collection);
    }

    /** A reference with a fresh 20-character id; nothing is written. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return new DocumentReference(collection, id.toString());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(collection, documentPath);
    }
}
