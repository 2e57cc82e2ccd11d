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
		Radio184080.hideRefreshProgress(radio);
		// Here the views refresh before showingTrackInfo is set, the reverse of the metadata path.
		Radio184080.refreshViews(radio);
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		Radio184080.updateTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
