/*
 * Fills Radio184077's track-info fields once metadata for an AudioItem arrives. It then replaces
 * the waiting dialog with the track-info dialog and logs the event. Title and description come
 * from the item. Artist, album and year come from the metadata, or are blanked when it is null.
 * The Shoutcast field is always cleared.
 */
package com.mivorio.dev628627.app649760;

final class Radio184077$16 implements InfoCallback {
    final Radio184077 radio;
    final AudioItem item;

    Radio184077$16(Radio184077 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        this.radio.removeDialog(Radio184077.DIALOG_TRACK_WAIT_ID);
        this.radio.hideProgressAction();
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio184077.DIALOG_TRACK_INFO_ID);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
