package com.mivorio.dev628627.app649760;

final class Radio184080$16 implements InfoCallback {
	
	final Radio184080 radio;
	final AudioItem track;


	Radio184080$16(Radio184080 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}


	@Override
	public final void onInfo(TrackMetadata trackMetadata) {
		// The progress dialog is closed before the info dialog opens, so both never show at once.
		radio.removeDialog(3);
		Radio184080.hideRefreshProgress(radio);
		radio.trackInfoTitle = track.title;
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio184080.updateTrackInfo(radio);
		radio.showingTrackInfo = true;
		// showingTrackInfo is set before the refresh so the views show the info state.
		Radio184080.refreshViews(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");				
	}

}
