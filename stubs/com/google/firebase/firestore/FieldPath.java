/*
 * Replacement for Firestore's FieldPath (a local stand-in, not the maker's SDK): a field path
 * given as separate names, so a name may itself hold a dot.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FieldPath {
    final List<String> segments;

    private FieldPath(List<String> segments) {
        this.segments = Collections.unmodifiableList(segments);
    }

    public static FieldPath of(String... fieldNames) {
        return new FieldPath(new ArrayList<>(Arrays.asList(fieldNames)));
    }

    /** A dotted field path as the app writes it in strings, e.g. "area.a1.2w.fs". */
    static FieldPath fromDotted(String path) {
        return new FieldPath(new ArrayList<>(Arrays.asList(path.split("\\."))));
    }
}
