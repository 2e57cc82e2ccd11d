package com.mivorio.dev628627.app649760;

/**
 * The app's cache settings; no screen offers to change them.
 */
public final class CachePreferences {
    /** Downloads are kept in the cache. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Queued items are not downloaded until a user asks. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
