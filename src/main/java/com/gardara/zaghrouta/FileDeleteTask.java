/*
 * Runs File.delete for one path on an AsyncTask worker and hands the boolean result to a callback
 * on the main thread; AudioCacheMap uses it for the files of evicted items.
 */
package com.gardara.zaghrouta;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells a callback of the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told of the result of a deletion. */
    public interface DeleteCallback {
        /**
         * Called on the main thread once the deletion has ended.
         * @param success true if the file was deleted
         */
        void onDeleted(boolean success);
    }

    /** Callback told of the result. */
    private final DeleteCallback callback;

    /** Creates a task that tells {@code callback} of the result. */
    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** Deletes the file at the first path, on a background thread. */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file is missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    /** Passes the result to the callback, on the main thread. */
    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
