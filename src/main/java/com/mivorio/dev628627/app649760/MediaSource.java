package com.mivorio.dev628627.app649760;

/**
 * A resolved live source: the statistics of the stream that a player found.
 */
public class MediaSource extends ShoutcastInfo {
}
