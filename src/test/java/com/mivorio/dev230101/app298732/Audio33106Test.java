/*
 * Exercises the soundboard screen Audio33106 through Robolectric's activity lifecycle, with
 * AppHost standing in for its services. Tests open and leave the screen through an
 * ActivityController and act on rows, buttons and menus, settling the host after each action. They
 * then check what the audio service plays, what the cache service holds, which toasts and dialogs
 * appear and what is saved. Some tests serve tracks from a local HttpServer on a free port and
 * write a playlist file pointing at it before the screen opens. A latch holds one served request
 * open until tearDown, so that download stays in progress for the whole test.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The soundboard screen as the app joins it, with AppHost playing Android's part for its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio33106Test {
    /**
     * Name of the playlist file in app storage; startWithServedTracks writes it, and
     * rewritePlaylistFile edits it between starts.
     */
    private static final String PLAYLIST_FILE = "Audio33106_playlist.json";

    private final AppHost host = new AppHost();
    /**
     * Counted down only in tearDown; the server's handler for /slow.wav waits on it before writing
     * a body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ActivityController<Audio33106> controller;
    private Audio33106 activity;
    private HttpServer server;
    private String base;

    @After
    public void tearDown() {
        // Every test opens the screen, so activity is set here; tests that already called leave()
        // have destroyed it, and only a live screen is run down.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        host.close();
        // Releases a handler still blocked on /slow.wav, so it can finish before the server is
        // stopped.
        release.countDown();
        if (server != null) server.stop(0);
    }

    private void start() {
        // setup() runs the activity through create, start, post-create, resume and visible;
        // settling afterwards lets the services answer the bind and load requests made on the way.
        controller = Robolectric.buildActivity(Audio33106.class).setup();
        activity = controller.get();
        host.settle();
    }

    private void leave() {
        // Runs the screen all the way to destroyed, as when the user leaves, then settles so the
        // services react before any next start.
        controller.pause().stop().destroy();
        host.settle();
    }

    /** Saves a playlist of a bundled track and of tracks served here, then opens the screen. */
    private void startWithServedTracks() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /7.html answers with an HTML line of comma-separated values, and every other path
            // answers with the four bytes RIFF as audio/wav. The info test reads 5 from this line
            // as the listener count, 4 as the unique count and the tail "Song, live", comma kept,
            // as the stream title.
            byte[] body = (path.equals("/7.html") ? "<html><body>5,1,9,100,4,128,Song, live</body></html>" : "RIFF").getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.equals("/7.html") ? "text/html" : "audio/wav");
            // A length of 0 selects chunked transfer, so the body can be held back for /slow.wav
            // after the headers are sent.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Blocks this handler thread until the latch is released; an interrupt ends the
                // response with no body.
                if (path.equals("/slow.wav")) release.await();
                out.write(body);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio33106/playlist_0";
        // Four parallel arrays of uri, title, description and type, where index i of each
        // describes the same track. Row 0 is the bundled file tone_low.wav, row 1 a served file,
        // row 2 a live stream and row 3 the held file.
        builder.setTracks(new String[] {"tone_low.wav", base + "/song.wav", base + "/live", base + "/slow.wav"},
                new String[] {"Low", "Song", "Live", "Slow"}, new String[] {"Bundled", "Served", "Streamed", "Held"},
                new String[] {"AUDIO_FILE", "AUDIO_FILE", "LIVE_STREAM", "AUDIO_FILE"});
        // Written before start() so the screen finds a saved playlist and reads it instead of
        // rebuilding the list from its resources.
        new Playlist.Loader(builder.build()).save(host.app, PLAYLIST_FILE);
        start();
    }

    private AudioService audio() {
        return (AudioService) host.service(SoundboardService.class.getName());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    private String playing() {
        // Null whenever nothing is playing, so a paused or stopped player also reads as null.
        return audio().isPlaying() ? audio().getCurrentItem().uri : null;
    }

    private View row(int position) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String infoText(int id) {
        // Reads from the most recently shown dialog, so the info dialog must be the latest one
        // shown.
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private void click(View view) {
        view.performClick();
        host.settle();
    }

    /** A track-menu item of that group chosen for the row. */
    private void select(int group, int position) {
        // The group id picks the action and the item id carries the row position; the empty title
        // is never read.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, ""));
        host.settle();
    }

    private void confirm() {
        // Presses the positive button of the most recent alert dialog, then settles so what it
        // started runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void rewritePlaylistFile(String from, String to) throws IOException {
        File file = activity.getFileStreamPath(PLAYLIST_FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A plain text replace of every occurrence in the JSON, so the from text must appear in
        // the file exactly as written.
        Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** A first start rebuilds the list from the resources and saves it; the next reads the file. */
    @Test
    public void opensWithTheBundledTracksThenWithTheSavedPlaylist() throws IOException {
        start();
        assertEquals("Low tone", text(row(0)));
        assertEquals("High tone", text(row(2)));
        // SAVED after the first start shows the list rebuilt from the resources was written to the
        // file.
        assertEquals(PlaylistStatus.SAVED, Audio33106_PlaylistManager.readStatus(activity));

        leave();
        // Edited between runs, so the second start can only show Saved tone by reading the file
        // rather than rebuilding.
        rewritePlaylistFile("Low tone", "Saved tone");
        start();
        assertEquals("Saved tone", text(row(0)));
    }

    /** A tapped row plays through the bound service and is marked; errors show as status. */
    @Test
    public void tappingARowPlaysAndMarksItAndErrorsShowAsStatus() {
        start();
        click(row(1));
        assertEquals("tone_middle.wav", playing());
        // The current row gets the row_current_background colour, while the others keep colour 0.
        assertEquals(activity.getColor(R.color.row_current_background), ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(0).getBackground()).getColor());

        // The error goes through LocalBroadcastManager by action, default category and message
        // extra; the screen shows the message in place of the track title.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.mivorio.dev230101.app298732.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev230101.app298732.extra.ERROR_MESSAGE", "Unable to play"));
        host.settle();
        assertEquals("Unable to play", text(activity.findViewById(R.id.track_title)));
    }

    /** The buttons drive the playlist; repeat cycles with a toast and is kept for the next start. */
    @Test
    public void buttonsDriveThePlaylistAndTheRepeatModeIsKept() {
        start();
        click(activity.findViewById(R.id.play));
        assertEquals("tone_low.wav", playing());
        click(activity.findViewById(R.id.next));
        assertEquals("tone_middle.wav", playing());
        click(activity.findViewById(R.id.prev));
        assertEquals("tone_low.wav", playing());
        click(activity.findViewById(R.id.pause));
        assertTrue(audio().isPaused());
        click(activity.findViewById(R.id.stop));
        assertTrue(audio().isStopped());

        // toasts[i] and modes[i] are expected after tap i+1. The cycle runs ONE_TRACK, ALL_TRACKS,
        // OFF and wraps, so the fourth tap is back at ONE_TRACK.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
        for (int i = 0; i < modes.length; i++) {
            click(activity.findViewById(R.id.indicator_repeat));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio().getRepeatMode());
        }

        leave();
        start();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // After leave and start the options menu checks repeat_mode_single, which shows the last
        // mode, ONE_TRACK, survived the restart.
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    /** The options menu's items; refresh spins until the rebuilt playlist arrives. */
    @Test
    public void optionsMenuItemsAct() {
        start();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.share));
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Nothing has been played yet, so going to the current track only shows this toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // Row 2 is played first so the stop item has something to stop.
        click(row(2));
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.settle();
        assertTrue(audio().isStopped());

        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the rebuild runs, the refresh item's action view is a ProgressBar; after settling
        // it is cleared and the playlist status reads SAVED.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio33106_PlaylistManager.readStatus(activity));
    }

    /** A row's menu sets a sound once the settings and storage grants are given. */
    @Test
    public void trackMenuSetsASoundBehindItsGrants() throws IOException {
        startWithServedTracks();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is denied first, so setting a sound has to pass through the settings
        // request before the storage grant.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        assertEquals(3, menu.size());
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu.clear();
        row(0).createContextMenu(menu);
        // With a phone the row's menu has three items, and with PHONE_TYPE_NONE it has one fewer.
        assertEquals(2, menu.size());

        select(2, 0);
        confirm();
        // Group 2 on row 0 shows a confirmation, and its OK starts an activity for result with
        // request code 50 because write-settings is denied.
        assertEquals(50, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(appOps).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Result 50 arrives with write-settings now allowed and the storage rationale flag set, so
        // a rationale dialog follows, and its OK requests storage with code 2.
        activity.onActivityResult(50, 0, null);
        confirm();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting storage with media mounted starts SetRingtoneService for a notification sound
        // from folder Audio33106; settling runs it, and the default notification URI then points
        // at the first media entry.
        Intent set = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Audio33106", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        host.settle();
        assertEquals("content://media/external/audio/media/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)));

        // From here storage is granted, so each toast below comes from the track, the device or
        // the storage state: a live stream, no phone, then removed storage.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, 2);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        select(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("Without external storage no track can be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shows the track-info dialog for the row. Robolectric prepares a managed dialog only when it
     * creates it, so the last one is removed first, as Android would prepare it again.
     */
    private void showInfo(int position) {
        // 2 is the managed dialog id the info dialog uses here, and group 6 is the item that shows
        // it.
        activity.removeDialog(2);
        select(6, position);
    }

    /** The groups that reach onContextItemSelected from outside the screen's own menu. */
    @Test
    public void trackGroupsShowInfoAndDriveTheCacheAndThePlayer() throws IOException {
        startWithServedTracks();
        showInfo(0);
        assertEquals("Low", infoText(R.id.title_text));
        assertEquals("Bundled", infoText(R.id.description_text));
        showInfo(1);
        assertEquals("Song", infoText(R.id.title_text));
        showInfo(2);
        // The Live row's title gets the stream title from /7.html after a blank line, and its
        // listener text gives 5 listeners with 4 unique.
        assertEquals("Live\n\nSong, live", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));

        String song = base + "/song.wav";
        // On row 1, the served Song, the groups used here do this: 12 caches, 19 deletes the
        // cached file, 11 caches and plays, 16 pauses, 15 resumes, 17 stops and 18 clears the
        // current track.
        select(12, 1);
        File file = new File(cache().getFilePath(song));
        assertTrue(cache().isCached(song) && file.exists());
        select(19, 1);
        assertFalse(cache().isCached(song) || file.exists());
        select(11, 1);
        assertTrue(cache().isCached(song));
        assertEquals(song, playing());

        select(16, 1);
        assertTrue(audio().isPaused());
        select(15, 1);
        assertEquals(song, playing());
        select(17, 1);
        assertTrue(audio().isStopped());
        select(18, 1);
        assertFalse(audio().hasCurrentTrack());

        String slow = base + "/slow.wav";
        // The server holds slow.wav, so right after group 12 its status is still DOWNLOADING, and
        // group 13 cancels it midway.
        select(12, 3);
        assertEquals(CacheItem.Status.DOWNLOADING, cache().cacheMap.getStatus(slow));
        select(13, 3);
        assertEquals(CacheItem.Status.CANCELLED, cache().cacheMap.getStatus(slow));
    }

    /** Rotation keeps the track and the info dialog; leaving stops it and keeps the playlist. */
    @Test
    public void rotationKeepsPlayingButLeavingStopsAndARestartReloads() throws IOException {
        start();
        click(row(0));
        select(6, 0);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // recreate() replaces the activity inside the same controller, so activity must be taken
        // from it again.
        controller.recreate();
        activity = controller.get();
        host.settle();
        // Both the playing track and the open info dialog outlive the recreate.
        assertEquals("tone_low.wav", playing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low tone", text(info.findViewById(R.id.title_text)));

        // Stopped but not destroyed: playback ends and list position 0 is stored in the screen's
        // preferences under listIndex.
        controller.pause().stop();
        host.settle();
        assertNull(playing());
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        // The file is edited while the screen is stopped, so seeing Kept tone after restart shows
        // the playlist is read again on restart.
        rewritePlaylistFile("Low tone", "Kept tone");
        controller.restart();
        host.settle();
        assertEquals("Kept tone", text(row(0)));
    }

    /** The cache service moves to the shared file and takes in the screen's own file once. */
    @Test
    public void cacheServiceSwitchesFilesAndMergesTheScreensOwnOnce() throws IOException {
        // A map written under the screen's own old cache file name with one READY entry. After
        // start the service uses audio_cache.dat, holds that entry, has deleted the old file and
        // records it as not found.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setStatus("http://127.0.0.1/old.wav", CacheItem.Status.READY);
        try (OutputStream out = host.app.openFileOutput("Audio33106_cache.dat", 0)) {
            own.write(out);
        }
        start();
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertTrue(cache().hasItem("http://127.0.0.1/old.wav"));
        assertFalse(host.app.getFileStreamPath("Audio33106_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio33106_cache.dat"));
    }
}
