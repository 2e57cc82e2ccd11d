/*
 * Listens for one track's playback. A media source shows that track's info on the radio. Error
 * codes -3 and -1 store lastRequest in radio.lastBad7Html, and all other codes are ignored.
 */
package com.mivorio.dev628627.app649760;

final class Radio184080$15 implements AudioPlayerListener.Listener {
	
	final Radio184080 radio;
	final AudioItem track;

	Radio184080$15(Radio184080 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;		
	}


	@Override
	public final void onMediaSource(MediaSource source) {
		radio.showTrackInfo(track, source);
	}


	@Override
	public final void onError(String lastRequest, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			// Only these codes keep the supplied text.
			radio.lastBad7Html = lastRequest;
			break;
		}
	}

}
