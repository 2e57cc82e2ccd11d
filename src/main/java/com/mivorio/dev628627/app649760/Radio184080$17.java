/*
 * Fallback for the track-info dialog when no metadata is available. Only the track's title and
 * description are filled in, the other fields are blanked, and the event is logged as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev628627.app649760;

final class Radio184080$17 implements Runnable {
	
	final Radio184080 radio;
	final AudioItem track;

	Radio184080$17(Radio184080 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
