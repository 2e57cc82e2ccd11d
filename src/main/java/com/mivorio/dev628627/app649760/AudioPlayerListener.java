package com.mivorio.dev628627.app649760;

/**
 * Callbacks of a player that resolves an item's source.
 */
public final class AudioPlayerListener {
    public interface Listener {
        void onMediaSource(MediaSource source);

        /** Codes -1 and -3 mean that lastRequest, the statistics page, is bad. */
        void onError(String lastRequest, int errorCode);
    }
}
