package com.gallenix.pjmilenia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP(S) GET.
 */
public final class FileFetcher {

    public interface ProgressListener {
        void setTotalBytes(long bytes);

        /** The number of bytes between two progress reports. */
        int getChunkSize();

        /** Returning true asks the fetcher to stop. */
        boolean reportProgress(long bytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends the Accept header and refuses an error status or a response of an unacceptable
     * type. Progress is reported every chunk; a fetch that fails or is stopped leaves no file
     * behind.
     */
    public static void fetch(String fromUri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // writing means the file may have been created; complete means the whole body arrived.
        // Together they decide whether finally deletes the file.
        boolean writing = false;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails before the file is opened, so no file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Only the type before any parameters counts, and it is lowercased; e.g.
                // "Text/HTML; charset=utf-8" is checked as "text/html", so the collection must
                // hold lowercase types.
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length, which is -1, is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int chunk = listener.getChunkSize();
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // With a chunk of 65536, a report follows the first read that reaches 65536, then
                // 131072, and so on; each read gives at most one report. A chunk of 0 or less
                // reports after every read.
                long nextReport = chunk;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        nextReport += chunk;
                        if (listener.reportProgress(bytes)) {
                            // Stopping here leaves complete false, so finally deletes the partial
                            // file.
                            return;
                        }
                    }
                }
            }
            complete = true;
        } finally {
            // disconnect runs on every path, including the failures before writing.
            connection.disconnect();
            if (writing && !complete) {
                file.delete();
            }
        }
    }
}
