// Stand-in for Cloud Firestore's com.google.firebase.firestore.DocumentSnapshot (not served): one document as read.
// Numbers come back as Long or Double, nested maps as HashMap, lists as ArrayList, dates as Timestamp.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, @Nullable Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /** A fresh copy on each call; null when the document does not exist. */
    @Nullable
    public Map<String, Object> getData() {
        return data == null ? null : CustomClassMapper.copy(data);
    }

    /** The value at a field path ("a.b" reads inside map a), or null. */
    @Nullable
    public Object get(@NonNull String field) {
        return CustomClassMapper.copy(CustomClassMapper.atPath(data, field));
    }

    public boolean contains(@NonNull String field) {
        return CustomClassMapper.hasPath(data, field);
    }

    /** The document's fields set on a new valueType through its setters or fields; null when it does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : CustomClassMapper.toObject(data, valueType);
    }
}
