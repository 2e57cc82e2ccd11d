/*
 * Receives audio player callbacks for one track. Error codes -3 and -1 store the last request text
 * in the owner's lastBad7Html, and a resolved media source is passed with the stored item to
 * showTrackInfo.
 */
package com.mivorio.dev628627.app649760;

final class Radio184078$15 implements AudioPlayerListener.Listener {
    Radio184078$15(final Radio184078 radio, final AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    private final Radio184078 owner;
    private final AudioItem item;

    @Override
    public final void onError(String lastRequest, int errorCode) {
        // Only these error codes carry a page body worth keeping
        switch(errorCode) {
        case -3:
        case -1:
            owner.lastBad7Html = lastRequest;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onMediaSource(MediaSource source) {
        owner.showTrackInfo(item, source);
    }
}
