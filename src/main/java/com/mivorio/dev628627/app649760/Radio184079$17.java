/*
 * Replaces the TYPE_DIALOG_GETTING_TRACK_INFO dialog with the TYPE_DIALOG_TRACK_INFO dialog,
 * filled with only the item's title and description. It blanks the other shared fields so nothing
 * from an earlier track shows, and logs the event under an AssetFileDescriptor error label.
 */
package com.mivorio.dev628627.app649760;

final class Radio184079$17 implements Runnable {
    Radio184079$17(final Radio184079 radio, final AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    private final Radio184079 owner;
    private final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(Radio184079.TYPE_DIALOG_GETTING_TRACK_INFO);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Radio184079.TYPE_DIALOG_TRACK_INFO);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
