/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request
 * fetches a URI into a file through HttpDownloader while a Wi-Fi lock is held, and each stage is
 * reported as a local broadcast. onHandleIntent reads the request extras and calls download, which
 * sends DOWNLOADING and then hands HttpDownloader a ProgressListener that sends PROGRESS. Cancel
 * intents are handled on the main thread in onStartCommand, which sets the shared cancelled flags
 * that onHandleIntent and the listener read. Each broadcast carries the request's own extras plus
 * the source URI and, where known, the target path.
 */
package com.mivorio.dev230101.app298732;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for a cancel request; its FROM_URI and TIMESTAMP extras choose which download is
     * stopped.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev230101.app298732.FileDownloader.action.CANCEL";

    /**
     * Keys for intent extras, read from incoming requests and written into the outgoing
     * broadcasts.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app298732.extra.TIMESTAMP";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app298732.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app298732.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app298732.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app298732.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app298732.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app298732.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app298732.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298732.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts; each one carries CATEGORY_DEFAULT and the extras of the
     * request it reports on.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app298732.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app298732.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app298732.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev230101.app298732.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298732.FileDownloader.broadcast.ERROR";

    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent), hence volatile. fromUri and timestamp describe the download in progress,
     * so a cancel can be matched against it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set in onCreate, and every broadcast goes through it, so no broadcast can be sent before
     * onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download, so a cancel always flags the listener of the transfer in
     * progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. It returns null on
     * missing arguments or after an IOException, and in the IOException case ERROR has already
     * been broadcast. An IllegalArgumentException for an unguessable file name reaches the caller.
     */
    private File download(final String fromUri, final String toPath, final String acceptHeader,
                          final Collection<String> unacceptableMimeTypes,
                          final boolean overwrite,
                          final Intent requestIntent) {

        if (fromUri == null || toPath == null) return null;

        File toDest = new File(toPath);

        //If the toPath specifies an existing directory, generate a filename.
        if (toDest.isDirectory()) {
            final String fileName = URLUtil.guessFileName(fromUri, null, null);

            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toDest = new File(toDest, fileName);
            }
        }

        // Skips the network entirely: the existing file comes back without a DOWNLOADING broadcast
        // and without taking the Wi-Fi lock.
        if (!overwrite && toDest.exists()) return toDest;

        final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Keeps Wi-Fi powered during the transfer; the finally block releases the lock after both
        // success and error.
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so a single release frees the lock however many acquires
                // ran.
                wifiLock.setReferenceCounted(false);
                // An UnsupportedOperationException from acquire is only logged, and the download
                // goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException doNothing) {
                    doNothing.printStackTrace();
                }
            }

            final String absToPath = toDest.getAbsolutePath();
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_DOWNLOADING);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Request extras go in first, so the FROM_URI and TO_PATH values put below override
            // any keys of the same name.
            if (requestIntent != null) localIntent.putExtras(requestIntent.getExtras());

            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, absToPath);
            localBroadcastManager.sendBroadcast(localIntent);

            // Built before the transfer starts and stored in the field, so onStartCommand and
            // onDestroy can flag this transfer as cancelled.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));

            HttpDownloader.download(fromUri, toDest, acceptHeader, unacceptableMimeTypes, progressListener);

            return toDest;

        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {

            // The isHeld check keeps release from running on a lock that acquire never took.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Reached only after an IOException, whose ERROR broadcast has already gone out.
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent requestIntent) {

        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) localIntent.putExtras(requestIntent.getExtras());

        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR with the text under EXTRA_ERROR_MESSAGE; fromUri may be null when this is called
     * for invalid parameters.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent requestIntent) {

        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) localIntent.putExtras(requestIntent.getExtras());

        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Flags both the service and the current listener, so a transfer still running on the
        // worker thread sees the cancel.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was dealt with in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        // Stored in the volatile fields before the download starts so that onStartCommand can
        // compare a cancel against this request. A missing timestamp reads as 0, which turns off
        // timestamp matching.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Blocks the worker thread until the transfer finishes or fails.
        final File localCopy = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancel flag is checked before the result, so a cancel wins even when a file came
        // back. A null result without a cancel sends nothing more, because download has already
        // broadcast ERROR for an IOException.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (localCopy != null) {
            final String absToPath = localCopy.getAbsolutePath();
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_DOWNLOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) localIntent.putExtras(intent.getExtras());

            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, absToPath);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * A cancel matches when it names no URI, which stops whatever is running. It also matches when
     * it names the current URI with a timestamp no older than the current request's. Example: with
     * a current timestamp of 1000, a cancel at 900 is ignored, while 1000 or 0 matches. An empty
     * URI never matches.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean isMatch = true;

                if (cancelTimestamp != 0 && timestamp != 0) {
                    isMatch = cancelTimestamp >= timestamp;
                }

                if (cancelFromUri != null && cancelFromUri.length() == 0) {
                    isMatch = false;
                }

                if (cancelFromUri == null ||
                        (cancelFromUri.equals(fromUri) && isMatch)) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents also reach the superclass, so they are queued to onHandleIntent, which
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a PROGRESS broadcast for each callback until cancelled and hands its cancelled flag
     * back as the return value of onProgress.
     */
    final class ProgressListener implements HttpDownloader.Listener {

        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent requestIntent;

        ProgressListener(final String fromUri, final Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // At least 2 MiB, or 5% of the total once known. Example: a total of 100 MiB gives 5
            // MiB, while 10 MiB gives 2 MiB. A total of 0, before setTotalBytes runs, also gives 2
            // MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1048576);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                final Intent requestIntent = this.requestIntent;
                final Intent localIntent = new Intent();
                localIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) localIntent.putExtras(requestIntent.getExtras());

                localIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                // totalBytes stays 0 until setTotalBytes has been called.
                localIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(localIntent);
            }

            // Returns true once cancelled; from then on no more PROGRESS broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
