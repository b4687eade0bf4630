/*
 * Shows the bundled tracks of one playlist in a RecyclerView and drives playback through a bound
 * AudioService, with downloads and cache state handled by a bound AudioCacheService. The playlist
 * is either built directly from four string-array resources or loaded and expanded by the
 * Audio33106_PlaylistManager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so the service fields are only usable in between. A long press on a
 * track can set it as ringtone, notification or alarm sound. That path first passes the
 * write-settings screen and then the storage permission prompt, with pendingRequestCode and
 * pendingItemPosition carrying the chosen action across both. Track information is fetched by
 * background tasks while a progress dialog shows, then displayed in a dialog whose text survives
 * recreation through the instance state.
 */
package com.mivorio.dev230101.app298732;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as the adapter's callback for both track
 * taps and the per-track context menu.
 */
public class Audio33106 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnCreateTrackMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable, which passes the fixed style
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Context-menu group ids; the three sound ids also serve as request codes for the storage
     * permission, which is how onRequestPermissionsResult knows which sound type to set after the
     * user answers.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * One file name shared by load, save, expand and the reload PendingIntent, so every one of
     * these operations reads and writes the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio33106_playlist.json";
    /**
     * The cache file the cache service is switched to as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Last error text shown in the title view; it is saved under "StatusText" and put back through
     * setStatusText in onCreate.
     */
    private String statusText;

    // Brings the cache status of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * doInBackground and onPostExecute reach the playlist, both services and the list only
         * through this reference, so it must be assigned before execute is called.
         */
        Audio33106 activity;

        /**
         * Nothing to undo on cancel: the loop stops at its next isCancelled check, and AsyncTask
         * calls this method instead of onPostExecute, so the list is not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread and returns true when it changed at least one cache entry, which
         * tells onPostExecute to redraw the list.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean modified = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String             sdcardState = Environment.getExternalStorageState();
                boolean            sdcardAvailable;

                // A read-only mount also counts as available, because this task only checks
                // whether cached files exist and never writes them.
                sdcardAvailable = Environment.MEDIA_MOUNTED.equals(sdcardState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState);

                // Asked once per run; it only matters in the branch with a player, where it
                // decides whether queued entries start downloading.
                boolean autoDownload = NetworkChecker.canAutoDownload();
                // Two loops follow: with a player bound, entries are also marked playing,
                // streaming, paused or stopped; without one, only cached flags and file presence
                // are reconciled.
                if (activity.audioService != null) {
                    // The current item is taken from the player only when it plays this same
                    // playlist; otherwise a placeholder from AudioItem.empty() keeps the uri
                    // comparison below working on an object.
                    boolean playingPlaylist = activity.isPlayingPlaylist();
                    AudioItem trackItem;
                    if (playingPlaylist) {
                        trackItem = activity.audioService.getCurrentItem();
                    } else {
                        trackItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so cancel(true) from onStop ends the loop between
                        // two items.
                        if (isCancelled()) { // task cancelled?
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingUri = false;
                            // Both uris go through normalizeUri and are compared ignoring case, so
                            // two spellings that differ only in letter case count as the playing
                            // track.
                            if (trackItem != null && item.uri != null && trackItem.uri != null) {
                                String itemUri = AudioItem.normalizeUri(item.uri);
                                String trackUri = AudioItem.normalizeUri(trackItem.uri);
                                playingUri = itemUri.equalsIgnoreCase(trackUri);
                            }

                            // Only tracks that already have a cache entry are reconciled here;
                            // tracks without one are left as they are.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem      cacheItem;
                                CacheItem.Status oldStatus;

                                cacheItem = activity.audioCacheService.getItem(uri);

                                // A flagged entry whose file cannot be found loses its flag. This
                                // also happens when storage is unmounted or the local name is
                                // empty, so an unmounted card clears the flag on every cached
                                // track.
                                if (cacheItem.cached) {
                                    boolean file_exists = false;
                                    if (sdcardAvailable && activity.audioCacheService != null) {
                                        if (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) {
                                            if (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename)).exists()) {
                                                file_exists = true;
                                            }
                                        }
                                    }
                                    if (!file_exists) {
                                        activity.audioCacheService.setItemFlag(uri, false); // clear flag
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An entry marked DOWNLOADED but not flagged is settled one
                                    // way or the other: the flag is set if its file exists,
                                    // otherwise the status falls back to NONE. Both outcomes count
                                    // as a change.
                                    boolean file_exists = false;
                                    if (sdcardAvailable && activity.audioCacheService != null) {
                                        if (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) {
                                            if (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename)).exists()) {
                                                file_exists = true;
                                            }
                                        }
                                    }
                                    if (file_exists) {
                                        activity.audioCacheService.setItemFlag(uri, true); // set flag
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }

                                // Read from the cacheItem fetched before the updates above, so a
                                // status just reset to NONE may not be seen here.
                                oldStatus = cacheItem.status;
                                // Queued tracks start downloading when auto-download is allowed,
                                // but only audio files that are not live streams; live streams
                                // stay queued.
                                if (autoDownload && oldStatus == CacheItem.Status.QUEUED) {
                                    if (item.isAudioFile() && !item.type.isLiveStream()) { // audio file?
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (oldStatus == CacheItem.Status.PLAYING ||
                                        oldStatus == CacheItem.Status.STREAMING) {
                                    // An entry still marked playing or streaming becomes STOPPED
                                    // once it is no longer the current track of the playlist the
                                    // player is playing.
                                    if (!playingPlaylist || !playingUri) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.Status.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track of this playlist gets its status from the player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
                            // player leaves the status untouched, and this runs even for tracks
                            // with no cache entry.
                            if (playingPlaylist && playingUri) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status newStatus;

                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                        activity.audioCacheService.setItemStatus(uri, newStatus);
                                        modified = true;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                        activity.audioCacheService.setItemStatus(uri, newStatus);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.Status newStatus = CacheItem.Status.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri, newStatus);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same flag and file reconciliation as the branch above, without any play
                    // status because no player is bound.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) { // task cancelled?
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String          uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem      cacheItem;

                                cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean file_exists = false;
                                    if (sdcardAvailable && activity.audioCacheService != null) {
                                        if (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) {
                                            if (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename)).exists()) {
                                                file_exists = true;
                                            }
                                        }
                                    }
                                    if (!file_exists) {
                                        activity.audioCacheService.setItemFlag(uri, false); // clear flag
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean file_exists = false;
                                    if (sdcardAvailable && activity.audioCacheService != null) {
                                        if (cacheItem.localFilename != null && cacheItem.localFilename.length() > 0) {
                                            if (new File(activity.audioCacheService.getFilePath(cacheItem.localFilename)).exists()) {
                                                file_exists = true;
                                            }
                                        }
                                    }
                                    if (file_exists) {
                                        activity.audioCacheService.setItemFlag(uri, true); // set flag
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // False when nothing changed, so a run that finds everything consistent does not
            // redraw the list.
            return modified;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; the whole adapter is redrawn only when the task was not
            // cancelled and reported at least one change.
            if (!isCancelled()) { // task *not* cancelled?
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use checks it for
     * null because the binding may not have finished yet.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection comes up; code paths that find it null fall back to sending
     * intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown on screen; replaced whenever the playlist manager reports a loaded or
     * expanded playlist, and built directly from resources when expanding is not possible.
     */
    private Playlist playlist;
    /**
     * Together with pendingItemPosition, the sound action waiting on a permission answer; -1 in
     * both means nothing is pending. They are cleared whenever a dialog is cancelled or declined,
     * or a result has been handled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setToastText, so a new repeat-mode message replaces the one still on
     * screen.
     */
    private Toast toast = null;
    private int savedFlagsPrimary = 0xdfffffff;
    private int savedFlagsSecondary = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop or an unexpected disconnect; onStop only unbinds
     * while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind a second time while
     * the first bind is still pending; onStop resets it.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide both which context-menu entries appear and whether their handlers act;
     * sharing starts disabled, so its entry is not added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * Nothing in this class sets shareAllowed or shareVisible to true, so as the code stands the
     * share entry is never added and the share action is removed from the options menu.
     */
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Current phase of the blinking current-time label, flipped on each blink.
     */
    private boolean indicatorVisible = false;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
     * onStart keep it from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run on
     * the UI thread and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Views looked up lazily and cached; onStop drops seekBar and titleView so they are found
     * again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. They are copied into the views in
     * onPrepareDialog and saved in the instance state, so the dialog comes back with the same text
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose information is being fetched while the progress dialog shows; it is saved in the
     * instance state so onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by every completion path.
     */
    TrackLoadTask pendingTask;
    /**
     * Uri whose metadata fetch failed most recently, so a second request for the same stream skips
     * the network. It is volatile because the task callback writes it and the UI thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * Rotation at onCreate; onPause compares against it to tell a rotation from really leaving the
     * screen.
     */
    private int displayRotation = -1;

    /**
     * Set only for colors other than -1.
     */
    private int toolbarColor;
    /**
     * Whether the playlist goes through the playlist manager service; saved in the instance state
     * and checked again on restart and stop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays track 0. onCreate resets it, and both
     * places clear it once it is handled.
     */
    private boolean scrollPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
     * onUserLeaveHint do not stop playback during a configuration change.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * refreshList or onServiceConnected can play it first consumes it.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until the options menu is built and whenever refresh has been
     * removed from that menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed; it is saved so the dialog is
     * refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Returns the position of the first name whose full form, package name plus prefix plus name
     * plus postfix, equals the context's class name exactly, or -1 when none does. For example,
     * with prefix "." and postfix "", the name "X" matches the class "<package>.X".
     */
    int getClassIndex(Context context, String prefix, String[] classNames, String postfix) {
        final String className = context.getClass().getName();
        final String baseName = context.getPackageName() + prefix;
        int index = 0;
        for (String name : classNames) {
            if (className.equals(baseName + name + postfix)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Builds "title (artist, album, year)" and leaves empty parts and their commas out. For
     * example, title "Song" with only album "LP" gives "Song (LP)". With no artist, album or year
     * the parentheses are dropped. Remote items get their uri appended after a space. A missing
     * title makes the uri alone the description, and a null item leaves it empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the first present part goes without a leading comma, so artist and year
                // alone give "Song (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The description is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the pending sound action, then asks for storage write permission when it is missing.
     * The answer arrives in onRequestPermissionsResult under requestCode. When the permission is
     * already granted, the sound is set at once and the pending state is cleared. requestCode must
     * be one of the three sound constants.
     */
    private void requestSavePermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined once; a confirmation dialog explains why first, and
            // only its OK button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Uses the stored pendingRequestCode, which is still the value set at
                            // the top of this method unless another request has replaced it
                            // meanwhile.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // user accepted the rationale; request permission
                                    ActivityCompat.requestPermissions(Audio33106.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }
                                            , pendingRequestCode);
                                    break;
                                // Cancel and any other button give up on the action, so a later
                                // permission answer finds nothing pending.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    });
                // Note: pendingRequestCode and pendingItemPosition get
                // cleared by the dialog's listeners
            } else {
                // request permission
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission already granted: the group id picks the ringtone type, and any other code
            // does nothing.
            switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_SET_ALARM:
                setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // unexpected!
                break;
            }
            // Cleared here because this path finishes the action synchronously and no permission
            // answer will arrive.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. A maxAgeMillis of 0 is used while
     * the info dialog is involved, and 86400000 (24 × 60 × 60 × 1000, one day) otherwise. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.action.LOAD", null, this,
                Audio33106_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from task callbacks as well as the UI thread, so all dialog work is posted to the
     * handler. The pending fields are cleared before that, so the progress dialog's cancel
     * listener no longer finds a task to cancel.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        // handler is a final field set at construction, so this check always passes and the post
        // always happens.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // TrackMetadata.none() is compared by identity as the "no metadata" marker;
                    // that marker and null both lead to a plain title with an empty statistics
                    // section.
                    if (trackInfo != null && trackInfo != TrackMetadata.none()) {
                        String line_separator = System.getProperty("line.separator");
                        // A non-empty stream title is added below the track title after a blank
                        // line.
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ?
                                item.title + line_separator + line_separator + trackInfo.getStreamTitle() :
                                item.title;
                        String status;

                        // A non-zero status is shown as online. Listener counts, peak, maximum and
                        // bitrate follow, each on its own line, so the section is never empty when
                        // metadata exists.
                        status = trackInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status;
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners);
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += line_separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button id; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder;
        AlertDialog         dlg;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        dlg = builder.create();

        dlg.show();
    }

    /**
     * True for a non-null uri that differs from the last failed one. For example, after "u1"
     * failed, "u1" gives false, so onPrepareDialog shows empty info without fetching, while "u2"
     * gives true; null always gives false.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew = uri != null && !uri.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Records the pending action and explains why the system-settings permission is needed. OK
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // show permission screen
                            Intent intent;

                            // The data uri names the package whose write-settings switch the
                            // system screen should show.
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev230101.app298732"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    // Keeps the service's playlist and its current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound player or a new playlist there is nothing to sync.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A player without a playlist skips the matching below and simply receives the new
            // one.
            if (servicePlaylist != null) {
                // Called before comparing, so the fields read below are in place.
                Playlist.ensureLoaded();
                Playlist current = playlist;
                int i = 0;
                boolean unchanged;
                // Compares the activity's current playlist with the player's, field by field; the
                // same reference counts as unchanged. Both callers assign the field before
                // calling, so current is normally newPlaylist itself.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        unchanged = EqualityHelper.equal(servicePlaylist.type, other.type)
                                && EqualityHelper.equal(servicePlaylist.id, other.id)
                                && EqualityHelper.equal(servicePlaylist.category, other.category)
                                && EqualityHelper.equal(servicePlaylist.folder, other.folder)
                                && EqualityHelper.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                                && EqualityHelper.equal(servicePlaylist.order, other.order)
                                && EqualityHelper.equal(servicePlaylist.repeatMode, other.repeatMode)
                                && EqualityHelper.equal(servicePlaylist.modified, other.modified)
                                && EqualityHelper.equal(servicePlaylist.items, other.items)
                                && EqualityHelper.equal(servicePlaylist.name, other.name);
                    } else {
                        unchanged = false;
                    }
                } else {
                    unchanged = true;
                }
                // When they differ, the player keeps its own playlist unless isSameAs matches it
                // to the new one. The early return also skips setPlaylist below.
                if (!unchanged) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds where the player's current track sits in the new playlist. If the
                    // player's index already points at that track, the index is kept. Otherwise an
                    // exact equals match is tried first, then a case-insensitive uri match, and -1
                    // means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex: {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                // Breaking out of the labeled block keeps the loop index of the
                                // match; falling off its end sets the index to -1.
                                findExact: {
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                break findExact;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                // Fallback on uri alone, for a track that is listed again but no
                                // longer compares equal as an item.
                                if (index == -1) {
                                    String uri = item.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (; i < size; i++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                                index = i;
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player's playback state, so the list shows what
                // is really playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the player had no playlist or the comparison found no reason to return.
            // playerType is set to 1, the value this activity always uses.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // The following hooks have no effect in this activity.
    private static boolean updateProgressViews() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateCacheViews() {
        return false;
    }

    private static boolean updateModeIndicators() {
        return false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so this screen only
            // follows its own tracks.
            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change redraws every row so the adapter can show the new play state.
            if ("com.mivorio.dev230101.app298732.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app298732.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app298732.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app298732.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go straight to the seek bar and the mm:ss label; the label is
                // looked up once and cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev230101.app298732.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    updateProgressViews();
                }
            } else if ("com.mivorio.dev230101.app298732.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if (!"com.mivorio.dev230101.app298732.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev230101.app298732.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and it shows the message as status
                // text in the title view; TRACK_CHANGED broadcasts have no handler.
                String error = intent.getStringExtra("com.mivorio.dev230101.app298732.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheViews();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev230101.app298732.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev230101.app298732.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            // The manager loaded the saved file. playNow is computed before the field is replaced:
            // it is true when the player has no playlist or is playing the old one. The loaded
            // playlist takes the current repeat and shuffle modes, is synced, shown, saved back
            // and, when playNow holds, handed to the player.
            if ("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playNow = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Read while the old playlist is still in place; the repeat mode comes from
                // preferences first, and getShuffleMode returns SEQUENTIAL.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio33106_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list on screen untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateModeIndicators();
                    updateProgressViews();
                    updateCacheViews();
                }
            } else if ("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays; that
                // request answers with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, except that nothing is saved here because the expand
                // request already asks the manager to save afterwards, and the refresh spinner
                // stops.
                boolean playNow = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio33106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheViews();
                }
                // Stops the spinner even when no playlist came back.
                hideRefreshAction();
            } else if (!"com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries the name of a PlaylistStatus constant; valueOf throws
                // for a name it does not know. Only ERROR_EXPANDING has an effect, which is
                // stopping the spinner.
                String errorCode = intent.getStringExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus errorCodeValue = PlaylistStatus.valueOf(errorCode);
                    switch (errorCodeValue) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Updates the seek bar and current time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a bound player the runnable does nothing and is not scheduled again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player reports no position; the bar is still set
                    // to it, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Schedules itself again one second later only while playing, so it stops on
                    // pause or stop and must be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                updateProgressViews();
            }
        }
    };

    private BlinkRunner indicatorBlinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) { // sanity check
                // Shows or hides the label first, then flips the flag; indicatorVisible starts out
                // false, so the first run hides the label and the next shows it again.
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible; // toggle
            }
        }
    });

    /**
     * Once the player is bound, this adopts the player's instance of the same playlist, or gives
     * it this one if the player has none. Then it starts a pending auto-play or scroll request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder  binder = (ServiceBinder)service;

            // The binder holds a reference to the service object; serviceBound becomes true here,
            // and only here.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateProgressViews();

            Playlist playlist;
            if (Audio33106.this.playlist != null && audioService != null) {
                playlist = audioService.getPlaylist();
                // A different, non-empty playlist in the player is left alone, so opening this
                // screen does not take over playback of another list.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio33106.this.playlist.isSameAs(playlist)) {
                        Audio33106.this.playlist = playlist; // in case it was *expanded*
                        audioService.playerType = 1;
                        // Passes the hook's return value, false.
                        audioService.setStartedByUser(updateCacheViews());
                        updateCacheViews();
                        PlaylistAdapter       adapter;
                        adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A null or empty player playlist is replaced by this screen's playlist.
                    audioService.setPlaylist(Audio33106.this.playlist);
                    audioService.playerType = 1;
                    audioService.setStartedByUser(updateCacheViews());
                }
                updateCacheViews();
                // An auto-play index takes priority over a pending scroll, and is consumed
                // together with it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollPending = false;
                } else if (scrollPending) {
                    playTrack(0);
                    scrollPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            serviceBound = false;
        }
    };

    private boolean audioCacheBound;
    /**
     * Switches the cache service to the shared cache file. If it has another file open, that file
     * is saved and unloaded first. If it has a map but no file name, the shared file is selected
     * with true. Without a map at all, it is selected with false. Afterwards, this activity's own
     * cache file is merged into the shared one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            // switch the service to the shared cache file, saving the one it had open
            AudioCacheService cacheService = audioCacheService;
            // The constant is non-empty, so this check always passes.
            if (CACHE_FILENAME.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // Already on the shared file: nothing to switch.
                    if (!CACHE_FILENAME.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCache(CACHE_FILENAME, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.unloadCache(cacheService.currentFileName);
                            cacheService.selectCache(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.selectCache(CACHE_FILENAME, false);
                }
            }

            // merge this activity's own cache file into the shared one
            AudioCacheService mergeService = audioCacheService;
            // The per-activity cache file is merged and deleted by AudioCacheLoader, but only when
            // it is found and is not the file the service is currently using.
            String filename = "Audio33106_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.isNotFound(mergeService, filename)
                    && !filename.equals(mergeService.currentFileName)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app298732.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev230101.app298732.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            updateCacheViews();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            audioCacheBound = false;
            // pendingLoad is dropped along with the connection.
            pendingLoad = null;
            updateCacheViews();
        }
    };

    private AudioCacheListener pendingLoad;

    /**
     * On first use this creates the adapter, with this activity as both listeners; after that it
     * only swaps the adapter's playlist. It then scrolls back to the saved position and, once the
     * player is bound, serves a pending auto-play or scroll request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs every time, so each reload returns to the position saved in preferences.
        restoreListPosition();
        // Without a bound player the pending requests are kept for onServiceConnected to serve.
        if (playlist != null && (audioService != null)) {
            // The auto-play track starts only when the player is stopped, or is paused on another
            // playlist; the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (scrollPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            scrollPending = false;
        }
    }

    // Populates the context menu for a track
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty. Each entry uses the
        // track position as item id and the action constant as group id, which
        // onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone type.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id gives the track position. A position of -1 and
     * unknown groups go to the superclass, and every action handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int                position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The sound actions first need the write-settings permission, then storage permission,
            // then setAsSound. If the settings screen must be shown, onActivityResult picks the
            // action up again afterwards.
            case CONTEXT_MENU_SET_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(CONTEXT_MENU_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SET_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(CONTEXT_MENU_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, position);
                    }
                }
                break;
            }

            // Shares a text description of the selected track through the system chooser, or shows
            // a toast when the track or playlist is missing.
            case CONTEXT_MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    int messageId;

                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeNowPlaying(audioItem);
                            if (text.length() == 0) { // no now playing?
                                text = getString(R.string.listening_to, AppNameHelper.getAppName(this, classIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Group 6 only records the track and shows the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Group 11 downloads a non-live audio file and then plays it. A PendingIntent replays
            // this track index through AudioService. It carries the playlist id, the manager key
            // prefix, the title, and a nested PendingIntent that reloads the playlist file first.
            case 11: { // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean byUser = true;
                        if (audioItem.isAudioFile() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. With flags 0,
                            // getService returns an existing PendingIntent whose intent matches
                            // apart from extras and has the same code, which would drop these
                            // extras.
                            int requestCode = PendingIntentIds.next();
                            Playlist    p = playlist;
                            String      title = audioItem.title;
                            Intent      startIntent;

                            startIntent = new Intent("com.mivorio.dev230101.app298732.audio.action.PLAY", null, this,
                                    AudioService.class);
                            startIntent.putExtra("com.mivorio.dev230101.app298732.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.mivorio.dev230101.app298732.extra.PLAYER_TYPE", 1);
                            if (p != null) {
                                startIntent.putExtra("com.mivorio.dev230101.app298732.extra.PLAYLIST_ID", p.id);
                            }
                            startIntent.putExtra("com.mivorio.dev230101.app298732.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio33106_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev230101.app298732.extra.TITLE", title);
                            }

                            Intent managerIntent;
                            managerIntent = Audio33106_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            startIntent.putExtra("com.mivorio.dev230101.app298732.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.next(),
                                    managerIntent, 0));
                            PendingIntent nextIntent;
                            nextIntent = PendingIntent.getService(this, requestCode,
                                    startIntent, 0);
                            if (nextIntent != null) {
                                String url = audioItem.uri;
                                // A bound cache service downloads directly with the callback;
                                // otherwise a DOWNLOAD intent asks the service to start and play
                                // when done.
                                if (audioCacheService != null) {
                                    audioCacheService.download(url, false, byUser, nextIntent);
                                } else {
                                    Intent intent;
                                    intent = new Intent("com.mivorio.dev230101.app298732.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", url);
                                    intent.putExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY_INTENT", nextIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Group 12 only fills the cache, without playing; live streams and non-audio items are
            // skipped.
            case 12: { // download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isAudioFile() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent startIntent;

                                startIntent = new Intent("com.mivorio.dev230101.app298732.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev230101.app298732.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Group 13 cancels only while the track is queued or downloading. The cancel goes to
            // FileDownloader with the current time and the cache file in use, and it needs a bound
            // cache service.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev230101.app298732.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev230101.app298732.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app298732.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Group 19 removes the track from the cache, directly or through a DELETE intent when
            // the service is not bound.
            case 19: { // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheItem(audioItem.uri);
                        } else {
                            Intent startIntent;

                            startIntent = new Intent("com.mivorio.dev230101.app298732.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev230101.app298732.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }

            // Group 16 pauses, but only when this playlist is playing and the position is its
            // current track; a pause on any other row is ignored.
            case 16: { // pause
                if (audioService != null) {
                    boolean isCurrent;

                    // The same "is this the playing track" test also guards the stop action below.
                    isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setStartedByUser(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 17: { // stop
                if (audioService != null) {
                    boolean isCurrent;

                    isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setStartedByUser(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            // Group 18 resets the saved play position of the track to 0 through the key from
            // getItemKey. If the track is the one playing, the player's current track is also
            // cleared. The list is redrawn only if something was changed.
            case 18: { // reset
                if (audioService != null && playlist != null) {
                    boolean isCurrent;
                    boolean refreshNeeded;

                    refreshNeeded = false;
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setStartedByUser(false);
                        audioService.clearCurrentTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        // A track that is not current still gets its saved progress reset when the
                        // cache service is bound.
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the track at the chosen position.
            case 14:
            case 15: { // play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }


            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Seeds the manager with an empty manual playlist that uses the fixed id
     * "Audio33106/playlist_0" and the current modes. It then passes the resource ids of the four
     * track arrays for the manager to fill in, asks it to save afterwards, and shows the refresh
     * spinner until EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Playlist.Builder builder;
        Intent intent = new Intent("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio33106_PlaylistManager.class);
        builder = new Playlist.Builder(this);
        builder.id = "Audio33106/playlist_0";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Stored before the intent is sent, so the playlist is already in place when the manager
        // handles EXPAND.
        Audio33106_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio33106_track_files);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio33106_track_titles);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio33106_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio33106_track_types);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Stores the text so it survives recreation, then shows it in the title view, which is looked
     * up once and cached.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Negative positions, such as -1 for a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Computed once in onCreate; -1 when this class is not in the class list. It picks the app
     * name used in share texts.
     */
    int classIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Menu items not handled here, including both shuffle entries and repeat entries without a
     * playlist, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int                handled = 0;
        switch (item.getItemId()) {
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            // Stop is sent to the player only when bound, but the item counts as handled either
            // way.
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // The three repeat items save the mode and push it to the player without showing a
            // toast.
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                }
                break;
            }
            // Uses the player's now-playing text, unless it is empty or the "no track"
            // placeholder, and appends the uri for remote tracks. Without a current track in the
            // player it describes the playlist's current item, and the app name is the last
            // resort.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isInternet = currentItem != null && currentItem.isRemote();
                    if (isInternet) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the player has no current track but the playlist has a current
                    // index.
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) { // no now playing?
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, classIndex));
                }
                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = 1;
                break;
            }
            // Saves the scroll position before expanding, so refreshList can return to it when the
            // rebuilt playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
        }
        // A nonzero handled value consumes the event; otherwise the superclass decides.
        return (handled != 0) || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the repeat submenu entry that matches the saved mode; OFF, and any mode without its
     * own case, map to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the player is bound, a playlist exists and the player's playlist isSameAs
     * this one. The transport handlers use it to choose between commanding the player and moving
     * the local index.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Sets the current index even when the player is not bound, so the list can show the choice.
     * recyclerView must already exist. Playback starts only when both the adapter item and the
     * player are present.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        // The player is handed this playlist before the play intent, so TRACK_INDEX refers to
        // these tracks.
        if (item != null && audioService != null) {
            Intent startIntent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setStartedByUser(false);
            startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev230101.app298732.extra.TRACK_INDEX", position);
            startService(startIntent);
            titleView = null; // ensure refresh
            // Binds with the same play intent if no binding exists yet; serviceBindRequested
            // prevents a duplicate bind from onStart.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Hands the track to SetRingtoneService as ringtoneType, after checks that each end with a
     * toast on failure: storage mounted read-write, a valid index, not a live stream, and a phone
     * for ringtones. The result comes back as a local broadcast.
     */
    private void setAsSound(int position, int ringtoneType) {
        // Only a read-write mount passes here, unlike the cache sync task, which also accepts a
        // read-only one.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) { // live stream?
                        String message = getString(R.string.unable_to_set_live_stream,
                                describeSoundType(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone may still set notification and alarm sounds, but not
                    // ringtones.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent;
                    // The playlist folder goes along because the item's uri is relative to that
                    // folder.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev230101.app298732.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev230101.app298732.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev230101.app298732.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // external storage not available
            String message = getString(R.string.unable_to_set_no_external_storage,
                    describeSoundType(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up the list, restores the saved dialog and status state, reads the auto-play extra, and
     * then starts or waits for the playlist. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio33106_activity_title);
        boolean showingInfo = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches this class against the names in activity_000_classes, written as
        // "<package>.<name>".
        if (classIndex == -1) {
            String[] classNames;
            classNames = getResources().getStringArray(R.array.activity_000_classes);
            classIndex = getClassIndex(this, ".", classNames, "");
        }
        // showingInfo is also set when a fetch was pending, so the playlist is reloaded fresh with
        // a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored error text goes back into the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Consumed later by refreshList or onServiceConnected, whichever can play first.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        scrollPending = false;
        // If the manager is not busy, an expandable playlist is loaded from the saved file;
        // otherwise it is built from the resource arrays right away. If the manager is busy, its
        // broadcast will bring the playlist, and the flags are only recomputed on a fresh start.
        if (!Audio33106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = canExpand();
            if (playlistExpandable) {
                needRefreshAction = true;
                long    maxAgeMillis;
                // A maximum age of 0 while the info dialog is involved; otherwise a saved file up
                // to one day old is accepted.
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else { // can't expand!
                // The same fixed id as in expandPlaylist, built from resources with no manager
                // involved, so the list appears at once.
                Playlist.Builder builder;
                builder = new Playlist.Builder(this);
                builder.id = "Audio33106/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources;
                String[]  filenames;
                String[]  titles;
                String[]  descriptions;
                String[]  trackTypes;

                resources = getResources();
                filenames = resources.getStringArray(R.array.Audio33106_track_files);
                titles = resources.getStringArray(R.array.Audio33106_track_titles);
                descriptions = resources.getStringArray(R.array.Audio33106_track_descriptions);
                trackTypes = resources.getStringArray(R.array.Audio33106_track_types);
                builder.setTracks(filenames, titles, descriptions, trackTypes);
                builder.type = Playlist.Type.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = canExpand();
            }
            // A rebuild already under way shows the spinner, or records the request until the menu
            // exists.
            if (Audio33106_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        // The rotation at creation; onPause compares against it.
        Display                display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * The share action appears as a toolbar icon when shareVisible is set and is removed
     * otherwise. Refresh is kept only when needRefreshAction is set, and a spinner requested
     * earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        MenuItem item;
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Delegates to the shared ParentChecker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same class list that classIndex is matched against.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[]   classNames;

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Gives "soundboard_event": "Soundboard" in lower case plus "_event".
     */
    private static String getEventName() {
        String activityName;

        activityName = "Soundboard";
        activityName = activityName.toLowerCase() + "_event";
        return activityName;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keys must match the ones onCreate reads, spelling included. While the info dialog shows, its
     * current scroll offset is read from the live view so it can be restored after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is pending; onCreate treats its presence as a fetch to redo.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View       view;

                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The info dialog inflates its layout once and keeps it in trackInfoView. OK and cancel both
     * clear showingTrackInfo. Cancelling the progress dialog cancels the pending fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog           dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder     builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a task is pending; after a fetch has completed,
                        // cancelling finds nothing to stop.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * -1 means no color, and the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * The info dialog is refilled from the trackInfo fields every time it is shown. Preparing the
     * progress dialog is what starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Without an open info state or an inflated view, the dialog is left as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView          textView;
                    View              heading;
                    View              line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String    text;
                        // An empty or missing title shows the "no title" text.
                        text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    TextView          artistTextView;

                    // Artist, album, year, listener statistics and description each show heading,
                    // divider and text when non-empty, and are hidden with GONE otherwise, so no
                    // empty rows are left.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    TextView          albumTextView;

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    TextView          yearTextView;

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    TextView          shoutcastTextView;

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    TextView          descTextView;

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            final ScrollView           scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the saved offset is applied after layout has measured
                                // the description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                AudioItem      trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) { // live stream?
                        // A stream whose metadata fetch failed last time gets empty info at once,
                        // without a new request.
                        if (!isNewBadHtml(trackItem.uri)) {
                            showTrackInfo(trackItem, TrackMetadata.none());
                            return;
                        }
                        pendingTrackItem = trackItem;
                        // Both outcomes end in showTrackInfo, which posts its work to the handler.
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onMetadataFailed(String uri) {
                                // Recorded so that the next request for this stream skips the
                                // network.
                                lastBadHtml = uri;
                                showTrackInfo(trackItem, TrackMetadata.none());
                            }
                        };
                        MetadataTask metadataTask;
                        metadataTask = new MetadataTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(trackItem.uri);
                        return;
                    }
                    // Non-live tracks share one listener: its completed callback shows the title
                    // and the display name as artist, error shows the title alone, and cancel just
                    // closes the progress dialog.
                    pendingTrackItem = trackItem;
                    TrackLoadTask.Listener listener = new TrackLoadTask.Listener() {
                        @Override
                        public void started(String uri, boolean audioOnly, long bytesCached) {
                        }

                        @Override
                        public void progress(String uri, long bytesCached, long streamSize,
                                long bytesPerSec) {
                        }

                        // Posts to the handler, because the callback may arrive off the UI thread.
                        @Override
                        public void completed(String uri, String localFilename,
                                String displayName, String contentType, int bitrate,
                                long bytesCached, long millis) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = displayName;
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void error(String uri, String message) {
                            showTrackInfo(trackItem, null);
                        }

                        @Override
                        public void cancelled(String uri) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    };
                    // The asset path is the playlist folder plus "/" plus the item uri; for
                    // example folder "sounds" and uri "a.mp3" give "sounds/a.mp3", and an empty
                    // folder leaves the uri as it is.
                    if (trackItem.isAsset()) { // asset in .apk file?
                        TrackInfoTask infoTask;
                        infoTask = new TrackInfoTask(listener);
                        pendingTask = infoTask;
                        try {
                            AssetFileDescriptor afd = null;
                            String originalUri = trackItem.uri;
                            String folderName = playlist.folder;
                            String uri;

                            if (folderName != null && !"".equals(folderName)) {
                                uri = folderName + "/" + originalUri;
                            } else {
                                uri = originalUri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example when it is stored compressed.
                            afd = getAssets().openFd(uri);
                            infoTask.execute(afd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is probed as a stream from its uri.
                    StreamInfoTask streamTask;
                    streamTask = new StreamInfoTask(listener);
                    pendingTask = streamTask;
                    streamTask.execute(trackItem.uri);
                    return;
                }
                // With no pending track there is nothing to fetch, so the progress dialog is
                // simply closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleId;
        titleId = R.string.Audio33106_activity_title;
        return getString(titleId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * With the menu item present, its view becomes a spinner; otherwise the request is remembered
     * until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, 0 by default, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position;
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, -1 is stored as 0. commit
     * writes synchronously, so the value is in place before the activity goes away.
     */
    private void saveListPosition() {
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's shared slot, then asks it to write that playlist
     * to PLAYLIST_FILENAME; the PLAYLIST_SAVED answer triggers nothing.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.action.SAVE", null, this,
                Audio33106_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app298732.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio33106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canExpand() {
        boolean canExpand = Playlist.isExpandable(this);
        return canExpand;
    }

    /**
     * Request code 50 comes back from the system settings screen. The decision rests on
     * canWriteSettings rather than resultCode: if writing is now allowed, the pending action moves
     * on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // returned from "Modify system settings" management screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    // re-request with the pending action
                    requestSavePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Android M and later need the runtime check; below M there is no such check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Reads the saved mode name, "OFF" by default. valueOf throws for a name it does not know, and
     * null comes back only when no preferences object is available.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app298732.SoundBoardActivity",
                Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }
        return repeatMode;
    }

    /**
     * The order is the saved preference, then the playlist, then the player, then OFF; because a
     * saved mode normally exists, the later fallbacks rarely apply.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the player and the playlist, persists it for loadSavedRepeatMode, and
     * shows text only when it is non-empty; the menu path passes null and so shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.mivorio.dev230101.app298732.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            setToastText(text);
        }
    }

    /**
     * Creates the toast once and changes only its text afterwards.
     */
    private void setToastText(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL in every case, because the variable is assigned before the null check
     * runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only a read-write mount counts.
     */
    private static boolean isExternalStorageMounted() {
        String     state = Environment.getExternalStorageState();
        boolean    mounted;
        mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * True when no TelephonyManager is available or the phone type is not NONE; a Wi-Fi-only
     * tablet reports NONE and so gets false.
     */
    private boolean hasPhone() {
        TelephonyManager   manager;

        manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean has_phone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return has_phone;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String describeSoundType(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Only for expandable playlists: EXPANDED status rebuilds from resources, and SAVED reloads a
     * file up to one day old. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus loadStatus = Audio33106_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                long    maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Binds the player, unless bound or a bind is pending, and binds the cache service on every
     * start, since onStop always unbinds it. It also registers the three local receivers, each
     * once per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            Intent startIntent;
            serviceBindRequested = true;
            // The player is bound through SoundboardService with a START action;
            // onServiceConnected treats the object from its binder as an AudioService.
            startIntent = new Intent("com.mivorio.dev230101.app298732.soundboard.action.START", null,
                    this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev230101.app298732.extra.PLAYER_TYPE", 1);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Listens for play state, now-playing text, position, track change and error broadcasts
        // from the player.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298732.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app298732.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app298732.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app298732.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app298732.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298732.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app298732.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app298732.Audio33106.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * If the player is playing and the rotation still matches the one from onCreate, leaving the
     * screen stops playback. For example, created at ROTATION_0 and paused at ROTATION_0 stops it,
     * while a turn to ROTATION_90 keeps it playing through the recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display;
                int         currentRotation;

                display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    currentRotation = display.getRotation();
                    if (displayRotation == currentRotation) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
            }
        }
        // Stores the scroll position for the next refreshList.
        saveListPosition();
        // Cleared here, so a retain flag from a past configuration change does not protect later
        // exits.
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It
     * cancels the cache sync task, unbinds both services, unregisters the receivers, drops cached
     * views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio33106_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only a completed binding; resetting serviceBindRequested lets the next onStart
        // bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Always unbound, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        audioCacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops playback on a real destroy, but not during a configuration change, and cancels any
     * info fetch still running.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the user leaves for another app, for example by pressing Home; playback stops
     * there too unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, so the destroy that follows leaves playback running.
        retainingInstance = true;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    /**
     * Loads the delayed ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * A granted permission sets the pending track as the sound type its request code names. A
     * denial, or an empty result when the prompt was interrupted, does nothing, and other codes go
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared for every code, so a stale action cannot run later.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Dispatches on the id of the transport button that was tapped; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view == null) {
            return;
        }
        id = view.getId();
        // Play hands this playlist to the player and starts its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent startIntent;
                    startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev230101.app298732.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev230101.app298732.extra.PLAYER_TYPE", 1);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        } else if (id == R.id.prev) {
            boolean isCurrent;

            // While this playlist is playing, the player steps back; otherwise only the local
            // current index moves and the list is redrawn.
            isCurrent = isPlayingPlaylist();
            if (isCurrent) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean isCurrent;

            // Same split as previous; the local step passes MANUAL as the trigger.
            isCurrent = isPlayingPlaylist();
            if (isCurrent) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            boolean isOn;
            Playlist.ShuffleMode shuffleMode;
            int message;

            isOn = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            if (isOn) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = R.string.audio_shuffle_is_on;
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = R.string.audio_shuffle_is_off;
            }
            getString(message);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
            // is saved and announced with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

}
