package com.mivorio.dev628627.app649760;

final class Radio184082$16 implements InfoCallback {
	final /* synthetic */ Radio184082 radio;

	final /* synthetic */ AudioItem item;

	Radio184082$16(final Radio184082 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

	}

	@Override
	public final void onInfoLoaded(final TrackMetadata metaData) {
		// Dialog 3 is closed before dialog 2 is shown, so the two are never open together.
		radio.removeDialog(3);
		radio.hideRefreshSpinner();
		radio.trackInfoTitle = item.title;
		if (metaData != null) {
			radio.trackInfoArtist = metaData.artist;
			radio.trackInfoAlbum = metaData.album;
			radio.trackInfoYear = metaData.year;
		} else {
			// Empty strings rather than null, so the display code can always use these fields as
			// text.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, since media metadata supplies no shoutcast text.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
