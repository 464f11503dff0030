// Stand-in for the cloud document database client (not served by any registry): the fields one document held when it was read.
package com.google.firebase.firestore;

import java.util.Map;

public final class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> fields;

    DocumentSnapshot(String path, Map<String, Object> fields) {
        this.path = path;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    /** The field's value, or null when the field or the document is missing. */
    public Object get(String field) {
        // The field name is looked up as one plain key, while Firestore reads a dotted name such
        // as "a.b" as a path into nested maps.
        return fields == null ? null : fields.get(field);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{" + path + "=" + fields + "}";
    }
}
