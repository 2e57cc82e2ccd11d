/*
 * Runnable for when an AudioItem's details could not be read. It dismisses the waiting dialog and
 * fills the track-info fields with only the item's title and description, blanking artist, album,
 * year and Shoutcast. It then shows the track-info dialog and logs the event with an error label.
 */
package com.mivorio.dev628627.app649760;

final class Radio184077$17 implements Runnable {
    final Radio184077 radio;
    final AudioItem item;

    Radio184077$17(Radio184077 radio, AudioItem audio) {
        this.radio = radio;
        this.item = audio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio184077.DIALOG_TRACK_WAIT_ID);
        this.radio.hideProgressAction();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio184077.DIALOG_TRACK_INFO_ID);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
