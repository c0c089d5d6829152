// Stand-in for Firebase Storage: uploads kept as files in the JVM temp dir, for running the app here.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    // "<bucket>/<path>" -> the file holding the latest upload there.
    private final Map<String, File> objects = new HashMap<>();
    private File dir;
    private int uploads;

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** gs://<bucket>/<path> */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        return new StorageReference(this, uri.getAuthority(), uri.getPath());
    }

    /** Each upload gets its own file, so a new upload at the same path gets a new URL, as a new download token would. */
    synchronized void put(String object, byte[] bytes) throws IOException {
        if (dir == null) dir = Files.createTempDirectory("storage-standin").toFile();
        File f = new File(dir, ++uploads + "/" + object);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        objects.put(object, f);
    }

    synchronized File get(String object) {
        return objects.get(object);
    }
}
