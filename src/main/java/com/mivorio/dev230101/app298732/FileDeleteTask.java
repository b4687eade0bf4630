package com.mivorio.dev230101.app298732;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether every one
 * was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteResult {
        void onResult(boolean deleted);
    }

    private final FileDeleteResult result;

    FileDeleteTask(FileDeleteResult result) {
        this.result = result;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all reports true.
        boolean deleted = true;
        for (String path : paths) {
            // Uses &= rather than && so every path is still tried after one fails to delete.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread with the result of doInBackground.
        result.onResult(deleted);
    }
}
