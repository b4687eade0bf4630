/*
 * Tests AudioCacheService and the loader, saver, updater and file-downloader services it starts,
 * with nothing on the Android side to run them. When code under test starts a service, the test
 * takes the intent from the shadow application and builds and starts that service itself in
 * runNext. A local HttpServer returns the same 5000-byte body for every path. A receiver from
 * AppHost.receive collects every cache broadcast into a list, and await polls that list while
 * idling the main looper. tearDown destroys each service made by service() and unregisters the
 * receiver.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev230101.app298732.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * 5000 bytes, all zero except index 7, which setUp sets to 7, so a file written from it can be
     * compared byte for byte.
     */
    private static final byte[] BODY = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private BroadcastReceiver receiver;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        BODY[7] = 7;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The exact length is sent, so the client gets a fixed-length body.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only the actions listed here reach the broadcasts list, so await and statuses can see
        // nothing else.
        receiver = AppHost.receive(broadcasts::add, CACHE + "STATUS_CHANGE", CACHE + "ALREADY_IN_CACHE", CACHE + "DOWNLOADED",
                CACHE + "DELETED", CACHE + "ERROR", CACHE + "LOADED", CACHE + "SAVED", P + "AudioCacheLoader.broadcast.LOADED",
                P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", P + "AudioCacheSaver.broadcast.SAVED",
                P + "AudioCacheSaver.broadcast.ERROR", P + "AudioCacheUpdater.broadcast.SAVED", P + "FileDownloader.broadcast.DOWNLOADED");
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test, so the services and the receiver leave it.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService service() {
        // Created but not started; the controller is kept so tearDown can destroy it.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private Intent next() {
        // Takes the intent off the started-services queue, so each call returns the next one once,
        // and null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    /** Plays Android's part for the next started service. */
    @SuppressWarnings("unchecked")
    private void runNext() throws Exception {
        Intent intent = next();
        // Builds the service class named in the intent and gives it create and one start command
        // with startId 1, as the system would.
        Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().startCommand(0, 1);
    }

    /** Waits for a broadcast of the action and takes it off the list. */
    private Intent await(String action) throws InterruptedException {
        // At most 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds,
        // before failing with "no" and the action.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                if (broadcast.getAction().equals(action)) {
                    // Only the first match is taken, so each await consumes one broadcast;
                    // returning right after the removal ends the loop over the list.
                    broadcasts.remove(broadcast);
                    return broadcast;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private Intent request(String action, String uri) {
        // An explicit intent naming both the cache action and AudioCacheService, with the URI
        // under the FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    private PendingIntent play() {
        // An immutable service PendingIntent for the audio PLAY action in this package; the tests
        // check only the action of the intent it starts.
        return PendingIntent.getService(app, 1, new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }

    /** Makes the key a cached entry whose file is on disk. */
    private File cached(AudioCacheService service, String key) throws Exception {
        // The key gets a generated file name and the cached flag, and BODY is written at its path;
        // mkdirs creates the cache folder first when it is absent.
        service.cacheMap.setFileName(key, service.cacheMap.generateFileName(key));
        service.setItemFlag(key, true);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        return file;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(CACHE + "STATUS_CHANGE")) {
                // STATUS extras of STATUS_CHANGE broadcasts in arrival order; unlike await, this
                // leaves them in the list.
                statuses.add(broadcast.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    /** Saves the service's cache to the file through the saver, then forgets its map. */
    private void saveAndForget(AudioCacheService service, String fileName) throws Exception {
        service.saveCache(fileName);
        runNext();
        await(CACHE + "SAVED");
        // Registering null under the file name drops the map held in memory, so a later select of
        // that name has to read the file.
        AudioCacheService.registerCacheMap(fileName, null);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplaysThenAnswersAlreadyCachedAndNeedsNetwork() throws Exception {
        AudioCacheService service = service();
        String url = base + "tone.wav";
        Intent download = request("DOWNLOAD", url);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", play());
        service.onStartCommand(download, 0, 1);
        // runNext runs the downloader the request started. The statuses then pass QUEUED,
        // DOWNLOADING and DOWNLOADED in that order, and the file sits in AudioCacheMap.directory
        // under a generated name holding BODY. The autoplay PendingIntent then starts the PLAY
        // service.
        runNext();

        assertEquals(url, await(CACHE + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File file = new File(service.getFilePath(url));
        assertEquals(AudioCacheMap.directory, file.getParent());
        assertNotEquals("tone.wav", file.getName());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(P + "audio.action.PLAY", next().getAction());

        // No runNext here: a URL already cached is answered at once with ALREADY_IN_CACHE and the
        // existing path.
        service.onStartCommand(request("DOWNLOAD", url), 0, 2);
        assertEquals(file.getPath(), await(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        // With no active network, download returns false and no service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "other.wav", false, false, null));
        assertNull(next());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        AudioCacheService service = service();
        String key = base + "a.wav";
        File file = cached(service, key);
        service.onStartCommand(request("DELETE", key), 0, 1);

        assertEquals(file.getPath(), await(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);

        // Even an item flagged cached with status DOWNLOADED is deleted and reset to READY.
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        assertTrue(service.deleteCacheItem(key));
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);

        // A delete still running when the service is destroyed ends in the map it began in
        AudioCacheMap map = service.cacheMap;
        file = cached(service, key);
        assertTrue(service.deleteCacheItem(key));
        // remove(0) takes the controller out of the list, so tearDown does not destroy it a second
        // time.
        services.remove(0).destroy();
        assertEquals(file.getPath(), await(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(map.isCached(key));
    }

    @Test
    public void saveWritesTheCacheFileOnlyIfChangedAndLoadReadsEveryEntryBack() throws Exception {
        AudioCacheService service = service();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", "c3.dat");
        service.onStartCommand(load, 0, 1);
        runNext();
        // Loading a file that does not exist answers FILE_NOT_FOUND with the file name.
        assertEquals("c3.dat", await(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", "c3.dat");
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED and no change yet, no saver is started; after an entry is added,
        // the same intent starts one.
        service.onStartCommand(save, 0, 2);
        assertNull(next());
        String key = base + "s.wav";
        service.cacheMap.setFileName(key, "s-file.wav");
        service.setItemFlag(key, true);
        // Progress 42 and PAUSED are set so the reload below can check that these fields come back
        // from the file.
        service.setProgressAndStatus(key, 42, CacheItem.Status.PAUSED);
        service.onStartCommand(save, 0, 3);
        runNext();
        assertEquals("c3.dat", await(CACHE + "SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("c3.dat").exists());

        // Without a registered map, the new service's selectCache has to start the loader to read
        // c3.dat.
        AudioCacheService.registerCacheMap("c3.dat", null);
        AudioCacheService restarted = service();
        restarted.selectCache("c3.dat", false);
        runNext();
        await(CACHE + "LOADED");
        CacheItem item = restarted.getItem(key);
        assertEquals("s-file.wav", item.localFilename);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.cached);
        assertEquals(42, item.progress);
    }

    @Test
    public void mergeFoldsTheOldCacheFileInDeletesItAndMarksItNotFound() throws Exception {
        AudioCacheService service = service();
        service.setItemStatus("old", CacheItem.Status.STOPPED);
        // "old" then exists only in the old-named file, while "new", added after the switch,
        // exists only in the current map.
        saveAndForget(service, "Audio33106_cache.dat");

        service.selectCache("audio_cache.dat", true);
        runNext();
        service.setItemStatus("new", CacheItem.Status.READY);
        Intent merge = new Intent(app, AudioCacheLoader.class);
        merge.putExtra(P + "extra.FILENAME", "Audio33106_cache.dat");
        merge.putExtra(P + "extra.MERGE_AND_DELETE", true);
        // The loader is started directly with MERGE_AND_DELETE for the old file; afterwards both
        // entries are in the map registered for audio_cache.dat.
        app.startService(merge);
        runNext();

        assertEquals("Audio33106_cache.dat", await(CACHE + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.Status.STOPPED, service.getItem("old").status);
        assertEquals(CacheItem.Status.READY, service.getItem("new").status);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio33106_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(service, "Audio33106_cache.dat"));
        // Deleting the old file may end after LOADED, so it is polled for up to 500 rounds of 10
        // ms.
        for (int i = 0; i < 500 && app.getFileStreamPath("Audio33106_cache.dat").exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("Audio33106_cache.dat").exists());
    }

    @Test
    public void downloadForACacheSwitchedAwayFromIsRecordedInItsFileByTheUpdater() throws Exception {
        AudioCacheService service = service();
        service.selectCache("a5.dat", false);
        // Drops the intent left by selecting a5.dat.
        next();
        String url = base + "late.wav";
        service.download(url, false, true, play());
        // The downloader intent is held back and run only after a5.dat has been saved, unloaded
        // and replaced by b5.dat.
        Intent download = next();
        service.saveCache("a5.dat");
        service.unloadCache("a5.dat");
        service.selectCache("b5.dat", false);
        // The first queued intent is a5's saver; the next() after its SAVED drops the intent left
        // by selecting b5.dat.
        runNext();
        await(P + "AudioCacheSaver.broadcast.SAVED");
        next();

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        await(P + "FileDownloader.broadcast.DOWNLOADED");
        // After DOWNLOADED the updater is the next service started. It records the download in
        // a5.dat rather than in the current map, which never gets the key.
        runNext();
        assertEquals(url, await(P + "AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        assertEquals(url, await(CACHE + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(P + "audio.action.PLAY", next().getAction());
        assertFalse(service.hasItem(url));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app.openFileInput("a5.dat"));
        assertTrue(saved.isCached(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
    }

    @Test
    public void aFullCacheEvictsItsLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        AudioCacheService service = service();
        service.setItemStatus("kept", CacheItem.Status.READY);
        File file = cached(service, "evicted");
        service.getItem("kept");
        // "kept" comes first and "evicted" second, and getItem("kept") then makes "evicted" the
        // least recently used. With size N, adding N-1 fillers gives N+1 entries, one over
        // capacity, so exactly "evicted" goes, with its file and a DELETED broadcast.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            service.setItemStatus("filler" + i, CacheItem.Status.READY);
        }

        Intent deleted = await(CACHE + "DELETED");
        assertEquals("evicted", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasItem("evicted"));
        assertTrue(service.hasItem("kept"));
    }

    @Test
    public void onlyADownloadThatStartsShowsTheNotificationWhichGoesWithASaveWhenItEnds() throws Exception {
        AudioCacheService service = service();
        service.selectCache("c7.dat", false);
        next();
        String key = base + "have.wav";
        cached(service, key);
        // For a key already cached, startDownload returns true but only answers ALREADY_IN_CACHE,
        // with no foreground notification.
        assertTrue(service.startDownload(key));
        await(CACHE + "ALREADY_IN_CACHE");
        assertNull(shadowOf(service).getLastForegroundNotification());

        assertTrue(service.startDownload(base + "new.wav"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runNext();
        await(CACHE + "DOWNLOADED");
        // When the new download ends, the foreground is stopped and a saver for c7.dat, the
        // selected cache, is started.
        assertTrue(shadowOf(service).isForegroundStopped());
        Intent save = next();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("c7.dat", save.getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void mergingKeepsWhicheverEntryIsCachedAndAddsTheRest() {
        AudioCacheService service = service();
        service.cacheMap.setFileName("both", "mine.wav");
        service.setItemFlag("both", true);
        service.setItemStatus("theirs", CacheItem.Status.QUEUED);
        service.setItemStatus("only", CacheItem.Status.STOPPED);
        // The current map has both cached as mine.wav, theirs QUEUED and only STOPPED. The
        // selected map has both uncached with ERROR and theirs cached as theirs.wav.
        AudioCacheMap selected = new AudioCacheMap(10, null);
        selected.setStatus("both", CacheItem.Status.ERROR);
        selected.setFileName("theirs", "theirs.wav");
        selected.setDownloaded("theirs", true);
        AudioCacheService.registerCacheMap("m.dat", selected);

        service.selectCache("m.dat", true);
        // The selected map object becomes the current one. The cached side wins each shared key,
        // so both keeps mine.wav and theirs keeps theirs.wav, and only is added unchanged.
        assertSame(selected, service.cacheMap);
        assertEquals(service.cacheMap.getDirectory() + "/mine.wav", service.getItemPath("both"));
        assertTrue(service.isCached("theirs"));
        assertEquals("theirs.wav", service.getItem("theirs").localFilename);
        assertEquals(CacheItem.Status.STOPPED, service.getItem("only").status);
    }

    @Test
    public void updaterAddsToTheFileOfAnUnloadedCacheAndSaverWithoutAMapAnswersError() throws Exception {
        AudioCacheService service = service();
        service.setItemStatus("earlier", CacheItem.Status.READY);
        saveAndForget(service, "u.dat");
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        update.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "u.dat");
        update.putExtra(P + "extra.KEY", "later");
        // Only the file name of the path is kept as localFilename, so later.wav is expected, and
        // the entry saved earlier stays in u.dat.
        update.putExtra(P + "extra.PATH", "/cache/audio/later.wav");
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        await(P + "AudioCacheUpdater.broadcast.SAVED");

        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app.openFileInput("u.dat"));
        assertTrue(saved.hasItem("earlier"));
        assertTrue(saved.isCached("later"));
        assertEquals("later.wav", saved.getItem("later").localFilename);

        // none.dat has no map registered, so the saver answers ERROR with that name.
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "none.dat");
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        assertEquals("none.dat", await(P + "AudioCacheSaver.broadcast.ERROR").getStringExtra(P + "extra.FILENAME"));
    }
}
