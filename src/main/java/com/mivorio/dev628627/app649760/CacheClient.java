package com.mivorio.dev628627.app649760;

/**
 * The audio cache, keyed by source url.
 */
public interface CacheClient {
    boolean containsItem(String filePath);

    boolean isCached(String filePath);

    CacheItem.CacheState getStatus(String filePath);

    String getFilePath(String filePath);

    String getTempPath(String filePath);

    String createFilePath(String filePath);

    CacheItem getItem(String filePath);

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    void setProgress(String filePath, int progress);

    void setProgressAndStatus(String filePath, int progress, CacheItem.CacheState status);

    void setStatus(String filePath, CacheItem.CacheState status);

    void setPath(String filePath, String path);

    void setDownloaded(String filePath, boolean downloaded);
}
