// Stand-in for Huawei's com.huawei.hmf.tasks.Tasks (not served): a Task that has failed; its failure listeners are
// called on the main thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromException(Exception exception) {
        return new Task<TResult>() {
            @Override public boolean isSuccessful() { return false; }
            @Override public TResult getResult() { throw new IllegalStateException(exception); }
            @Override public Exception getException() { return exception; }
            @Override public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) { return this; }
            @Override public Task<TResult> addOnFailureListener(OnFailureListener listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
                return this;
            }
        };
    }
}
