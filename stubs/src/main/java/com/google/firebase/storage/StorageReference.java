// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference (not served): one object path of the
// bucket; uploads, download URLs and deletes work on its file.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each object is kept as a local file from storage.file(path) rather than sent to a Firebase
 * bucket, and every task comes back already finished, whereas Firebase uploads in the background.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, joined);
    }

    @NonNull
    public UploadTask putBytes(@NonNull byte[] bytes) {
        File file = storage.file(path);
        try {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", e)));
        }
    }

    /** Reads the content at the Uri (file:// or content://) and stores it. */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        try (InputStream in = storage.app().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("No content at " + uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return putBytes(bytes.toByteArray());
        } catch (IOException | SecurityException e) {
            return new UploadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", e)));
        }
    }

    /** A file:// URL of the stored object; fails when nothing is stored at this path. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        File file = storage.file(path);
        if (!file.isFile()) return Tasks.forException(notFound());
        return Tasks.forResult(Uri.fromFile(file));
    }

    @NonNull
    public Task<Void> delete() {
        File file = storage.file(path);
        if (!file.isFile() || !file.delete()) return Tasks.forException(notFound());
        return Tasks.forResult(null);
    }

    private static StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", null);
    }
}
