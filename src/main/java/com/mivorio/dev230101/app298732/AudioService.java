package com.mivorio.dev230101.app298732;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a track without a scheme from the playlist's
 * asset folder, an http(s) track streamed. Clients bind it (onBind returns a ServiceBinder) and
 * start it with the actions that getPlayAction() and its neighbours name; the ad helper starts it
 * with PAUSE_IF_PLAYING and PLAY_IF_PAUSED. State changes, the position while playing, track
 * changes and errors are broadcast through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // Player states, sent as EXTRA_STATE and returned by getPlaybackState
    public static final String STATE_STOPPED = "STOPPED";
    public static final String STATE_PREPARING = "PREPARING";
    public static final String STATE_PLAYING = "PLAYING";
    public static final String STATE_PAUSED = "PAUSED";

    // Broadcasted actions
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app298732.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app298732.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app298732.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app298732.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298732.broadcast.ERROR";
    public static final String BROADCAST_PAUSED = "com.mivorio.dev230101.app298732.broadcast.PAUSED";

    // Parameters
    public static final String EXTRA_STATE = "com.mivorio.dev230101.app298732.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app298732.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app298732.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298732.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app298732.extra.AUDIO_ITEM";
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app298732.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app298732.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app298732.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The instance that holds the player: set when one is created with none set, or starts a
     * track; cleared when it is destroyed. Commands that reach another instance (the ad helper
     * starts AudioService while the screen plays through SoundboardService) and the static
     * playlist hooks act on it.
     */
    private static AudioService instance;

    /**
     * The player type that the last command carried; sent with STATE_CHANGED.
     */
    int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private String state = STATE_STOPPED;
    /**
     * Recorded for the screen; playback does not depend on it.
     */
    private boolean startedByUser;
    /**
     * A PLAY for a playlist that this service did not hold: the id it waits for and the track
     * to play then.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on the main thread, where services are built, so position updates and handed-over
     * playlists run there.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
            // Keeps reposting itself until setState or onDestroy removes it.
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * The start of this service's actions; the command name follows it.
     */
    String getActionPrefix() {
        // onStartCommand strips this prefix and passes the rest to onCommand; an action without it
        // is ignored.
        return "com.mivorio.dev230101.app298732.audio.action.";
    }

    String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the playlist manager's thread. The service that waits for this playlist takes
     * it on the main thread and plays the waiting track. A playlist with no tracks, such as a
     * shell that is still to be expanded, is not taken.
     */
    private static void handOver(final Playlist playlist) {
        // Read once, so the runnable acts on the instance that was current when the playlist
        // arrived.
        final AudioService service = instance;
        if (service != null && playlist != null && playlist.size() > 0) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, where pendingPlaylistId is written, so a PLAY
                    // for another playlist in the meantime makes this one be ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        // play turns an index outside the playlist, such as -1, into the current
                        // or first track.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A second instance, started only to pass on a command, leaves the one that holds the
        // player in place.
        if (instance == null) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Only the instance that holds the slot clears it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands go to the instance that holds the player, even when another instance received
        // them.
        AudioService service = instance != null ? instance : this;
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.startsWith(getActionPrefix())) {
            service.onCommand(action.substring(getActionPrefix().length()), intent);
        }
        // An instance started only to pass a command on, or left with nothing to play, stops.
        if (service != this || (isStopped() && pendingPlaylistId == null)) {
            // stopSelf(startId) stops only if no later start has arrived, so a newer command keeps
            // the service alive.
            stopSelf(startId);
        }
        // Not recreated if the process is killed; playback does not come back on its own.
        return START_NOT_STICKY;
    }

    private void onCommand(String command, Intent intent) {
        // A command without EXTRA_PLAYER_TYPE keeps the last type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if ("PLAY".equals(command)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // -1 means no track was given.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Ask for the playlist; handOver plays the track when it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the service still waits, in case handOver brings the
                // playlist.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent means the playlist will not come, so nothing is
                        // waited for.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if ("PAUSE".equals(command)) {
            pause();
        } else if ("STOP".equals(command)) {
            stop();
        } else if ("PREVIOUS".equals(command)) {
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if ("NEXT".equals(command)) {
            next(Playlist.Trigger.MANUAL);
        } else if ("PAUSE_IF_PLAYING".equals(command)) {
            if (isPlaying()) {
                pause();
                broadcast(new Intent(BROADCAST_PAUSED).putExtra(EXTRA_AUDIO_ITEM, currentItem));
            }
        } else if ("PLAY_IF_PAUSED".equals(command)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only the track that was paused; equals compares all of its fields.
            if (isPaused() && item != null && item.equals(currentItem)) {
                resume();
            }
        }
    }

    /**
     * Plays the track at index; an index outside the playlist plays the current track, or else
     * the first. The track that is already playing or paused goes on rather than starting again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 2 plays track 2; with no valid current index,
            // track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Matched by equals, not by index, so the same track at another position also goes on.
        if ((isPlaying() || isPaused()) && item != null && item.equals(currentItem)) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one plays at a time.
        releasePlayer();
        // Starting a track takes over the instance slot.
        instance = this;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Sent before preparing, so screens show the new track while it loads.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder == null ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer no longer needs the descriptor once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs in the background; onPrepared starts playback and onError handles
            // failures.
            player.prepareAsync();
            setState(STATE_PREPARING);
        } catch (IOException e) {
            // A missing asset also lands here, as openFd throws a FileNotFoundException.
            fail();
        }
    }

    /**
     * Plays the next track that the playlist gives for this trigger, or stops at its end.
     */
    private void next(Playlist.Trigger trigger) {
        // A false from playlist.next stops playback.
        if (playlist != null && playlist.next(trigger)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        // Only a playing track pauses; a preparing one goes on to play.
        if (isPlaying()) {
            player.pause();
            setState(STATE_PAUSED);
        }
    }

    private void resume() {
        // Reached only with a player set: from onPrepared, or in the PLAYING or PAUSED state.
        player.start();
        setState(STATE_PLAYING);
    }

    private void stop() {
        releasePlayer();
        setState(STATE_STOPPED);
    }

    private void fail() {
        // stop keeps currentItem, so the error message still names the track that failed.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the service and its playlist, sends POSITION_CHANGED every second
     * while playing, and broadcasts STATE_CHANGED.
     */
    private void setState(String state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Any pending update is removed before one is posted, so at most one update chain runs.
        handler.removeCallbacks(positionUpdater);
        if (isPlaying()) {
            handler.post(positionUpdater);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next(Playlist.Trigger.END_OF_TRACK);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return STATE_PLAYING.equals(state);
    }

    boolean isPaused() {
        return STATE_PAUSED.equals(state);
    }

    boolean isStopped() {
        return STATE_STOPPED.equals(state);
    }

    /**
     * True when the current track is streamed from an http(s) address.
     */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * Stops and forgets the current track.
     */
    void clearCurrentTrack() {
        stop();
        currentItem = null;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    /**
     * The playing or paused position in milliseconds, or -1 when no track is playing or paused.
     */
    int getCurrentPosition() {
        // The player is asked only in these states; in others it may be released or not yet
        // prepared.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's title (its uri when it has none), or "No track".
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    String getPlaybackState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setStartedByUser(boolean startedByUser) {
        this.startedByUser = startedByUser;
    }
}
