package com.gallenix.pjmilenia;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTCAST server for its status line, /7.html on the stream's host and
 * port: current listeners, status, peak, max, unique listeners, bitrate and song title, comma
 * separated. Anything else, or no answer, gives TrackResult.empty().
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    private static final int TIMEOUT = 5000;

    public RemoteMetadataTask(LoadingTaskFinishedListener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            // A stream URI without a port is asked on port 80.
            int port = stream.getPort() != -1 ? stream.getPort() : 80;
            // Always plain http on the stream's host, whatever the stream's own scheme.
            URL url = new URL("http", stream.getHost(), port, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // SHOUTCAST servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // HttpURLConnection throws IOException here for an error status, so a 404 page is
            // never parsed.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8.
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackResult.empty();
        }
    }

    /** The body with its tags taken out; a song title may itself hold commas. */
    private static TrackResult parse(String page) {
        // Limit 7 keeps commas after the sixth in the title: "5,1,9,100,42,128,Artist, Song" gives
        // the title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Any body with fewer than seven fields, such as an HTML error page, is not a status line.
        if (fields.length < 7) {
            return TrackResult.empty();
        }
        try {
            TrackResult result = new TrackResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.streamName = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return TrackResult.empty();
        }
    }
}
