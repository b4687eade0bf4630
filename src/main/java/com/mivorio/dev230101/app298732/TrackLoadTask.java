package com.mivorio.dev230101.app298732;

import android.os.AsyncTask;

/**
 * The common base of the tasks that read a track's info for the track-info dialog.
 * doInBackground returns the listener call that reports the outcome; it is made on the main
 * thread, and not at all once the task is cancelled.
 */
abstract class TrackLoadTask<Params> extends AsyncTask<Params, Void, Runnable> {

    /**
     * What loading a track reports. The info tasks read no body, so they call only completed,
     * error or cancelled; started and progress belong to a transfer.
     */
    interface Listener {
        /**
         * Called only by transfers, never by the info tasks.
         */
        void started(String uri, boolean audioOnly, long bytesCached);

        void progress(String uri, long bytesCached, long streamSize, long bytesPerSec);

        /**
         * @param localFilename The file the track was saved to, or null when nothing was saved.
         * @param displayName   The artist or stream name, or null when none is known.
         * @param bitrate       In kbps, 0 when unknown.
         * @param bytesCached   The track's size in bytes, -1 when unknown.
         * @param millis        The track's duration, 0 when unknown.
         */
        void completed(String uri, String localFilename, String displayName, String contentType, int bitrate,
                       long bytesCached, long millis);

        void error(String uri, String message);

        void cancelled(String uri);
    }

    /**
     * AsyncTask skips this after a cancel and calls onCancelled instead, so a cancelled task never
     * reports completed or error.
     */
    @Override
    protected final void onPostExecute(Runnable report) {
        // doInBackground must never return null, or this throws on the main thread.
        report.run();
    }
}
