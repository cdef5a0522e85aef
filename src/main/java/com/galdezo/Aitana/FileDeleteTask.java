/*
 * Deletes the paths passed to execute on AsyncTask's background thread, then passes the combined
 * result to the callback on the main thread. When the callback is null, the result is dropped.
 */
package com.galdezo.Aitana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells its callback on the main thread whether they
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread once the deletion is over.
     */
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True when every path given was a file and is deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts false when no paths are given, so an empty call reports failure. The
        // non-short-circuit &= still tries every path after one fails: with two paths whose first
        // is missing, the second is still deleted and the result is false.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
