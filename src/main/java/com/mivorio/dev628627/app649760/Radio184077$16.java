package com.mivorio.dev628627.app649760;

/**
 * Fills in and shows the track-info dialog once metadata arrives; with null metadata the fields
 * are blanked instead of keeping values from the previous track.
 */
final class Radio184077$16 implements InfoCallback {
    final Radio184077 radio;
    final AudioItem item;

    Radio184077$16(Radio184077 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata md) {
        this.radio.removeDialog(3);
        this.radio.hideProgressAction();
        this.radio.trackInfoTitle = this.item.title;
        if (md != null) {
            this.radio.trackInfoArtist = md.artist;
            this.radio.trackInfoAlbum = md.album;
            this.radio.trackInfoYear = md.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, since this path only has media metadata.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
