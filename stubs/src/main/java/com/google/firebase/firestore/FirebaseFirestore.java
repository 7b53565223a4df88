// Stand-in for Cloud Firestore's com.google.firebase.firestore.FirebaseFirestore (not served): a document store in
// the app's process, one for all (as the server is), documents kept by path ("users/{uid}/recents/{id}").
// Snapshot listeners hear each change on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(this, path(collectionPath, true));
    }

    /** The Admin SDK's call, made by the back-end stand-in: the document and everything under it are deleted. */
    @NonNull
    public Task<Void> recursiveDelete(@NonNull DocumentReference document) {
        List<String> paths;
        synchronized (this) {
            paths = new ArrayList<>(documents.subMap(document.getPath(), document.getPath() + "/\uffff").keySet());
        }
        for (String path : paths)
            if (path.equals(document.getPath()) || path.startsWith(document.getPath() + "/")) write(path, null);
        return Tasks.forResult(null);
    }

    /** Nothing to set up: the store is in memory. */
    public void setFirestoreSettings(@NonNull FirebaseFirestoreSettings settings) {
    }

    /** "users/" + uid + "/recents/" -> "users/<uid>/recents"; a collection has an odd number of segments. */
    static String path(String path, boolean collection) {
        if (path.contains("//")) throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) if (!segment.isEmpty()) segments.add(segment);
        if (segments.isEmpty() || (segments.size() % 2 == 1) != collection)
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " reference. "
                    + (collection ? "Collection" : "Document") + " references must have an " + (collection ? "odd" : "even")
                    + " number of segments, but " + path + " has " + segments.size());
        return String.join("/", segments);
    }

    @Nullable
    synchronized Map<String, Object> read(String documentPath) {
        return documents.get(documentPath);
    }

    /** The paths of the documents directly in a collection, by document id. */
    synchronized List<String> children(String collectionPath) {
        List<String> paths = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (String path : documents.tailMap(prefix).keySet()) {
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) < 0) paths.add(path);
        }
        return paths;
    }

    /** Stores (or, for null, deletes) a document and tells its listeners when it changed. */
    void write(String documentPath, @Nullable Map<String, Object> data) {
        List<EventListener<DocumentSnapshot>> toTell;
        synchronized (this) {
            Map<String, Object> before = data == null ? documents.remove(documentPath) : documents.put(documentPath, data);
            if (Objects.equals(before, data)) return;
            toTell = new ArrayList<>(listeners.getOrDefault(documentPath, new ArrayList<>()));
        }
        for (EventListener<DocumentSnapshot> listener : toTell) tell(documentPath, listener, data);
    }

    ListenerRegistration listen(String documentPath, EventListener<DocumentSnapshot> listener) {
        synchronized (this) {
            listeners.computeIfAbsent(documentPath, p -> new ArrayList<>()).add(listener);
        }
        tell(documentPath, listener, read(documentPath));
        return () -> {
            synchronized (FirebaseFirestore.this) {
                List<EventListener<DocumentSnapshot>> list = listeners.get(documentPath);
                if (list != null) list.remove(listener);
            }
        };
    }

    private void tell(String documentPath, EventListener<DocumentSnapshot> listener, @Nullable Map<String, Object> data) {
        DocumentSnapshot snapshot = new DocumentSnapshot(documentPath.substring(documentPath.lastIndexOf('/') + 1), data);
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean registered;
            synchronized (FirebaseFirestore.this) {
                registered = listeners.getOrDefault(documentPath, new ArrayList<>()).contains(listener);
            }
            if (registered) listener.onEvent(snapshot, null);
        });
    }
}
