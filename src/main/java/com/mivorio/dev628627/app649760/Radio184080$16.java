/*
 * Fills the radio's track-info fields for one track once its metadata arrives. It clears dialog 3
 * and the refresh progress, shows dialog 2, then logs the event.
 */
package com.mivorio.dev628627.app649760;

final class Radio184080$16 implements InfoCallback {
	
	final Radio184080 radio;
	final AudioItem track;


	Radio184080$16(Radio184080 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}


	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = track.title;
		// A null metadata blanks artist, album and year, so values left over from an earlier track
		// are overwritten.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");				
	}

}
