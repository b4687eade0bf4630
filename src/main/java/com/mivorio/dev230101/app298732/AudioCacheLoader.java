package com.mivorio.dev230101.app298732;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files directory into a new map, registers the map
 * with AudioCacheService under that name and broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR, and a load that the service's destruction stopped
 * CANCELLED. Every broadcast carries FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298732.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app298732.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.";

    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // A new map rather than the service's current one, so a read that throws leaves the
            // cache in use untouched. It has no eviction listener.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            // Checked after the read, so a cancelled load still reads the whole file but registers
            // nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // The map is registered before LOADED, which the cache service answers by
                // looking it up.
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        // Passed through unchanged; this service does not act on it.
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
