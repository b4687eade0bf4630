package com.mivorio.dev230101.app298732;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a track's address and reports what the response's headers tell, without reading the
 * body: the content type, the stream name (icy-name) as display name, the bitrate (icy-br) and the
 * size (Content-Length). Nothing is saved and the duration is unknown.
 */
final class StreamInfoTask extends TrackLoadTask<String> {

    private final Listener listener;
    /**
     * Set when the task starts, so a task cancelled before it starts reports null.
     */
    private volatile String uri;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * An unreachable address or a response other than 200 is an error.
     */
    @Override
    protected Runnable doInBackground(String... uris) {
        // Set before any network work, so cancel and error reports carry the address.
        uri = uris[0];
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                // This sends the request and reads only the status and headers. The body is never
                // read, and the connection is dropped in finally.
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    final String message = "HTTP " + responseCode + " " + connection.getResponseMessage();
                    // The message is built here because the lambda may only use effectively final
                    // locals.
                    return () -> listener.error(uri, message);
                }
                final String name = connection.getHeaderField("icy-name");
                final String contentType = connection.getContentType();
                // A missing or non-numeric icy-br gives 0, meaning unknown.
                final int bitrate = connection.getHeaderFieldInt("icy-br", 0);
                // This is -1 when there is no Content-Length, which completed takes as unknown
                // size.
                final long size = connection.getContentLengthLong();
                return () -> listener.completed(uri, null, name, contentType, bitrate, size, 0);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The message may be null.
            return () -> listener.error(uri, e.getMessage());
        }
    }

    @Override
    protected void onCancelled(Runnable report) {
        listener.cancelled(uri);
    }
}
