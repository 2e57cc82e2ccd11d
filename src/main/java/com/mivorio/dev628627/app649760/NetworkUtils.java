/*
 * Opens HTTP connections with timeouts and optional headers, checks a response's media type, and
 * copies a response body to a file in 8 KB chunks. A caller gets a connection from openConnection,
 * may test it with hasContentType, and then passes it to downloadToFile. downloadToFile closes
 * both streams and disconnects the connection whether it ends normally, is stopped or throws. The
 * DownloadCallback hears of each chunk and can stop the copy early.
 */
package com.mivorio.dev628627.app649760;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for downloads.
 */
public final class NetworkUtils {

    /** Told of each chunk a download writes; onProgress returns true to stop the download. */
    public interface DownloadCallback {
        boolean onProgress(long currentBytes);

        void onDataWritten(long bytesWritten);
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // A null accept header or null header map is skipped. Map entries are set after Accept, so
        // an "Accept" key in the map replaces it.
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /** Whether the response's content type, without its parameters, is one of mimeTypes. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        // Only the part before the first semicolon counts, trimmed and lower-cased: "Audio/MPEG;
        // charset=x" is looked up as "audio/mpeg", so mimeTypes must hold lower-case types.
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /** Writes the response body to file; a failed response throws. */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // A read of 0 or -1 ends the loop. onDataWritten gets each chunk's size and onProgress
            // the running total, for example 8192 and then 16384; a stop leaves a partial file
            // behind.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                callback.onDataWritten(n);
                if (callback.onProgress(total)) {
                    break;
                }
            }
        } finally {
            // Runs even when the streams fail to open or the copy throws.
            connection.disconnect();
        }
    }
}
