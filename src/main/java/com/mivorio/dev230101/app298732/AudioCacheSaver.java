package com.mivorio.dev230101.app298732;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * directory and broadcasts SAVED; no registered map or a failed write gives ERROR, and a save that
 * the service's destruction stopped before writing CANCELLED. Every broadcast carries FILENAME.
 * Started as a foreground service, it shows its notification on the "audio_cache" channel that
 * AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298732.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app298732.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification shows from creation until the service stops. AudioCacheService creates
        // the "audio_cache" channel, which on Android 8 and later has to exist before this runs.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // A missing map outranks cancellation and still gives ERROR.
        if (map != null && cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // the result stays ERROR
            }
        }
        final Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
