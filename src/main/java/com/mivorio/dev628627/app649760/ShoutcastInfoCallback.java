package com.mivorio.dev628627.app649760;

/**
 * Told the statistics that ShoutcastInfoTask read; null when they could not be read.
 */
public interface ShoutcastInfoCallback {
    void handleShoutcastInfo(ShoutcastInfo shoutcastInfo);
}
