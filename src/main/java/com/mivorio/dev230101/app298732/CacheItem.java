package com.mivorio.dev230101.app298732;

/**
 * One entry of the audio cache: the name of its file in the cache directory, whether that file is
 * a finished download (cached), the entry's status and its progress.
 */
final class CacheItem {

    enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * False until the file in localFilename is a finished download.
     */
    boolean cached;
    /**
     * Starts as an empty name rather than null.
     */
    String localFilename = "";
    Status status = Status.NONE;
    int progress;

    /**
     * A new entry with no file and status NONE, standing for a key that the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
