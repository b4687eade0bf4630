package com.mivorio.dev230101.app298732;

/**
 * What a live stream's SHOUTcast status page tells of it.
 */
final class TrackMetadata {

    /**
     * A real stream can report all zeros and an empty title too, so test for "no metadata" with
     * none() and ==, never by comparing fields.
     */
    private static final TrackMetadata NONE = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 1 while the stream has a source, 0 while it is down.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * In kbps.
     */
    final int bitrate;
    /**
     * Read through getStreamTitle.
     */
    private final String streamTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one shared marker for "no metadata", compared by identity.
     */
    static TrackMetadata none() {
        return NONE;
    }

    /**
     * The song now playing, or "" when the server names none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
