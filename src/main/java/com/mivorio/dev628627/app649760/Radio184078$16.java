/*
 * Takes a TrackMetadata result and fills the owner's track-info fields. It then removes dialog 3,
 * hides the refresh progress, opens dialog 2 and logs an analytics event. Title and description
 * always come from the stored item.
 */
package com.mivorio.dev628627.app649760;

final class Radio184078$16 implements InfoCallback {
    Radio184078$16(final Radio184078 radio, final AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    private final Radio184078 owner;
    private final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
