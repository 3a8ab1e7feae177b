/*
 * Deletes the file at the first path passed to execute() on the AsyncTask background thread, then
 * gives the callback the result of File.delete() on the main thread.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
