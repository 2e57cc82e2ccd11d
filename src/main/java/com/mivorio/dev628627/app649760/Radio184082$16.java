/*
 * Callback for when metadata for one AudioItem has loaded: it closes the progress dialog and
 * spinner, fills the activity's track-info fields from the item and the metadata, then opens the
 * track-info dialog and logs the event.
 */
package com.mivorio.dev628627.app649760;

final class Radio184082$16 implements InfoCallback {
	final Radio184082 radio;

	final AudioItem item;

	Radio184082$16(final Radio184082 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

	}

	@Override
	public final void onInfoLoaded(final TrackMetadata metadata) {
		radio.removeDialog(Radio184082.DIALOG_GETTING_TRACK_INFO);
		radio.hideRefreshSpinner();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// A null result still opens the dialog, with artist, album and year left blank.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;

		radio.showDialog(Radio184082.DIALOG_TRACK_INFO);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
