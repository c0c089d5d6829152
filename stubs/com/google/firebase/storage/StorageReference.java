// Stand-in for Firebase Storage: uploads kept as files in the JVM temp dir, for running the app here.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, bucket, path + "/" + pathString.replaceAll("^/+|/+$", ""));
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        try {
            storage.put(bucket + "/" + path, bytes);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** A file:// Uri of the stored bytes; fails when nothing was uploaded here. */
    public Task<Uri> getDownloadUrl() {
        File f = storage.get(bucket + "/" + path);
        if (f == null) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        return Tasks.forResult(Uri.fromFile(f));
    }
}
