package com.mivorio.dev628627.app649760;

/**
 * A resolved live source: the statistics of the stream that a player found.
 */
public class MediaSource extends ShoutcastInfo {
    public MediaSource() {
    }

    /** The source whose statistics were read as info. */
    public MediaSource(ShoutcastInfo info) {
        currentListeners = info.currentListeners;
        online = info.online;
        peakListeners = info.peakListeners;
        maxListeners = info.maxListeners;
        uniqueListeners = info.uniqueListeners;
        bitrate = info.bitrate;
        songTitle = info.getSongTitle();
    }
}
