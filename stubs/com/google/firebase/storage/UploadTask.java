// Stand-in for Firebase Storage: uploads kept as files in the JVM temp dir, for running the app here.
package com.google.firebase.storage;

/** Holds only the snapshot type; StorageReference.putBytes returns a Task of it. */
public class UploadTask {

    private UploadTask() {
    }

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
