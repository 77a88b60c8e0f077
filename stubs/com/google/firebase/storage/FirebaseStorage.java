/*
 * Stand-in for Firebase Cloud Storage, whose Android library isn't served and whose cloud can't be
 * had here: objects are files under a local folder, the system property firebase.storage.dir or
 * else firebase-storage in the temporary folder.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath())));
    }
}
