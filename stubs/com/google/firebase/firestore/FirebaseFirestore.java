// Stand-in for the cloud document database client (not served by any registry): an in-process document store that keeps what is set and answers reads from it.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entry point: one shared instance over one in-process store of documents keyed "collection/document". */
public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        // This works with no app set up, unlike Firestore, which throws IllegalStateException when
        // the default FirebaseApp has not been initialized.
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null || collectionPath.isEmpty()) {
            throw new IllegalArgumentException("collection path must not be empty");
        }
        // A collection path such as "a/b" is accepted here, unlike Firestore, which throws
        // IllegalArgumentException for a path that does not name a collection.
        return new CollectionReference(this, collectionPath);
    }

    /** Returns a copy of the stored fields, or null when nothing was ever set at that path. */
    Map<String, Object> read(String path) {
        Map<String, Object> stored = documents.get(path);
        return stored == null ? null : new HashMap<>(stored);
    }

    /** Replaces the whole document at that path with a copy of the given fields. */
    void write(String path, Map<String, Object> fields) {
        documents.put(path, new HashMap<>(fields));
    }
}
