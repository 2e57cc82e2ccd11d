package com.mivorio.dev628627.app649760;

/**
 * Told when a cached url changes state.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
