/*
 * Fills the Radio184084 track-info fields when metadata arrives, then removes dialog 3 and the
 * refresh progress and shows dialog 2. Title and description come from the captured item. Artist,
 * album and year come from the metadata, or are empty when it is null. The Shoutcast field is
 * always cleared.
 */
package com.mivorio.dev628627.app649760;

final class Radio184084$16 implements InfoCallback {
    final Radio184084 radio;
    final AudioItem item;
    Radio184084$16(Radio184084 instance, AudioItem item) {
        this.radio = instance;
        this.item = item;
    }
    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
