package com.mivorio.dev628627.app649760;

/**
 * Told the tags of a track; null when it has none.
 */
public interface InfoCallback {
    void onInfoLoaded(TrackMetadata metadata);
}
