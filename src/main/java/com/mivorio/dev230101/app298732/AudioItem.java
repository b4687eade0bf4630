package com.mivorio.dev230101.app298732;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One track of a playlist. A uri without a scheme names an asset in the playlist's folder; an
 * http or https uri is a remote file or a live stream.
 */
public final class AudioItem implements Parcelable {

    /**
     * Track types, named as in the track-type resource arrays.
     */
    public enum Type {
        AUDIO_FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every field is null, so isSame never matches it and its hashCode is 0.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.AUDIO_FILE);

    final String uri;
    final String title;
    final String artist;
    final String album;
    final String year;
    final String description;
    final Type type;

    AudioItem(String uri, String title, String artist, String album, String year, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item with no uri, which matches no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Lower-cases the scheme and host, drops a default port, an empty path's missing slash and
     * "." or ".." segments, so two spellings of one address compare equal. A uri that cannot be
     * parsed is returned as it is.
     * Example: "HTTP://Example.com:80/a/../b.mp3" gives "http://example.com/b.mp3".
     */
    static String normalizeUri(String uri) {
        try {
            // trim comes first because surrounding spaces would make parsing fail; normalize
            // removes "." and ".." segments.
            URI parsed = new URI(uri.trim()).normalize();
            String scheme = parsed.getScheme();
            // Without a scheme or host, as for an asset name, only the dot segments are removed.
            if (scheme == null || parsed.getHost() == null) {
                return parsed.toString();
            }
            scheme = scheme.toLowerCase();
            int port = parsed.getPort();
            // Only the scheme's own default port is dropped: https on port 80 keeps ":80".
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
                port = -1;
            }
            String path = parsed.getRawPath() == null || parsed.getRawPath().isEmpty() ? "/" : parsed.getRawPath();
            String query = parsed.getRawQuery() == null ? "" : "?" + parsed.getRawQuery();
            // User info and fragment are left out, so addresses that differ only in those compare
            // equal.
            return scheme + "://" + parsed.getHost().toLowerCase() + (port == -1 ? "" : ":" + port) + path + query;
        } catch (URISyntaxException e) {
            // The input is returned untrimmed.
            return uri;
        }
    }

    /**
     * True when both items name the same address, compared normalized and without regard to case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        // equalsIgnoreCase also ignores case in the path and query, which normalizeUri keeps as
        // written.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isAudioFile() {
        return type == Type.AUDIO_FILE;
    }

    boolean isRemote() {
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field, unlike isSame, which looks only at the address.
        return EqualityHelper.equal(uri, other.uri)
                && EqualityHelper.equal(title, other.title)
                && EqualityHelper.equal(artist, other.artist)
                && EqualityHelper.equal(album, other.album)
                && EqualityHelper.equal(year, other.year)
                && EqualityHelper.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes only the uri; equal items have equal uris, so this agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The type goes by constant name; it must not be null here.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read back in the order writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
