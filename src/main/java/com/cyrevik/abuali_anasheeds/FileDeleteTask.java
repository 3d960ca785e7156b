/*
 * Runs one File.delete on the AsyncTask background thread and hands the boolean result to a
 * callback on the main thread.
 */
package com.cyrevik.abuali_anasheeds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then tells the callback whether
 * the file was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or a non-empty
        // directory, and that false reaches the callback.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Not called for a cancelled task, since AsyncTask then runs onCancelled instead.
        callback.onDeleted(deleted);
    }
}
