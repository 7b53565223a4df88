// Stand-in for Cloud Firestore's com.google.firebase.firestore.CollectionReference (not served).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Unfiltered query of one collection; document() makes references.
 */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, new ArrayList<>(), new ArrayList<>());
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(db, FirebaseFirestore.path(collectionPath + "/" + documentPath, false));
    }
}
