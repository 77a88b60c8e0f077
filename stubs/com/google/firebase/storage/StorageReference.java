/*
 * Stand-in for Firebase Cloud Storage's reference to one object, a file under the local storage
 * folder of FirebaseStorage.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /**
     * Copies the content at uri into this object's file; the task reports the result on the main
     * looper once the caller has added its listeners.
     */
    public UploadTask putFile(Uri uri) {
        try {
            // The application's resolver, as Firebase's own client takes it from the app it starts in.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            file.getParentFile().mkdirs();
            // The copy finishes before putFile returns, whereas Firebase uploads in the background
            // after the call returns.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask(new UploadTask.TaskSnapshot(Uri.fromFile(file)), null);
        } catch (Exception e) {
            return new UploadTask(null, e);
        }
    }
}
