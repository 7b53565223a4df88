// Stand-in for Cloud Firestore's com.google.firebase.firestore.SetOptions (not served): set() with merge() keeps the
// fields the new data does not name, also inside nested maps.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
