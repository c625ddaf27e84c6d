package com.gallenix.pjmilenia;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the own tags of a file by its URI: a path, a file: URI or an http(s) URL.
 */
public class LocalMetadataTask extends TrackInfoTask<String> {

    public LocalMetadataTask(LoadingTaskFinishedListener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        // Only the first URI is read.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The form with a header map is the one that reads a network URL; the map is
                // empty, so no extra headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                // A file: URI is reduced to its path, since the plain form takes a path.
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return TrackResult.empty();
        } finally {
            try {
                // release runs on every path, including the failed ones.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The title as the name and the bitrate in kbps; a file whose tags could be read is online. */
    static TrackResult fromTags(MediaMetadataRetriever retriever) {
        TrackResult result = new TrackResult();
        result.online = 1;
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.streamName = title != null ? title : "";
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The tag is in bits per second and integer division truncates; e.g. "128000" gives
            // 128 and "127999" gives 127.
            result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return result;
    }
}
