/*
 * Reads a remote audio file's tags on a background thread and reports them on the main thread.
 * doInBackground fills a TrackMetadata through AssetInfoTask.read and names it after the url's
 * last path segment. onPostExecute passes that to the callback as result type 0, or passes -1 with
 * null when reading threw a RuntimeException.
 */
package com.mivorio.dev628627.app649760;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements Cancellable {
    private final RemoteAssetCallback callback;

    public RemoteTrackInfoTask(RemoteAssetCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            TrackMetadata metadata = AssetInfoTask.read(retriever);
            metadata.fileName = android.net.Uri.parse(urls[0]).getLastPathSegment();
            return metadata;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every outcome, including a throw, so its resources are
            // freed.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.handleAssetData(this, metadata != null ? 0 : -1, metadata);
    }
}
