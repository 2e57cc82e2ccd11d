/*
 * Shows track info with only the item's title and description, clearing artist, album, year and
 * Shoutcast, and logs it under the AssetFileDescriptor error label.
 */
package com.mivorio.dev628627.app649760;

final class Radio184084$17 implements Runnable {
    final Radio184084 radio;
    final AudioItem item;
    Radio184084$17(Radio184084 instance, AudioItem item) {
        this.radio = instance;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
