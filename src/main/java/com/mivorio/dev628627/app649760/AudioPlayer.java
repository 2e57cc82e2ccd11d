package com.mivorio.dev628627.app649760;

import android.media.MediaPlayer;

/**
 * The media player of one track, knowing what it can do with it: a live stream cannot seek.
 */
public class AudioPlayer extends MediaPlayer {
    public enum Capability { SEEK_TO }

    private final boolean seekable;

    public AudioPlayer(boolean seekable) {
        this.seekable = seekable;
    }

    public boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && seekable;
    }
}
