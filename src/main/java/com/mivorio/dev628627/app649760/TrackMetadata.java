package com.mivorio.dev628627.app649760;

/**
 * The tags of an audio file.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
