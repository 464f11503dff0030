// Stand-in for the cloud document database client (not served by any registry): a named collection in the in-process store.
package com.google.firebase.firestore;

public final class CollectionReference {
    private final FirebaseFirestore store;
    private final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null || documentPath.isEmpty()) {
            throw new IllegalArgumentException("document path must not be empty");
        }
        // Any document path is joined on as given, so "a/b" is accepted here, while Firestore
        // throws IllegalArgumentException for a path that does not name a document.
        return new DocumentReference(store, path + "/" + documentPath);
    }
}
