// Stand-in for the cloud document database client (not served by any registry): reads and writes one document of the in-process store through completed tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public final class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    /** A task holding a snapshot of the document as it is now; exists() is false if it was never set. */
    public Task<DocumentSnapshot> get() {
        // The task is already complete when returned, unlike Firestore, whose get() task completes
        // later.
        return Tasks.forResult(new DocumentSnapshot(path, store.read(path)));
    }

    /** Replaces the whole document with the given fields. */
    public Task<Void> set(Map<String, Object> data) {
        if (data == null) {
            // A null map gives a failed task here, while Firestore throws NullPointerException at
            // once.
            return Tasks.forException(new IllegalArgumentException("data must not be null"));
        }
        store.write(path, data);
        return Tasks.forResult(null);
    }
}
