/*
 * Runs an Android service that keeps a map of audio items keyed by source URI, starts downloads
 * into that map's directory, and writes or reads the map through separate saver, loader and
 * updater services. Callers reach it with start intents handled in onStartCommand or through the
 * binder, and it answers with local broadcasts. The helper services report back with local
 * broadcasts, which four inner receivers turn into map updates, outgoing broadcasts and changes to
 * pendingDownloads, activeDownloads, saveFileName and loadFileName. Maps are handed to other
 * components by file name through a static registry. A save is started when lastModifiedTime is
 * newer than lastSavedTime.
 */
package com.mivorio.dev230101.app298732;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current map is cacheMap and its cache file name is currentFileName. Most item accessors
 * delegate to cacheMap and fall back to empty values when it is null, which is the case after
 * unloadCache or onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Package-visible accessor for the capacity that this class passes when it constructs a map.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Capacity argument given to each AudioCacheMap built in this class: at the field initializer,
     * in onCreate and in selectCache.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Called by a map when it evicts an entry. deleted reports whether the entry's file was
     * removed, which leads to a DELETED broadcast with key and path, or else to an ERROR broadcast
     * whose message names the path that could not be deleted.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map that accessors and receivers work on. onCreate replaces it when it is null or the
     * EMPTY instance, and unloadCache and onDestroy set it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the current map belongs to; empty means none. SAVE_CACHE and
     * LOAD_CACHE fall back to it, downloads stamp it into their intent, and the receivers compare
     * against it to decide whether a reply belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Name of the save this service started and has not yet heard back about. startSaver refuses a
     * second save of the same name, and the saver receiver reacts only to replies carrying this
     * name.
     */
    private String saveFileName;
    /**
     * Stamped by statusCallback and by loads. isModified compares it with lastSavedTime, which the
     * saver receiver stamps on SAVED; both start at 0, so a fresh service counts as unmodified.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Name of the load in flight. loadCache skips a request for the same name until a loader reply
     * clears it.
     */
    private String loadFileName;
    /**
     * A load held back until the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then empties it.
     */
    private String pendingLoadName = "";
    
    /**
     * Optional extra observer, told of each status change after the broadcast when it is set.
     */
    private AudioCacheListener.StatusCallback statusListener;
    /**
     * Installed on whichever map is current. Each status change counts as a modification, so a
     * later saveIfChanged starts a save. The change is sent out as STATUS_CHANGE with the status
     * enum name and the item key.
     */
    private AudioCacheListener.StatusCallback statusCallback = new AudioCacheListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app298732.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app298732.extra.FILE", file);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(file, status);
            }
        }
    };
    /**
     * Each receiver is registered in onCreate and unregistered and nulled in onDestroy; the null
     * checks keep it to one registration per receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs whose download this service is following. ArraySet keeps one entry per URI. The
     * set is nulled once empty, and isDownloading treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads not yet finished. Each finish path decrements it; at zero it is
     * clamped, a save runs if needed and the foreground state ends with its notification removed.
     * Example: two downloads give 2, the first DOWNLOADED leaves 1 and keeps the notification, and
     * the second reaches 0 and stops it.
     */
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver registers or any broadcast is sent below.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.getString(R.string.audio_manager_notification_channel);
            // Low importance, so download progress appears without sound; the id
            // "audio_cache" must match the builder channel.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Runs only when the map is null or the EMPTY instance. Either way statusCallback is
        // attached afterwards, so changes to the map reach this service.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.evictionListener);
        }
        this.cacheMap.statusCallback = this.statusCallback;
        // Subscribes to the five FileDownloader broadcasts handled by FileDownloaderReceiver.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev230101.app298732.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev230101.app298732.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev230101.app298732.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev230101.app298732.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev230101.app298732.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev230101.app298732.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev230101.app298732.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev230101.app298732.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // A newly registered saver receiver starts with no save in flight.
                this.saveFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev230101.app298732.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev230101.app298732.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev230101.app298732.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no helper reply changes state while the service tears down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saveFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because it saves the current map under
        // currentFileName. saveFileName was cleared above, so this save starts even if one for the
        // same name is still running, and its reply is no longer received.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // Detaches both listeners, so the map, which may stay in the static registry, no
            // longer calls back into this destroyed service.
            this.cacheMap.statusCallback = null;
            this.cacheMap.evictionListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START skips every branch and SET_ITEM matches none of them, so both do nothing beyond
        // keeping the service started.
        if (!action.equals("com.mivorio.dev230101.app298732.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev230101.app298732.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the current file. If both are
                // empty, startSaver returns without saving.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // ONLY_IF_CHANGED defaults to false, so the save runs unconditionally unless the
                // flag makes it depend on isModified.
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.ONLY_IF_CHANGED", false) || isModified()) {
                    this.saveCache(fileName);
                }
            } else if (action.equals("com.mivorio.dev230101.app298732.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // loadCache ignores an empty name and a name that is already loading.
                this.loadCache(fileName);
            } else if (!action.equals("com.mivorio.dev230101.app298732.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev230101.app298732.AudioCache.action.DOWNLOAD")) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FROM_URI");
                    // OVERWRITE and AUTOPLAY default to false when absent, and AUTOPLAY_INTENT may
                    // be null.
                    this.download(fromUri, intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev230101.app298732.AudioCache.action.DELETE")) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FROM_URI");
                    this.deleteCacheItem(fromUri);
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download. Repeated startForeground calls with the same id
     * update one notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Publishes a map under a cache file name, so components given only the name can fetch it with
     * getCacheMap. A null map removes the entry, a null or empty name is ignored, and a second
     * call with the same name replaces the first map.
     */
    public static void registerCacheMap(String fileName, final AudioCacheMap audioCacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (AudioCacheService.cacheMaps == null) {
            // Created lazily. ConcurrentHashMap rejects null keys and values, which the checks
            // above and below keep out.
            AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (AudioCacheService.cacheMaps != null) {
            // A null map is turned into a removal, because put would reject a null value.
            if (audioCacheMap != null) {
                AudioCacheService.cacheMaps.put(fileName, audioCacheMap);
            } else {
                AudioCacheService.cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Static, so registrations outlive a single service instance. Entries leave through
     * registerCacheMap with a null map or after a merge-and-delete load.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name, before anything was registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap audioCacheMap = null;
        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
            audioCacheMap = AudioCacheService.cacheMaps.get(fileName);
        }
        return audioCacheMap;
    }

    /**
     * Reads the flag that markNotFound stored for this cache file in the private AudioCacheService
     * preferences; an empty name gives false without reading them. Example: after
     * markNotFound(context, "a"), the key notfound_a holds true and this returns true.
     */
    static boolean isNotFound(final Context context, final String fileName) {
        boolean notFound = false;
        if (fileName.length() <= 0) {
            return notFound;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * Sets the not-found flag for a cache file. apply updates the in-memory preferences at once
     * and writes to disk asynchronously, so a following isNotFound in the same process already
     * sees true.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + fileName, true);
                edit.apply();
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveCache(final String fileName) {
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * Called when the last active download ends and on destroy. It saves under currentFileName
     * only when a status change or load has happened since the last confirmed save.
     */
    private void saveIfChanged() {
        if (this.isModified()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Skips a null or empty name, a null map, and a name whose save is still in flight. The map is
     * registered under the name before the saver starts, since the intent carries only the name,
     * and saveFileName is set so the saver receiver recognises the reply. On Android O and later,
     * ContextCompat uses startForegroundService here.
     */
    private void startSaver(String fileName, final AudioCacheMap audioCacheMap) {
        if (fileName == null || fileName.length() <= 0 || audioCacheMap == null || fileName.equals(saveFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(fileName, audioCacheMap);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FILENAME", fileName);
        saveFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Reports that a download request was answered from an existing file, giving the source URI
     * and the file path.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    /**
     * Example: a status change at time 5000 after a save confirmed at 4000 gives true. Once SAVED
     * arrives at 6000 it gives false until the next change or load.
     */
    private boolean isModified() {
        return this.lastModifiedTime > this.lastSavedTime;
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that carry no text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and for cancelled loads; FILENAME tells which cache file was
     * affected.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file or after a merge-and-delete load, with the
     * loaded file's name.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app298732.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so later setContentText and setProgress calls change the same builder
     * and keep whatever they set last. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string when there is no current map.
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    @Override
    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * The flag is passed to the map's setDownloaded.
     */
    @Override
    public final void setItemFlag(final String key, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    @Override
    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(final String key, final int progress, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Shortcut for a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(final String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, was answered from an existing cached file, or
     * a FileDownloader was started. It returns false when there is no map, the URI is null or
     * empty, or NetworkChecker reports no network. A cached entry whose file is missing is
     * downloaded again.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        final boolean downloading = this.isDownloading(fromUri);
        if (downloading) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an existing cached file is reused: its status becomes READY and
            // ALREADY_IN_CACHE reports it, and the download counters stay untouched.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists, and its result is not
                // checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new file name is generated and stored in the map before the path is read, so
                // TO_PATH points at that name.
                final String fileName = cacheMap.generateFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev230101.app298732.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev230101.app298732.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download, so its replies can be
                // matched against currentFileName later, even after another cache has been
                // selected.
                intent.putExtra("com.mivorio.dev230101.app298732.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev230101.app298732.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev230101.app298732.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev230101.app298732.extra.UNACCEPTABLE_MIME_TYPES", list);
                // Only a download that really starts is counted and shows the foreground
                // notification, so its end always takes both away again.
                this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                // The downloader is started with startService. The URI is then recorded as
                // pending, so a repeated request returns early at the top.
                this.startService(intent);
                this.addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the map registered under the name current. If none is registered, a new empty map is
     * made current, registered, and a load of the file is started; its LOADED reply comes back
     * here with merge set. If one is registered, it gets this service's listeners, and with merge
     * the previous current map is passed to its merge before it becomes current. The parameter
     * shadows the field, which is assigned at the end.
     */
    final void selectCache(String currentFileName, final boolean merge) {
        AudioCacheMap map = getCacheMap(currentFileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.evictionListener);
            cacheMap.statusCallback = statusCallback;
            AudioCacheService.registerCacheMap(currentFileName, cacheMap);
            loadCache(currentFileName);
        }
        else {
            map.evictionListener = evictionListener;
            map.statusCallback = statusCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        this.currentFileName = currentFileName;
    }

    /**
     * Lets go of the named cache when it is the current one. Its registration stays, so a save
     * already started for it still finds its map.
     */
    final void unloadCache(String fileName) {
        // Only the current name is acted on. Afterwards the accessors give empty results and new
        // downloads are refused until selectCache runs again.
        if (cacheMap != null && fileName != null && fileName.equals(currentFileName)) {
            cacheMap.statusCallback = null;
            cacheMap.evictionListener = null;
            cacheMap = null;
            currentFileName = "";
        }
    }

    @Override
    public final boolean deleteCacheItem(final String key) {
        // Returns false with no map, an empty key, no network according to NetworkChecker, or an
        // uncached key. Otherwise it returns true, even before the asynchronous deletion has
        // finished or when the path is empty.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is removed off the main thread; the entry is only marked not
                    // downloaded after deletion succeeds, in the map it was deleted from.
                    final AudioCacheMap map = cacheMap;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteResult() {
                        @Override
                        public final void onResult(final boolean deleted) {
                            if (deleted) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once without a deletion
                    // task.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // With no current map, CacheItem.empty() is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(key);
        }
        return path;
    }

    @Override
    public final String getItemPath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getItemPath(key);
        }
        return path;
    }

    /**
     * The parameter shadows the pendingLoadName field. A name equal to loadFileName is ignored
     * until a loader reply clears loadFileName, so repeated requests start one loader. The loader
     * answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
     */
    final void loadCache(String pendingLoadName) {
        if (pendingLoadName == null || pendingLoadName.length() <= 0) {
            return;
        }
        if (!pendingLoadName.equals(loadFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev230101.app298732.extra.FILENAME", pendingLoadName);
            loadFileName = pendingLoadName;
            startService(intent);
            // A waiting load for the same name is now being served, so the saver receiver will not
            // start it a second time.
            if (pendingLoadName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Adding a URI that is already present changes nothing, so a URI stays in the set once even if
     * DOWNLOADING arrives after download has added it.
     */
    private void addPendingDownload(final String item) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(item);
    }

    /**
     * A null set, a null key or an unknown key gives false.
     */
    final boolean isDownloading(final String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Turns FileDownloader replies into map updates and AudioCache broadcasts. A reply whose
     * AUDIO_CACHE_FILENAME matches currentFileName is handled fully. Other replies change the
     * current map only when it has the URI, and a finished one is also passed to AudioCacheUpdater
     * for its own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.AUDIO_CACHE_FILENAME");
            // current is false when the reply lacks the cache name or the download was started for
            // another cache file.
            final boolean current = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.mivorio.dev230101.app298732.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FROM_URI");
                // The URI is added to pendingDownloads again, so isDownloading reports true for it
                // from now on, and the event is forwarded as an AudioCache DOWNLOADING broadcast.
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev230101.app298732.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.mivorio.dev230101.app298732.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.TO_PATH");
                        // The status change goes through statusCallback, which stamps
                        // lastModifiedTime, so the save at the end of the last download includes
                        // this result.
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A download of another cache file is autoplayed and announced once, on
                        // the updater's SAVED reply.
                        if (current && intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // tracked decides whether this reply counts down activeDownloads: it is
                        // true for the current cache or for a URI still pending. Example: a
                        // download for another cache file whose URI is in this map and pending is
                        // counted down here, and the later updater SAVED then only broadcasts
                        // DOWNLOADED.
                        boolean tracked = current;
                        if (!tracked && AudioCacheService.this.isDownloading(fromUri)) {
                            tracked = true;
                        }
                        // The URI is removed even when the reply is untracked, and an emptied set
                        // becomes null.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (current) {
                            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        }
                        if (tracked) {
                            --AudioCacheService.this.activeDownloads;
                            // Clamped at zero, so extra replies cannot drive the counter negative.
                            // The last finished download starts a save if needed, ends the
                            // foreground state and removes the notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    if (!current) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.TO_PATH");
                        // Needs a cache name, a URI and a target path. The downloader's extras are
                        // copied into the updater intent, and KEY and PATH are added next to them.
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updaterIntent = new Intent("com.mivorio.dev230101.app298732.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev230101.app298732.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev230101.app298732.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev230101.app298732.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev230101.app298732.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0. Both are cast to int for the notification
                    // progress bar.
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app298732.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app298732.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.TO_PATH");
                    // show only the file name part of the target path
                    String fileName = "";
                    if (toPath != null) {
                        // Takes the text after the last '/', or after the last '\' when there is
                        // no '/'. Example: "/data/cache/track7.mp3" gives "track7.mp3", and a path
                        // with no separator is shown whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        fileName = toPath;
                        if (index >= 0) {
                            fileName = toPath.substring(index + 1);
                        }
                    }
                    // Uses the id of the foreground notification, so the progress updates that
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build());
                }
            }
            else if ("com.mivorio.dev230101.app298732.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // The status is set for any reply whose URI the map has, but the counters
                    // change only for the current cache or a pending URI.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (current || AudioCacheService.this.isDownloading(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev230101.app298732.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A missing or empty message falls back to the generic ERROR broadcast with an
                    // empty FILE.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (current || AudioCacheService.this.isDownloading(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, acting only on the name held in saveFileName so that
     * replies for other saves are ignored. Each outcome clears saveFileName, which allows the next
     * save of that name, and then starts any load waiting in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app298732.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.saveFileName)) {
                    // Marks the map as saved; isModified stays false until the next status change
                    // or load stamps lastModifiedTime again.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev230101.app298732.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev230101.app298732.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.saveFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app298732.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.saveFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saveFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app298732.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.saveFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saveFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A normal LOADED makes the loaded file's map current, and
     * one flagged MERGE_AND_DELETE folds another cache file into the current map and retires that
     * file. The other outcomes report an error or cancellation for the load held in loadFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // merges the loaded cache into the current one, then deletes its file and forgets it
                        mergeBlock: {
                            // Skipped when the name is the current file or nothing is registered
                            // under it. merged then stays false and nothing is broadcast.
                            if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                                final AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                                if (loadedMap != null) {
                                    if (loadedMap != null) {
                                        loadedMap.evictionListener = AudioCacheService.this.evictionListener;
                                        loadedMap.statusCallback = AudioCacheService.this.statusCallback;
                                        // The previous current map is passed to the loaded map's
                                        // merge. The loaded map then becomes current and is
                                        // registered under the current file name, replacing the
                                        // previous map there.
                                        if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                            loadedMap.merge(AudioCacheService.this.cacheMap);
                                        }
                                        AudioCacheService.this.cacheMap = loadedMap;
                                        AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The file is deleted off the main thread,
                                    // and the result is ignored.
                                    final File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                                    final String absolutePath = fileStreamPath.getAbsolutePath();
                                    if (fileStreamPath.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteResult() {
                                            @Override
                                            public final void onResult(final boolean deleted) {
                                            }
                                        }).execute(absolutePath);
                                    }
                                    // The name is flagged as not found and dropped from the
                                    // registry, so afterwards isNotFound reports true and
                                    // getCacheMap returns null for it.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                    merged = true;
                                    break mergeBlock;
                                }
                            }
                            merged = false;
                        }
                        if (merged) {
                            // Stamping lastModifiedTime makes the merged map count as unsaved.
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A normal LOADED is used only when it is for the current file. selectCache
                    // then finds the registered map and passes the previous current map to its
                    // merge.
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.selectCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        // The load counts as a modification, so the next saveIfChanged writes the
                        // map back. loadFileName is cleared last, so the same file can be loaded
                        // again.
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadFileName = "";
                }
            }
            else if ("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only flagged as not found:
                // nothing is broadcast and loadFileName is left as it is.
                if (intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadFileName = "";
                }
            }
            else if ("com.mivorio.dev230101.app298732.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored.
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished for another cache file. SAVED
     * autoplays when asked and broadcasts DOWNLOADED. The counters change only for URIs that are
     * still pending, because the downloader receiver has already removed the pending URIs it
     * handled.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app298732.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Still pending means the downloader receiver did not count this download
                    // down, which happens when the current map lacked the URI, so it is counted
                    // down here.
                    if (AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app298732.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.KEY");
                // A cancellation or error only releases the bookkeeping for a pending URI; nothing
                // is broadcast.
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app298732.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
