/* Stand-in for Firebase Cloud Storage's listener of an upload's progress. */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
