/*
 * Reads the tags of the first given asset descriptor with a MediaMetadataRetriever and turns them
 * into a TrackResult through LocalMetadataTask.fromTags. Any runtime failure while reading gives
 * TrackResult.empty() instead.
 */
package com.gallenix.pjmilenia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's own tags through its file descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(LoadingTaskFinishedListener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the retriever to this asset's bytes, because an
            // asset descriptor can share its file with other data.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return LocalMetadataTask.fromTags(retriever);
        } catch (RuntimeException e) {
            return TrackResult.empty();
        } finally {
            // The retriever is released and the descriptor closed whatever the outcome, so the
            // task takes ownership of the descriptor it is handed.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
