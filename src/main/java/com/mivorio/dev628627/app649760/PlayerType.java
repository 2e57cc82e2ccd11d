package com.mivorio.dev628627.app649760;

/**
 * How a track is played by default: streamed as it plays, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
