/*
 * Streams one HTTP GET into a file, with progress reports and a way to stop. The body goes into a
 * ".part" file beside the target and is renamed onto it only after a full read, so the target
 * never holds a partial download. The listener's chunk size sets how often onProgress runs, and a
 * true answer from it ends the download, after which the finally block deletes the part file.
 */
package com.brameria.lagupancepondaagkenangan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file for FileDownloader.
 */
public final class Downloader {

    public interface Listener {
        /**
         * Bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * -1 when the server doesn't tell.
         */
        void setTotalBytes(long total);

        /**
         * Called at the start, after each chunk and at the end.
         *
         * @return true to stop the download
         */
        boolean onProgress(long soFar);
    }

    /**
     * GETs fromUri with the Accept header and writes the answer to to, through a ".part" file that
     * is renamed at the end. A refused content type, an answer other than 200 and a failed write
     * throw; they and a stop leave neither file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // e.g. a target "songs/a.mp3" writes to "songs/a.mp3.part" in the same folder, so the
        // final rename stays within one filesystem.
        final File part = new File(to.getPath() + ".part");
        // Set only after the rename succeeds; every other exit, by throw or by return, deletes the
        // part file.
        boolean done = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before it; any
            // other code, e.g. 206 or 404, throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused content type " + type + ": " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown or too large for an int.
            listener.setTotalBytes(connection.getContentLength());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // A stop at 0 returns before anything is read; done stays false, so the empty part
                // file is deleted.
                if (listener.onProgress(0)) {
                    return;
                }
                final byte[] buffer = new byte[16 * 1024];
                long soFar = 0, reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    // Reports once at least a chunk has come in since the last report; e.g. with a
                    // chunk size of 64 KB and full 16 KB reads, every fourth read reports.
                    if (soFar - reported >= listener.getChunkSize()) {
                        reported = soFar;
                        if (listener.onProgress(soFar)) {
                            return;
                        }
                    }
                }
                // The tail is reported only when bytes came after the last report, so the end is
                // never reported twice and an empty body gets no second report.
                if (soFar != reported && listener.onProgress(soFar)) {
                    return;
                }
            }
            // The streams are closed by here, so the part file is complete before it is renamed.
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            done = true;
        } finally {
            connection.disconnect();
            if (!done) {
                // The result of the delete is not checked; an exception already thrown still goes
                // on to the caller.
                part.delete();
            }
        }
    }
}
