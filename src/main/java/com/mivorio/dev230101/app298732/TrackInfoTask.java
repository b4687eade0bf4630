package com.mivorio.dev230101.app298732;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags with MediaMetadataRetriever and its size from its descriptor, which
 * the task closes when done. An asset has no address, so each callback's uri is null.
 */
final class TrackInfoTask extends TrackLoadTask<AssetFileDescriptor> {

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Completes with the artist tag as display name, the mime type, the bitrate and the duration
     * tags, and the descriptor's length as size; a track that cannot be read is an error.
     */
    @Override
    protected Runnable doInBackground(AssetFileDescriptor... descriptors) {
        // The task owns the descriptor and closes it in finally, on success and on failure alike.
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final long size = afd.getLength();
            // An asset's descriptor covers a region of a larger file, so the offset and length
            // mark the track's bounds.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), size);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // The tag is in bits per second; dividing by 1000 gives kbps, so 128000 becomes 128.
            final int bitrate = (int) (number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000);
            // The tag is in milliseconds; a missing tag gives 0, meaning unknown.
            final long millis = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return () -> listener.completed(null, null, artist, mimeType, bitrate, size, millis);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return () -> listener.error(null, e.getMessage());
        } finally {
            // The screen hands the descriptor over and keeps no reference to it.
            try (AssetFileDescriptor owned = afd) {
                // The retriever is released before the descriptor closes. A failed close is
                // ignored, because the report is already decided.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onCancelled(Runnable report) {
        listener.cancelled(null);
    }

    private static long number(String tag) {
        // A missing tag counts as 0, meaning unknown.
        return tag == null ? 0 : Long.parseLong(tag);
    }
}
