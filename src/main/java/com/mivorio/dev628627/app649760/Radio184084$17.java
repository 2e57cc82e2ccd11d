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
        radio.clearTrackInfo();
        radio.finishTrackInfoRequest();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.trackInfoAvailable = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
