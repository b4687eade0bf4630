/*
 * Tests AudioService by sending it start intents the way the screen and the ad helper send them,
 * then checking its getters and the broadcasts AppHost.receive collects. setUp binds a
 * SoundboardService as the screen binds it and takes the AudioService from the returned binder,
 * and every test drives that one instance. ShadowMediaPlayer reports every source as 10 seconds
 * long, so idle(10000) carries a track to its end. Each service a test builds goes into
 * controllers so tearDown destroys it. Work done by the playlist manager's thread is awaited by
 * polling, while main-looper work is run with idle.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the intent extra keys the service reads and puts on its broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app298732.extra.";
    /**
     * Prefix for the broadcast actions the service sends.
     */
    private static final String BROADCAST = "com.mivorio.dev230101.app298732.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order, which lets last() find the latest one of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source (asset descriptors and http addresses) plays for 10 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Only these six actions are captured, so last() returns null for any other action.
        AppHost.receive(broadcasts::add, BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR", BROADCAST + "PAUSED");
        // Bound as the screen binds it
        Intent start = new Intent("com.mivorio.dev230101.app298732.soundboard.action.START", null, app,
                SoundboardService.class).putExtra(EXTRA + "PLAYER_TYPE", 1);
        // create() runs onCreate only and never delivers the START intent as a command, so the
        // service begins with nothing playing.
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class, start).create();
        controllers.add(controller);
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
        // This is the AudioService instance the screen works with, and every test sends its
        // commands to it.
        service = (AudioService) binder.serviceReference.get();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            // Destroying every controller keeps services and their players from running on into
            // the next test.
            controller.destroy();
        }
    }

    /**
     * Uses each file name as the uri, title and description of its track and gives every track the
     * type AUDIO_FILE. Cloning the array only sizes the types array: two files give {"AUDIO_FILE",
     * "AUDIO_FILE"}. The id matches the one the PLAY intent in
     * playsATrackOfAPlaylistThatIsLoadedFirst names.
     */
    private Playlist playlist(Playlist.RepeatMode repeatMode, String... files) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio33106/playlist_0";
        builder.repeatMode = repeatMode;
        String[] types = files.clone();
        Arrays.fill(types, "AUDIO_FILE");
        return builder.setTracks(files, files, files, types).build();
    }

    private Playlist tones(Playlist.RepeatMode repeatMode) {
        return playlist(repeatMode, "tone_low.wav", "tone_middle.wav", "tone_high.wav");
    }

    /** Starts the target with the action as the screen or the ad helper does. */
    private void send(AudioService target, String action, int index, AudioItem item) {
        Intent intent = new Intent(action, null, app, target.getClass()).putExtra(EXTRA + "PLAYER_TYPE", 1)
                .putExtra(EXTRA + "AUDIO_ITEM", item);
        // A negative index leaves TRACK_INDEX off the intent entirely. The idle(0) after the call
        // runs the main-looper tasks the command posts, so state and broadcasts are in place
        // before the caller asserts.
        target.onStartCommand(index < 0 ? intent : intent.putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private void send(String action, int index) {
        send(service, action, index, null);
    }

    /**
     * Advances Robolectric's main-looper clock by millis and runs everything that falls due in
     * that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scans every broadcast so the latest match wins, and returns null if none has that action.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) found = intent;
        }
        return found;
    }

    private String playing() {
        // Returns null whenever nothing plays, so a comparison with a file name also fails when
        // the player is paused or stopped.
        return service.isPlaying() ? service.getCurrentItem().uri : null;
    }

    /** Lets the playlist manager's thread and the main looper run until the service plays the file. */
    private void awaitPlaying(String file) throws InterruptedException {
        // Makes at most 500 rounds of 10 ms, about five seconds, because the file is loaded or
        // expanded on another thread and its result reaches the service through the main looper.
        for (int i = 0; i < 500 && !file.equals(playing()); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(file, playing());
    }

    /** The screen's play, pause, next, previous and stop, on assets and a stream. */
    @Test
    public void playsThePlaylistAsTheScreenAsks() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, "tone_low.wav", "tone_high.wav", "http://127.0.0.1/live"));
        // The position is -1 before any track has played.
        assertEquals(-1, service.getCurrentPosition());
        // Index 1 of the playlist built above is tone_high.wav.
        send(service.getPlayAction(), 1);
        assertEquals("tone_high.wav", playing());
        assertEquals("tone_high.wav", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        assertEquals("PLAYING", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(1, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(last("TRACK_CHANGED") != null && last("NOW_PLAYING_TEXT_CHANGED") != null);
        // Moving the clock 1.5 seconds ahead should yield a position broadcast of at least 1000
        // ms.
        idle(1500);
        assertTrue(last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 1000);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Next moves from index 1 to the http address, which counts as streaming even though its
        // type is AUDIO_FILE.
        send(service.getNextAction(), -1);
        assertEquals("http://127.0.0.1/live", playing());
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals("tone_high.wav", playing());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Stop keeps the current track but reports position -1, and only clearCurrentTrack drops
        // the track.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        service.clearCurrentTrack();
        assertFalse(service.hasCurrentTrack());

        // A track that cannot be opened stops the player and says why
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, "missing.wav"));
        // The test expects a track that cannot be opened to leave the service stopped and to send
        // an ERROR broadcast that names the file.
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play missing.wav", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /** The end of a track, and a manual next, under each repeat mode. */
    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Under ONE_TRACK the end of the last track plays it again, but a manual next from it
        // stops playback.
        service.setPlaylist(tones(Playlist.RepeatMode.ONE_TRACK));
        send(service.getPlayAction(), 2);
        idle(10000);
        assertEquals("tone_high.wav", playing());
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());

        // Under ALL_TRACKS the end of index 2 wraps to index 0, and previous from 0 wraps back to
        // 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        send(service.getPlayAction(), 2);
        idle(10000);
        assertEquals("tone_low.wav", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("tone_high.wav", playing());

        // Under OFF the end of index 1 moves on to index 2, and the end of that last track stops
        // the player.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        idle(10000);
        assertEquals("tone_high.wav", playing());
        idle(10000);
        assertTrue(service.isStopped());
    }

    /** The ad helper pauses the screen's playback through AudioService and resumes it. */
    @Test
    public void pausesForAnAdAndResumesTheSameItem() {
        service.setPlaylist(tones(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        // A second AudioService, built without an intent, takes the ad helper's place and receives
        // the helper's actions.
        ServiceController<AudioService> ad = Robolectric.buildService(AudioService.class).create();
        controllers.add(ad);
        String audio = "com.mivorio.dev230101.app298732.audio.action.";

        // Pausing reaches the bound service. The helper instance stops itself, and the PAUSED
        // broadcast carries the item that was playing.
        send(ad.get(), audio + "PAUSE_IF_PLAYING", -1, null);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(ad.get()).isStoppedBySelf());
        AudioItem paused = last("PAUSED").getParcelableExtra(EXTRA + "AUDIO_ITEM");
        assertEquals(service.getCurrentItem(), paused);

        // Clearing the list means only the broadcasts from the next steps count.
        broadcasts.clear();
        // This second pause finds nothing playing, so no PAUSED broadcast follows. Resuming with a
        // different item (index 1) leaves the service paused, and only the item that was paused
        // resumes it.
        send(ad.get(), audio + "PAUSE_IF_PLAYING", -1, null);
        send(ad.get(), audio + "PLAY_IF_PAUSED", -1, service.getPlaylist().getItem(1));
        assertTrue(last("PAUSED") == null && service.isPaused());
        send(ad.get(), audio + "PLAY_IF_PAUSED", -1, paused);
        assertEquals("tone_low.wav", playing());
    }

    /** PLAY for a playlist the service does not hold loads or expands it, then plays the track. */
    @Test
    public void playsATrackOfAPlaylistThatIsLoadedFirst() throws Exception {
        // Saves the three-tone playlist under the file name the load intent refers to.
        new Playlist.Loader(tones(Playlist.RepeatMode.OFF)).save(app, "Audio33106_playlist.json");
        Intent load = Audio33106_PlaylistManager.createLoadIntent(app, "Audio33106_playlist.json");
        Intent play = new Intent("com.mivorio.dev230101.app298732.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio33106/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PLAY names a playlist id the bound service does not hold, so nothing plays yet. The
        // service is expected to fire the PendingIntent, which Robolectric records as a started
        // service.
        ServiceController<AudioService> started = Robolectric.buildService(AudioService.class, play).create();
        controllers.add(started);
        started.startCommand(0, 1);
        assertTrue(service.isStopped());

        // The recorded load intent is run in a real manager service, and once the load finishes,
        // track 2 (tone_high.wav) plays.
        Intent sent = shadowOf(app).getNextStartedService();
        ServiceController<Audio33106_PlaylistManager> manager =
                Robolectric.buildService(Audio33106_PlaylistManager.class, sent).create();
        controllers.add(manager);
        manager.startCommand(0, 1);
        awaitPlaying("tone_high.wav");

        // One the manager expands instead is played as expanded
        Playlist.Builder shell = new Playlist.Builder(app);
        shell.id = "Audio33106/playlist_1";
        Audio33106_PlaylistManager.setCurrentPlaylist(shell.build());
        started.get().onStartCommand(new Intent(play.getAction()).putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", shell.id), 0, 2);
        manager.get().onStartCommand(PlaylistTest.expand(app), 0, 2);
        awaitPlaying("tone_low.wav");
        assertEquals(3, service.getPlaylist().size());
    }
}
