package com.mivorio.dev628627.app649760;

/**
 * Told what an AssetInfoTask or RemoteTrackInfoTask read: result type 0 with the TrackMetadata as
 * data, or -1 with null when the file could not be read.
 */
public interface RemoteAssetCallback {
    void handleAssetData(Cancellable task, int resultType, Object data);
}
