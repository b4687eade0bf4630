package com.mivorio.dev230101.app298732;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one address with an HTTP GET into a file, reporting its progress to a listener.
 */
final class HttpDownloader {

    interface Listener {
        int getBufferSize();

        /**
         * Called after each block is written; returning true stops the transfer.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A response other than 200, or one whose content type is listed as unacceptable, throws
     * before anything is written.
     * @return      The file written, or null when the listener stopped the transfer.
     */
    static File download(final String fromUri, final File toDest, final String acceptHeader,
                         final Collection<String> unacceptableMimeTypes,
                         final Listener listener) throws IOException {

        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode sends the request, so the Accept header must be set before it.
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" do not count.
                final String mimeType = contentType.split(";")[0].trim();
                for (final String unacceptable : unacceptableMimeTypes) {
                    // Compared ignoring case, as MIME types are case-insensitive.
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }

            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());

            final byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toDest)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // The file written so far stays at toDest; both streams are still closed.
                    if (listener.onProgress(progressBytes)) return null;
                }
            }

            return toDest;
        } finally {
            // Runs on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }
}
