// Stand-in for Cloud Firestore's com.google.firebase.firestore.DocumentReference (not served): reads and writes one
// document of the in-process store. Writes apply at once; their Tasks are already complete.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(db, FirebaseFirestore.path(path + "/" + collectionPath, true));
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), db.read(path)));
    }

    /** Replaces the whole document. */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        db.write(path, CustomClassMapper.toStoredMap(data));
        return Tasks.forResult(null);
    }

    /** With SetOptions.merge(): the fields named in data replace those stored, nested maps are merged. */
    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        synchronized (db) {
            Map<String, Object> stored = db.read(path);
            Map<String, Object> merged = stored == null ? new HashMap<>() : CustomClassMapper.copy(stored);
            CustomClassMapper.merge(merged, CustomClassMapper.toStoredMap(data));
            db.write(path, merged);
        }
        return Tasks.forResult(null);
    }

    /** Sets the given field paths ("a.b" inside map a); fails when the document does not exist. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        synchronized (db) {
            Map<String, Object> stored = db.read(path);
            if (stored == null)
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            Map<String, Object> updated = CustomClassMapper.copy(stored);
            for (Map.Entry<String, Object> entry : data.entrySet())
                CustomClassMapper.putPath(updated, entry.getKey(), CustomClassMapper.toStored(entry.getValue()));
            db.write(path, updated);
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> update(@NonNull String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        if (moreFieldsAndValues.length % 2 != 0)
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        for (int i = 0; i < moreFieldsAndValues.length; i += 2)
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    /** Removes the document (not its subcollections); succeeds also when there is none. */
    @NonNull
    public Task<Void> delete() {
        db.write(path, null);
        return Tasks.forResult(null);
    }

    /** The listener hears the document now and after each change, on the main thread. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return db.listen(path, listener);
    }
}
