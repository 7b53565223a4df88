// Stand-in for Firebase Storage's com.google.firebase.storage.FirebaseStorage (not served): a bucket kept as files in
// the app's files dir ("firebase-storage/<bucket>/<path>"), so download URLs are file:// URLs.
package com.google.firebase.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {
    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** The default bucket. */
    @NonNull
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage("default");
    }

    /** url: "gs://<bucket>". */
    @NonNull
    public static FirebaseStorage getInstance(@NonNull String url) {
        String bucket = url.replaceFirst("^gs://", "").replace("/", "");
        return new FirebaseStorage(bucket.isEmpty() ? "default" : bucket);
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseStorage needs a running application", e);
        }
    }

    File file(String path) {
        return new File(new File(app().getFilesDir(), "firebase-storage/" + bucket), path);
    }
}
