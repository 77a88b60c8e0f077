/*
 * Stand-in for Firebase Cloud Storage's upload: StorageReference.putFile has already copied the
 * file; on the main looper after the call returns this reports the progress and the success, or
 * the failure, to the listeners added by then.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class UploadTask {

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }

    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(final TaskSnapshot snapshot, final Exception error) {
        // Posted once to the main looper, so listeners added after it has run are never called,
        // unlike Firebase tasks, which also call listeners added after completion; progress is
        // reported only once, just before success, and never on failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (error != null) {
                    for (OnFailureListener listener : failureListeners) {
                        listener.onFailure(error);
                    }
                    return;
                }
                for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                    listener.onProgress(snapshot);
                }
                for (OnSuccessListener<? super TaskSnapshot> listener : successListeners) {
                    listener.onSuccess(snapshot);
                }
            }
        });
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }
}
