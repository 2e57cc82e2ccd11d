/*
 * Callback for one item once its metadata is loaded: it closes dialog 3 and the progress
 * indicator, fills the radio's track-info fields, marks info as showing, opens dialog 2 and logs
 * the event.
 */
package com.mivorio.dev628627.app649760;

final class Radio184081$16 implements InfoCallback {
	final Radio184081 radio;
	final AudioItem item;

	Radio184081$16(final Radio184081 radio,
				   final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.hideProgressIndicator();
		radio.trackInfoTitle = item.title;
		// Title and description always come from the item; with null metadata, artist, album and
		// year are blanked so earlier values are not shown.
		if (metadata != null) {
	        radio.trackInfoArtist = metadata.artist;
	        radio.trackInfoAlbum = metadata.album;
	        radio.trackInfoYear = metadata.year;
		} else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
		}
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
