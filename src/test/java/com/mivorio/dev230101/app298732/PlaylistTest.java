/*
 * Tests the playlist manager service through its LOAD, EXPAND, SAVE and CANCEL intents, and tests
 * Playlist navigation and AudioItem comparison directly. The manager keeps the current playlist in
 * static state, which setUp clears and the tests set and read through static methods. run clears
 * the collected broadcasts, starts a job with a new start id and polls until a broadcast whose
 * action ends with the given suffix arrives, since the jobs finish off the main thread. The status
 * the manager stores is read back through readStatus.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String MANAGER = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev230101.app298732.PlaylistManager.extra.";
    private static final String FILE = "Audio33106_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<Audio33106_PlaylistManager> controller;
    /**
     * Incremented before each start, so every job gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() {
        AppHost.receive(broadcasts::add, MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
        controller = Robolectric.buildService(Audio33106_PlaylistManager.class).create();
        // Clears the static current playlist so nothing from an earlier test carries over.
        Audio33106_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Intent intent(String action) {
        return new Intent(MANAGER + "action." + action, null, app, Audio33106_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        // A file stamped 1000 loads under a maximum age of 0 but is STALE under one day (86400000
        // ms), so the tests pass 0 when age must not matter.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the manager with the intent and returns the broadcast that ends with the action. */
    private Intent run(Intent intent, String action) throws InterruptedException {
        // Clearing first means await only matches broadcasts from this job.
        broadcasts.clear();
        controller.get().onStartCommand(intent, 0, ++startId);
        return await(action);
    }

    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                // Matches by suffix, so "ERROR" finds the manager's broadcast.ERROR.
                // "PLAYLIST_LOADED" does not match "PLAYLIST_NOT_LOADED", because that action ends
                // in "_NOT_LOADED".
                if (broadcast.getAction().endsWith(action)) return broadcast;
            }
            Thread.sleep(10);
        }
        // Fails after about five seconds and lists what did arrive.
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    private PlaylistStatus status() {
        return Audio33106_PlaylistManager.readStatus(app);
    }

    /**
     * A playlist with an id and a repeat mode but no tracks, which an EXPAND fills from the
     * arrays.
     */
    private Playlist shell() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio33106/playlist_0";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    /** An EXPAND of the current playlist from the bundled track arrays. */
    static Intent expand(Context context) {
        return new Intent(MANAGER + "action.EXPAND", null, context, Audio33106_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio33106_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio33106_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio33106_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio33106_track_types);
    }

    private Intent expand() {
        // Adds the file name and asks for a save once expanding is done, so a PLAYLIST_SAVED
        // broadcast follows the PLAYLIST_EXPANDED.
        return expand(app).putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String text) throws Exception {
        // Writes straight into the app-private file the manager loads from.
        Files.write(app.getFileStreamPath(FILE).toPath(), text.getBytes("UTF-8"));
    }

    private String status(Intent intent, String action) throws InterruptedException {
        return run(intent, action).getStringExtra(EXTRA + "STATUS");
    }

    /** Jobs 2 and 1: the shell is expanded from the arrays and saved, then a fresh LOAD reads it. */
    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // With no current playlist there is nothing to expand, so the job ends with an ERROR
        // broadcast.
        assertEquals("ERROR_EXPANDING", status(expand(), "ERROR"));
        Audio33106_PlaylistManager.setCurrentPlaylist(shell());
        // Expansion keeps the shell's id and repeat mode, sets the folder to "Audio33106" and
        // fills in the three bundled tracks.
        assertEquals("Audio33106/playlist_0", run(expand(), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio33106_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("tone_middle.wav", expanded.getItem(1).uri);
        assertEquals("Middle tone", expanded.getItem(1).title);
        assertEquals("Audio33106", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The save runs after the expansion, and await still sees it because run cleared the list
        // only before the EXPAND.
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        // With the current playlist cleared, LOAD must read the file, and a save this recent
        // counts as FRESH under a one-day limit.
        Audio33106_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(FILE, run(load(86400000L), "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded.items, Audio33106_PlaylistManager.getCurrentPlaylist().items);
    }

    /** SAVE writes the current playlist, which loads back with its modes and current track. */
    @Test
    public void savesAndLoadsBackEqual() throws Exception {
        // Index 1 and SHUFFLE are set so the round trip can show they survive. The loaded copy is
        // a different object, yet isSameAs the saved one.
        Playlist saved = tracks(Playlist.RepeatMode.ONE_TRACK, 1);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Audio33106_PlaylistManager.setCurrentPlaylist(saved);
        run(intent("SAVE"), "PLAYLIST_SAVED");

        run(load(0), "PLAYLIST_LOADED");
        Playlist loaded = Audio33106_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != saved && loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.timestamp, loaded.timestamp);

        // With no current playlist, SAVE has nothing to write and ends with ERROR_SAVING.
        Audio33106_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", status(intent("SAVE"), "ERROR"));
    }

    /** After CANCEL, a load and an expansion end cancelled; the stored status tells. */
    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        // The file exists, so the LOAD could succeed, but the CANCEL sent just before makes it end
        // CANCELLED_LOADING. The next EXPAND ends cancelled as well.
        new Playlist.Loader(shell()).save(app, FILE);
        controller.get().onStartCommand(intent("CANCEL"), 0, ++startId);
        assertEquals("CANCELLED_LOADING", status(load(0), "ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(Audio33106_PlaylistManager.isLoadingOrExpanding(app));
        Audio33106_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals("CANCELLED_EXPANDING", status(expand(), "ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // An Expander cancelled before expand is expected to give a result whose toPlaylist() is
        // null.
        Playlist.Expander expander = new Playlist.Expander("a/b", null);
        expander.cancel();
        String[] one = {"AUDIO_FILE"};
        assertNull(expander.expand(one, one, one, one).toPlaylist());
    }

    /** Missing, unnamed, stale, empty, blank and broken files are not loaded. */
    @Test
    public void unusableFilesAreNotLoaded() throws Exception {
        // With no file yet, the load ends NOT_FOUND.
        assertEquals("NOT_FOUND", status(load(0), "PLAYLIST_NOT_LOADED"));
        // An empty file name ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(load(0).putExtra(EXTRA + "FILENAME", ""), "ERROR"));
        write("{\"type\":\"MANUAL\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"timestamp\":1000,\"items\":[{\"uri\":\"x.wav\",\"type\":\"AUDIO_FILE\"}]}");
        // A timestamp of 1000 is far older than one day, so it is STALE. The same file loads under
        // max age 0.
        assertEquals("STALE", status(load(86400000L), "PLAYLIST_NOT_LOADED"));
        run(load(0), "PLAYLIST_LOADED");
        assertEquals("x.wav", Audio33106_PlaylistManager.getCurrentPlaylist().getItem(0).uri);

        Audio33106_PlaylistManager.setCurrentPlaylist(null);
        // A file with an empty items list and a file holding only a space both count as NOT_FOUND
        // and leave the current playlist null.
        for (String text : new String[] {"{\"timestamp\":1000,\"items\":[]}", " "}) {
            write(text);
            assertEquals("NOT_FOUND", status(load(0), "PLAYLIST_NOT_LOADED"));
            assertFalse(Audio33106_PlaylistManager.isLoadingOrExpanding(app));
            assertNull(Audio33106_PlaylistManager.getCurrentPlaylist());
        }
        // Truncated JSON is reported as ERROR_LOADING, but through PLAYLIST_NOT_LOADED rather than
        // ERROR.
        write("{\"items\":");
        assertEquals("ERROR_LOADING", status(load(0), "PLAYLIST_NOT_LOADED"));
    }

    /**
     * Three tracks, the last of them a live stream, with the current index set after building. An
     * index of -1 means no track is current.
     */
    private Playlist tracks(Playlist.RepeatMode repeatMode, int current) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "playlist_0";
        builder.repeatMode = repeatMode;
        String[] files = {"a.wav", "b.wav", "http://127.0.0.1/c"};
        Playlist playlist = builder.setTracks(files, files, files, new String[] {"AUDIO_FILE", "AUDIO_FILE",
                "LIVE_STREAM"}).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    /** Where next and previous lead from the first and the last track, under each repeat mode. */
    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // For each mode, a manual next from the last track wraps to 0 and returns true only under
        // ALL_TRACKS, and previous from 0 wraps to 2 only there. End of track from index 1 stays
        // at 1 under ONE_TRACK and moves to 2 otherwise. From the last track it returns true under
        // ALL_TRACKS or ONE_TRACK. From -1 it goes to 0 in every mode.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            Playlist playlist = tracks(mode, 2);
            assertEquals(all, playlist.next(Playlist.Trigger.MANUAL));
            assertEquals(all ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.previous();
            assertEquals(all ? 2 : 0, playlist.getCurrentIndex());

            playlist = tracks(mode, 1);
            assertTrue(playlist.next(Playlist.Trigger.END_OF_TRACK));
            assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, playlist.getCurrentIndex());
            assertEquals(all || mode == Playlist.RepeatMode.ONE_TRACK,
                    tracks(mode, 2).next(Playlist.Trigger.END_OF_TRACK));

            playlist = tracks(mode, -1);
            assertTrue(playlist.next(Playlist.Trigger.END_OF_TRACK));
            assertEquals(0, playlist.getCurrentIndex());
        }
        // A playlist with no tracks cannot advance and has no folder.
        Playlist empty = new Playlist.Builder(app).build();
        assertFalse(empty.next(Playlist.Trigger.MANUAL));
        assertNull(empty.folder);
    }

    /** Items are equal field by field; isSame compares normalized addresses only. */
    @Test
    public void itemsCompareByValueAndByNormalizedAddress() {
        AudioItem item = new AudioItem("HTTP://Example.com:80/a/../b.mp3", "B", null, null, "1999", "d",
                AudioItem.Type.LIVE_STREAM);
        // Normalizing lowercases the scheme and host, drops the default port 80 and resolves
        // "/a/../b.mp3" to "/b.mp3".
        assertEquals("http://example.com/b.mp3", AudioItem.normalizeUri(item.uri));
        // Port 443 is dropped for https, and the empty path before the query becomes "/".
        assertEquals("https://example.com/?q=1", AudioItem.normalizeUri("https://EXAMPLE.com:443?q=1"));

        AudioItem retitled = new AudioItem("http://example.com/B.mp3", "other", null, null, null, null,
                AudioItem.Type.AUDIO_FILE);
        // isSame holds even though the path case (B and b), title and type differ, while equals,
        // which compares the other fields too, fails.
        assertTrue(AudioItem.isSame(item, retitled));
        assertNotEquals(item, retitled);
        // The empty item and the same address on port 8080 are not the same item.
        assertFalse(AudioItem.isSame(item, AudioItem.empty()) || AudioItem.isSame(item, new AudioItem(
                "http://example.com:8080/b.mp3", "B", null, null, "1999", "d", AudioItem.Type.LIVE_STREAM)));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 lets createFromParcel read back what writeToParcel wrote, and the copy
        // must equal the original field by field.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertTrue(copy.isRemote() && copy.type.isLiveStream() && !copy.isAsset());
    }
}
