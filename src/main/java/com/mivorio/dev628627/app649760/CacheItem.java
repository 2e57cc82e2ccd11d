package com.mivorio.dev628627.app649760;

/**
 * The cache's record of one url: where its file goes, how far its download got and what state it
 * is in.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file at path holds the whole download. */
    public boolean downloaded;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
