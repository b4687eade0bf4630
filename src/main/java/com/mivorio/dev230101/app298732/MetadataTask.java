/*
 * Fetches a stream's status page and turns its body into TrackMetadata for the listener.
 * doInBackground reads the first address with read(), parses it with parse(), and returns a
 * Runnable that reports either the metadata or the failed address to the listener. Read and parse
 * failures lead to the same failure callback.
 */
package com.mivorio.dev230101.app298732;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast v1 status page, "/7.html" at the stream's host and port, whose
 * body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 * (the song title may itself hold commas).
 */
final class MetadataTask extends TrackLoadTask<String> {

    interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * The status page could not be read, or it was not one.
         */
        void onMetadataFailed(String uri);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        // Only the first address is used; any others are ignored.
        final String uri = uris[0];
        try {
            final TrackMetadata metadata = parse(read(uri));
            return () -> listener.onMetadataLoaded(metadata);
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return () -> listener.onMetadataFailed(uri);
        }
    }

    private static String read(String uri) throws IOException {
        final URL stream = new URL(uri);
        // Keeps the stream's scheme, host and port but drops its path and query. getPort() gives
        // -1 when no port is named, so URL uses the scheme's default port.
        final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // A SHOUTcast v1 server answers the status page only to browsers; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static TrackMetadata parse(String page) throws IOException {
        final Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas inside the song title: "3,1,9,50,7,128,A, B" gives six
        // numbers and "A, B". A page with no body gives no values and fails the length check.
        final String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (values.length < 7) {
            throw new IOException("Not a SHOUTcast status page");
        }
        final int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) {
            // The trim lets numbers padded with spaces still parse.
            numbers[i] = Integer.parseInt(values[i].trim());
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6]);
    }
}
