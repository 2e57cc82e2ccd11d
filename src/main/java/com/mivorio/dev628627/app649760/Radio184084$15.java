package com.mivorio.dev628627.app649760;

final class Radio184084$15 implements AudioPlayerListener.Listener {
    final Radio184084 radio;
    final AudioItem item;
    Radio184084$15(Radio184084 instance, AudioItem item) {
        this.radio = instance;
        this.item = item;
    }
    @Override
    public final void onMediaSource(MediaSource source) {
        radio.showTrackInfo(item, source);
    }
    @Override
    public final void onError(String error, int type) {
        // Only types -3 and -1 keep the message for display; other error types are ignored.
        switch (type) {
        case -3:
        case -1:
            radio.lastBad7Html = error;
            break;
        default:
        }
    }
}
