package com.mivorio.dev628627.app649760;

/**
 * The tags of an audio file.
 */
public class TrackMetadata {
    public String title;
    /** Name of the file the tags were read from, when it is known. */
    public String fileName;
    public String artist;
    public String album;
    public String year;
}
