package com.mivorio.dev230101.app298732;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one CacheItem per key (a track's address), kept in least recently used order.
 * Past its max size, a number of entries, the least recently used entries are dropped, their files
 * deleted and each reported to the eviction listener. The setters create a missing entry. The
 * loader, saver and updater use a map on their own threads, so its methods are synchronized.
 */
final class AudioCacheMap {

    interface EvictionListener {
        /**
         * deleted is false when the entry's file is still on disk after the attempt.
         */
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * The shared map that holds nothing: its max size is 0.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloaded files go; MivorioApplication sets it when the app starts.
     */
    static String directory = "";

    AudioCacheListener.StatusCallback statusCallback;
    EvictionListener evictionListener;
    private final int maxSize;
    /**
     * Access order (the true argument) makes every get and put move the entry to the end, so the
     * eldest is the least recently used. containsKey does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put of a new key, and at most one entry goes per put, so the size
            // never exceeds maxSize. With maxSize 0, as in EMPTY, the new entry itself is dropped
            // at once, and the setters change an item the map no longer holds.
            if (size() <= maxSize) {
                return false;
            }
            final String path = filePath(eldest.getValue());
            final File file = new File(path);
            // True when there was no file name or no file, so the listener hears false only when a
            // delete failed.
            final boolean deleted = path.length() == 0 || !file.exists() || file.delete();
            if (evictionListener != null) {
                evictionListener.onEvicted(eldest.getKey(), path, deleted);
            }
            // The entry is dropped even when its file could not be deleted.
            return true;
        }
    };

    AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A new file name for the key's download: a random UUID before the name that the address
     * suggests, so no two downloads share a file.
     */
    String generateFileName(String key) {
        // Example: an address ending in /song.mp3 gives "<random UUID>-song.mp3".
        return UUID.randomUUID() + "-" + URLUtil.guessFileName(key, null, null);
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry, or an empty one for a key the map does not hold.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // The empty entry is not added, so asking for an unknown key neither creates it nor evicts
        // another.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The path of the entry's file in the cache directory, or "" when it has no file name.
     */
    synchronized String getFilePath(String key) {
        return filePath(getItem(key));
    }

    /**
     * The path of the entry's file once it is cached, or "" before that.
     */
    synchronized String getItemPath(String key) {
        // An entry with a file name that is not yet cached, such as a download in progress, gives
        // "".
        return isCached(key) ? getFilePath(key) : "";
    }

    /**
     * The status callback hears only of a status that differs from the entry's old one.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        // item creates a missing entry, which can evict the least recently used one.
        final CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).localFilename = fileName;
    }

    /**
     * Folds the other map's entries into this one. An entry of the other map replaces this map's
     * entry for the same key unless only this one is cached, so a downloaded file is not forgotten.
     */
    void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and applied under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        final ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem from = entry.getValue();
                final CacheItem own = items.get(entry.getKey());
                // Cases: own cached and other not cached keeps own; both cached takes the other's;
                // own missing or not cached takes the other's.
                if (own == null || from.cached || !own.cached) {
                    // Fields are copied into this map's own entry, so later changes to either map
                    // stay separate.
                    final CacheItem item = item(entry.getKey());
                    item.cached = from.cached;
                    item.localFilename = from.localFilename;
                    item.status = from.status;
                    item.progress = from.progress;
                }
            }
        }
    }

    /**
     * Writes the entry count, then per entry, least recently used first: key, file name, status,
     * flag (cached) and progress.
     */
    synchronized void write(OutputStream out) throws IOException {
        // The caller's stream is not closed here; flush pushes the buffered bytes into it.
        final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // writeUTF takes at most 65535 encoded bytes; a longer key or file name makes the
            // write throw an IOException.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.localFilename);
            // Stored by constant name, so renaming a Status constant stops older files from
            // reading.
            data.writeUTF(item.status.name());
            data.writeBoolean(item.cached);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the entries that write wrote, keeping their order.
     */
    synchronized void read(InputStream in) throws IOException {
        // The buffer may read ahead, so the stream should hold nothing after the map's bytes.
        final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Entries come back least recently used first, so the recency order survives a round trip.
        // An existing key is updated in place, and a count above maxSize evicts the first ones
        // read.
        for (int count = data.readInt(); count > 0; count--) {
            final CacheItem item = item(data.readUTF());
            item.localFilename = data.readUTF();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.cached = data.readBoolean();
            item.progress = data.readInt();
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static String filePath(CacheItem item) {
        // Uses the static directory at call time, so an entry's path follows a later change of
        // directory.
        return item.localFilename.length() > 0 ? new File(directory, item.localFilename).getPath() : "";
    }
}
