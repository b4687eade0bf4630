package com.mivorio.dev230101.app298732;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records the download of KEY into PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the cache service's current one: the entry is cached, DOWNLOADED and named after
 * PATH's file. The map registered under that name is updated when there is one, so a later
 * switch to it keeps the download; otherwise the file is read (a missing file starts empty). Then
 * the file is written and SAVED broadcast; a failure gives ERROR and a stop by the service's
 * destruction CANCELLED. Every broadcast echoes the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service, it shows its notification on the
 * "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app298732.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app298732.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app298732.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app298732.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            // The registered map is updated in memory as well as on disk; a map read here is
            // dropped after the write.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // Entries evicted from this map still have their files deleted, but no listener
                // hears of it.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A cache never saved starts empty.
                }
            }
            // Only the file's name is kept; filePath later joins it to AudioCacheMap.directory, so
            // PATH should lie in that directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Set last, so a status callback on a registered map fires once the entry is already
            // cached and named.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancelled update still leaves a registered map changed; only the file write is
            // skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, the cache file name included, so receivers can match
        // the broadcast to their request.
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
