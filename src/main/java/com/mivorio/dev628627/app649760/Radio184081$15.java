/*
 * Callback for one audio item: a resolved media source is passed to the radio to show that item's
 * track info, and the last request of some failures is recorded on the radio.
 */
package com.mivorio.dev628627.app649760;

final class Radio184081$15 implements AudioPlayerListener.Listener {
	final Radio184081 radio;
	final AudioItem item;

	Radio184081$15(final Radio184081 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onMediaSource(MediaSource source) {
    	// The item captured at construction is passed along with the source.
    	radio.showTrackInfo(item, source);
    }

    @Override
    public final void onError(String lastRequest, int errorCode) {
    	// Only error codes -3 and -1 store the request; every other code is ignored.
    	switch (errorCode) {
    		case -3:
    		case -1:
    			radio.lastBad7Html = lastRequest;
    			break;
    		default:
    			break;
    	}
    }
}
