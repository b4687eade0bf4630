package com.mivorio.dev230101.app298732;

/**
 * The cache operations that AudioCacheService offers its clients, each on the current cache.
 */
interface AudioCacheListener {

    /**
     * Told of every change of an entry's status; file is the entry's key.
     */
    interface StatusCallback {
        /**
         * AudioCacheMap calls this only when the new status differs from the entry's old one.
         */
        void onStatusChanged(String file, CacheItem.Status status);
    }

    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.Status status);

    /**
     * Sets whether the entry's file is a finished download.
     */
    void setItemFlag(String key, boolean flag);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    /**
     * Deletes the entry's downloaded file; true when the entry was cached.
     */
    boolean deleteCacheItem(String key);

    /**
     * The entry, or an empty one for a key the cache does not hold.
     */
    CacheItem getItem(String key);

    /**
     * getItem returns an empty entry for an unknown key, so this is the way to tell a held entry
     * from a missing one.
     */
    boolean hasItem(String key);

    boolean isCached(String key);

    /**
     * The path of the entry's file in the cache directory, or "" when it has no file name.
     */
    String getFilePath(String key);

    /**
     * The path of the entry's file once it is cached, or "" before that.
     */
    String getItemPath(String key);
}
