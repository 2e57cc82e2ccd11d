package com.mivorio.dev628627.app649760;

final class Radio184084$16 implements InfoCallback {
    final Radio184084 radio;
    final AudioItem item;
    Radio184084$16(Radio184084 instance, AudioItem item) {
        this.radio = instance;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Closes dialog 3 before filling in the fields and showing dialog 2.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackGenre = metadata.genre;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.trackInfoAvailable = true;
        radio.finishTrackInfoRequest();
        // The track info dialog opens only after the flag is set and the request is finished.
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
