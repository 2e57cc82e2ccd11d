/*
 * Listener for one AudioItem. A media source found for it goes to Radio184077.showTrackInfo. Error
 * codes -3 and -1 store the last request text in the activity's lastBadHtml field, and all other
 * codes are ignored.
 */
package com.mivorio.dev628627.app649760;

final class Radio184077$15 implements AudioPlayerListener.Listener {
    final Radio184077 radio;
    final AudioItem item;

    Radio184077$15(Radio184077 radio, AudioItem audio) {
        this.radio = radio;
        this.item = audio;
    }

    @Override
    public final void onMediaSource(MediaSource source) {
        this.radio.showTrackInfo(this.item, source);
    }

    @Override
    public final void onError(String lastRequest, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = lastRequest;
                return;
            default:
                return;
        }
    }
}
