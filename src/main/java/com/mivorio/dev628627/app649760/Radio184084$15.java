/*
 * Listener tied to one Radio184084 screen and one AudioItem; when a media source is resolved, it
 * passes the item and that source to radio.showTrackInfo for display.
 */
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
    public final void onError(String lastRequest, int errorCode) {
        // Only codes -3 and -1 keep the request; other error codes are ignored.
        switch (errorCode) {
        case -3:
        case -1:
            radio.lastBad7Html = lastRequest;
            break;
        default:
        }
    }
}
