package com.mivorio.dev230101.app298732;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current track and repeat and shuffle modes. Tracks without a
 * scheme are assets of the playlist's folder, the part of its id before the last '/': the id
 * "Audio33106/playlist_0" keeps its tracks in the asset folder "Audio33106".
 */
public class Playlist {

    /**
     * MANUAL is a fixed list of tracks.
     */
    public enum Type {
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * What follows the end of a track: OFF stops after the last track, ONE_TRACK plays the same
     * track again, ALL_TRACKS goes on with the first track after the last.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * What moves the playlist on: a request of the user, or the end of the track.
     */
    public enum Trigger {
        MANUAL,
        END_OF_TRACK
    }

    final String id;
    final String name;
    final Type type;
    /**
     * Not set for a soundboard's playlist; compared with the other fields.
     */
    String category;
    final String folder;
    ShuffleMode shuffleMode;
    /**
     * Not set for a soundboard's playlist; compared with the other fields.
     */
    String order;
    RepeatMode repeatMode;
    /**
     * When the tracks were set, in milliseconds since the epoch.
     */
    long modified;
    final List<AudioItem> items;
    /**
     * The last player state (an AudioService state name) seen while this playlist was played.
     */
    String playbackState;
    /**
     * When the playlist was last saved, in milliseconds since the epoch; 0 if never.
     */
    long timestamp;
    /**
     * Index of the current track, or -1 for none.
     */
    int currentTrack = -1;

    private Playlist(String id, String name, Type type, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.items = items;
        // A null id, or one without '/', has no folder. "a/b/c" gives the folder "a/b".
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash < 0 ? null : id.substring(0, slash);
    }

    /**
     * The playlist that the loader read from its file.
     */
    Playlist(Loader loader, Context context) {
        // A missing or unknown type, shuffle mode or repeat mode name makes valueOf throw
        // IllegalArgumentException.
        this(loader.json.optString("id", null), loader.json.optString("name", null),
                Type.valueOf(loader.json.optString("type")), readItems(loader.json.optJSONArray("items")));
        shuffleMode = ShuffleMode.valueOf(loader.json.optString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(loader.json.optString("repeatMode"));
        modified = loader.json.optLong("modified");
        // Taken as stored. It is not checked against the number of tracks.
        currentTrack = loader.json.optInt("currentTrack", -1);
        // The time the file was saved, not the time of this read.
        timestamp = loader.timestamp;
    }

    private static List<AudioItem> readItems(JSONArray array) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // A field missing from the file becomes null, as save leaves null fields out.
            items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("artist", null), item.optString("album", null), item.optString("year", null),
                    item.optString("description", null), AudioItem.Type.valueOf(item.optString("type"))));
        }
        return items;
    }

    /**
     * One track per entry of the four parallel resource arrays (file names or addresses, titles,
     * descriptions and AudioItem.Type names). A cancelled expander stops the list where it is.
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes, Expander expander) {
        List<AudioItem> tracks = new ArrayList<>();
        // Every array must be at least as long as files. A cancel is checked before each track, so
        // a cancelled expander keeps the tracks made so far.
        for (int i = 0; i < files.length && (expander == null || !expander.isCancelled()); i++) {
            tracks.add(new AudioItem(files[i], titles[i], null, null, null, descriptions[i],
                    AudioItem.Type.valueOf(trackTypes[i])));
        }
        return tracks;
    }

    /**
     * Playlists are kept in memory as plain objects, so there is nothing to load before they are
     * compared.
     */
    static void ensureLoaded() {
    }

    /**
     * True when the app can keep the playlist file: its files directory exists or can be made,
     * and is writable.
     */
    static boolean isExpandable(Context context) {
        File dir = context.getFilesDir();
        // mkdirs is tried only when the directory is not there.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The track at index, or null for an index outside the playlist.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of the track at index (its uri), or null for an index outside the playlist.
     */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    void setCurrentIndex(int index) {
        currentTrack = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentTrack;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * Two playlists are the same playlist when their ids are equal, whatever their tracks.
     */
    boolean isSameAs(Playlist other) {
        // Two playlists with null ids are the same playlist.
        return other != null && EqualityHelper.equal(id, other.id);
    }

    /**
     * Moves to the track that follows the current one. At the end of a track ONE_TRACK stays on
     * it; after the last track ALL_TRACKS goes to the first, while the other modes stay.
     * With no current track the first track follows.
     * @return      True when there is a track to play, false at the end of the playlist.
     */
    boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only at the end of a track with a valid current track; a manual next
        // still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.END_OF_TRACK && isValidIndex(currentTrack)) {
            return true;
        }
        // From -1 (no current track) this goes to the first track.
        if (currentTrack + 1 < items.size()) {
            currentTrack++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = 0;
            return true;
        }
        // The current track stays on the last one.
        return false;
    }

    /**
     * Moves to the track before the current one. From the first track (or none) ALL_TRACKS goes
     * to the last track and the other modes go to the first.
     */
    void previous() {
        // Both index 0 and -1 (no track) take the branches below.
        if (currentTrack > 0) {
            currentTrack--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With 5 tracks this gives 4; an empty playlist gets -1.
            currentTrack = items.size() - 1;
        } else if (!items.isEmpty()) {
            // An empty playlist without ALL_TRACKS keeps its index.
            currentTrack = 0;
        }
    }

    /**
     * Builds a playlist in memory, as a shell with no tracks or filled with setTracks.
     */
    static class Builder {
        /**
         * RESOURCES: the tracks come from the bundled resource arrays.
         */
        enum Source {
            RESOURCES
        }

        String id;
        Type type = Type.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        Source source;
        private List<AudioItem> items = new ArrayList<>();
        private long modified;

        Builder(Context context) {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // No expander is given, so all the tracks are always made.
            items = tracks(files, titles, descriptions, trackTypes, null);
            // A builder that never gets tracks keeps modified at 0.
            modified = System.currentTimeMillis();
            return this;
        }

        Playlist build() {
            // A built playlist has no name.
            Playlist playlist = new Playlist(id, null, type, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.modified = modified;
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files directory. The
     * state is volatile because the playlist manager cancels a load from another thread by
     * setting it to CANCELLED.
     */
    static class Loader {
        enum State {
            PENDING,
            RUNNING,
            /**
             * The file holds no tracks.
             */
            EMPTY,
            DONE,
            CANCELLED
        }

        volatile State state = State.PENDING;
        /**
         * When the file was saved, as stored in it, in milliseconds since the epoch.
         */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        Loader() {
            // Without a playlist this loader can only load; save needs one.
            this(null);
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, an unreadable one
         * IOException. A blank file or one with no tracks leaves the state EMPTY; a cancelled
         * load stops without reading further.
         */
        void load(Context context, String filename) throws IOException {
            if (state == State.PENDING) {
                // Only PENDING moves to RUNNING, so a loader cancelled before loading stays
                // cancelled and reads nothing.
                state = State.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // The cancel is checked before each read, so a cancel stops a read that is under
                // way.
                for (int n; !isCancelled() && (n = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                // A cancelled load leaves json unset and the state CANCELLED.
                return;
            }
            String body = text.toString().trim();
            try {
                // A blank file is read as "{}", so it ends EMPTY rather than failing to parse.
                json = new JSONObject(body.isEmpty() ? "{}" : body);
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
            timestamp = json.optLong("timestamp");
            JSONArray items = json.optJSONArray("items");
            state = items == null || items.length() == 0 ? State.EMPTY : State.DONE;
        }

        /**
         * Writes the playlist (tracks, modes and current track) to the named file, stamped with
         * the time of saving, which also becomes the playlist's timestamp.
         */
        void save(Context context, String filename) throws IOException {
            // Sets RUNNING whatever the state was before.
            state = State.RUNNING;
            // The same time goes into the file and into both timestamps.
            long now = System.currentTimeMillis();
            byte[] bytes;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json leaves out keys put with null, and writes enums by the name that
                    // valueOf reads back.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.type));
                }
                bytes = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("type", playlist.type)
                        .put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
                        .put("modified", playlist.modified).put("currentTrack", playlist.currentTrack)
                        .put("timestamp", now).put("items", items).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            // Reached only after a full write; a failed write leaves the timestamps as they were
            // and the state RUNNING.
            timestamp = now;
            playlist.timestamp = now;
            state = State.DONE;
        }
    }

    /**
     * Fills a playlist with tracks from the resource arrays. The playlist manager copies the
     * timestamp, modes and current track of the playlist being expanded, and may cancel the
     * expansion from another thread.
     */
    static class Expander {
        enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile because cancel is called from another thread.
         */
        volatile State state = State.PENDING;
        long timestamp;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        int currentTrack = -1;
        private final String id;
        private final String name;
        private List<AudioItem> items;
        private long modified;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                // Only PENDING moves to RUNNING, so an expander cancelled before expanding stays
                // cancelled.
                state = State.RUNNING;
            }
            // Tracks stop being added as soon as a cancel is seen.
            items = tracks(files, titles, descriptions, trackTypes, this);
            modified = System.currentTimeMillis();
            // A cancel during expansion keeps CANCELLED, and toPlaylist then gives null.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The filled playlist, or null when the expansion did not finish. A current track that
         * the new tracks do not hold becomes -1.
         */
        Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, Type.MANUAL, items);
            playlist.timestamp = timestamp;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.modified = modified;
            // A current track of 7 with 5 new tracks becomes -1.
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            return playlist;
        }
    }
}
