/*
 * Deletes each given path in doInBackground and hands the combined result to its callback in
 * onPostExecute.
 */
package com.tormeren.ozuna_piano_music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result is true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file counts as gone if delete succeeds or it no longer exists, so a missing path
            // doesn't fail. The &= keeps false once any path fails, yet the rest are still tried.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
