/*
 * Runs playlist work as queued intents on the IntentService worker thread, one at a time: loading
 * a playlist file, expanding the current playlist from string-array resources, and saving the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through readStatus and the isXxx
 * helpers without a service instance. Results go out as local broadcasts, and a successful load or
 * expansion also replaces the static current playlist, which is what expand and save act on. A
 * cancel intent is caught in onStartCommand before it is queued; it raises a flag and cancels the
 * active loader or expander.
 */
package com.mivorio.dev230101.app298732;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio33106_PlaylistManager extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the playlist outlives a service instance and can be read or set by other classes
     * in the package; expand and save read it, and successful loads and expansions overwrite it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * reads and writes this on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader playlistLoader;
    /**
     * Set by a cancel intent on the main thread; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Expander playlistExpander;

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.action.CANCEL";

    // Broadcasted actions
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298732.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app298732.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app298732.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app298732.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app298732.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app298732.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app298732.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev230101.app298732.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app298732.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 86400000 ms is 24 hours; this applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Exposed through getKeyPrefix; the status itself is stored under the bare KEY_STATUS without
     * this prefix.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    public Audio33106_PlaylistManager() {
        super("Audio33106_PlaylistManager");
    }

    /**
     * Constructs and returns an Intent for loading the specified playlist.
     * @param context       Context to use.
     * @param filename      Filename of playlist file.
     * @return              A freshly allocated Intent describing the operation to be performed.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio33106_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so a load started through this intent accepts a
        // playlist file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Attempts to create a Playlist object from the specified playlist file. If the file does not
     * exist, cannot be read, is empty or loading is cancelled, null is returned. Additionally, the
     * file's age is checked against maxAge; if the file is too old then null is returned. If maxAge
     * is 0 then the age of the file is not checked.
     * @param filename  Filename of file to load.
     * @param maxAge    Maximum file age to even consider loading the playlist. A maxAge of 0
     *                  means to not check the file age.
     * @return          A Playlist object if a valid playlist file was found, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        try {
            // Load the latest copy of the playlist from its file
            playlistLoader = new Playlist.Loader();
            if (playlistLoader != null) {
                // The time is taken before the read, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // If cancelled, no status is set here and null is returned; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (playlistLoader.state == Playlist.Loader.State.EMPTY) {
                        // An empty playlist file yields no playlist
                        setStatus(PlaylistStatus.NOT_FOUND);
                    } else {
                        // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives
                        // age 90000000, which exceeds maxAge, so the file is STALE; a timestamp in
                        // the future gives a negative age and is also treated as stale.
                        long age = now - playlistLoader.timestamp;
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            // File is too old to just load and use
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // Create a playlist from this loader
                            loadedPlaylist = new Playlist(playlistLoader, this);
                            // AudioService is told about the new playlist here, before
                            // onHandleIntent broadcasts it and makes it current.
                            setStatus(PlaylistStatus.FRESH);

                            // Tell the AudioService about it
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Playlist doesn't exist
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first;
            // any other read failure ends up here as ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Read the status variable from SharedPreferences.
     * @return      The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name must match the one in saveStatus, or status written by the
        // service would not be seen here.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                // The stored value is an enum name written by saveStatus; a string that matches no
                // PlaylistStatus constant would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getKeyPrefix() { return KEY_PREFIX; }

    /**
     * Sets the current playlist instance.
     * @param playlist      Current playlist, or null to clear it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist under the specified filename.
     * @param playlist      Current playlist, or null if no playlist to write.
     * @param filename      Filename to save playlist under.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with
        // the filename and no playlist id.
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a Loader to use its save; because status is SAVING,
            // onDestroy will not cancel this loader.
            playlistLoader = new Playlist.Loader(playlist);

            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is stored before the broadcast so receivers that call readStatus see the
                // final state.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status variable and save to SharedPreferences.
     * @param status    Status to save.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in the broadcasts, so setStatus must run before
        // broadcastError or broadcastPlaylistNotLoaded.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker continues
                // and before any later broadcast.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure or cancellation occurred from this status, so it reflects
        // the last setStatus call.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Retrieves the current playlist instance.
     * @return      Playlist object reference, or null if no playlist is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, not the field, so they work from any component
        // even when no service instance exists.
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before onHandleIntent runs;
        // the service lifecycle calls onCreate first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load or expansion; a running save is left alone.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state directly; the loader is expected to
            // notice CANCELLED while reading.
            if (playlistLoader != null &&
                    (playlistLoader.state == Playlist.Loader.State.PENDING ||
                            playlistLoader.state == Playlist.Loader.State.RUNNING)) {
                playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.State.PENDING ||
                        playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the 24-hour default applies; createLoadIntent always passes
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over any result: a playlist that loaded fully is still
                // discarded if a cancel arrived meanwhile.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                    return;
                }

                // Reached for a missing, empty, stale or unreadable file; the broadcast's status
                // extra tells receivers which one.
                broadcastPlaylistNotLoaded(filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to expand
                final Playlist playlistToExpand = Audio33106_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String targetFilename = null;
                int original_file_res_id = 0;
                int original_title_res_id = 0;
                int original_description_res_id = 0;
                int original_track_type_res_id = 0;
                boolean saveAfterExpanding = false;
                String playlistToExpandId = null;

                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                    // Get the resource IDs for the tracks
                    original_file_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    original_title_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    original_description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    original_track_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(targetFilename, playlistToExpandId);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
                        if (playlistExpander != null) {
                            // Read the track string arrays
                            String[] formatUrlStrings = resources.getStringArray(original_file_res_id);
                            String[] formatTitleStrings = resources.getStringArray(original_title_res_id);
                            String[] formatDescriptionStrings = resources.getStringArray(original_description_res_id);
                            String[] formatTrackTypeStrings = resources.getStringArray(original_track_type_res_id);

                            // Copy the playlist's properties to the expander
                            playlistExpander.timestamp = playlistToExpand.timestamp;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;
                            playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                            playlistExpander.currentTrack = playlistToExpand.currentTrack;

                            // Call the expansion main entry
                            expandedPlaylist = playlistExpander
                                    .expand(formatUrlStrings, formatTitleStrings, formatDescriptionStrings, formatTrackTypeStrings)
                                    .toPlaylist();
                        }
                    }
                }

                // An expansion cancelled from the main thread is reported as cancelled even if it
                // returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order: the status is stored, AudioService is told, then the broadcast sets
                    // the current playlist; an optional save afterwards moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist, which the broadcast below also
                    // carries and makes current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);

                    // Save updated playlist
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, targetFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the filename checks; savePlaylist sets it again or replaces
                // it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the playlist to save
                final Playlist playlistToSave = Audio33106_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so a receiver that calls getCurrentPlaylist
        // gets the playlist that was just loaded.
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the one it came from as the current playlist before
        // receivers hear about it.
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent stops any running work and the service
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the cancel can reach
            // work already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // If the Playlist Loader/Expander objects are now operating, tell them to stop.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }

        // The super call still queues every intent, including cancel intents, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
