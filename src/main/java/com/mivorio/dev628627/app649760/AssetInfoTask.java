/*
 * Reads the title, artist, album and year tags of one asset on a background thread and hands them,
 * with a result code, to a RemoteAssetCallback on the main thread. The task owns the descriptor it
 * is given and closes it when done, so a caller must not use it afterwards.
 */
package com.mivorio.dev628627.app649760;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the artist, album and year tags of a packaged asset.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements Cancellable {
    private final RemoteAssetCallback callback;

    public AssetInfoTask(RemoteAssetCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length pick the asset out of the
            // packaged file it shares with others.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that the retriever rejects gives null, which onPostExecute reports as code
            // -1.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // nothing is left to free
            }
            try {
                files[0].close();
            } catch (java.io.IOException e) {
                // the descriptor is already closed
            }
        }
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Code 0 comes with the tags on success; -1 comes with null on failure.
        callback.handleAssetData(this, metadata != null ? 0 : -1, metadata);
    }
}
