/*
 * The audio cache index, keyed by source url: it has queries for presence, state, paths and the
 * entry itself, and setters for progress, state, path and the downloaded flag, plus a
 * StatusListener. AudioCacheMap implements it and answers unknown urls with defaults.
 */
package com.mivorio.dev628627.app649760;

/**
 * The audio cache, keyed by source url.
 */
public interface CacheClient {
    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String createFilePath(String fromUri);

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);
}
