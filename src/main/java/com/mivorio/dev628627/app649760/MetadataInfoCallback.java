/*
 * Callback that takes loaded track metadata, copies it with the item's title and description into
 * the shared Radio184083 fields, then opens the track-info dialog and logs the event.
 */
package com.mivorio.dev628627.app649760;

final class MetadataInfoCallback implements InfoCallback {

	private final Radio184083 outer;
	private final AudioItem item;
	
	MetadataInfoCallback(Radio184083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackMetadata info) {
		// progress dialog
		outer.removeDialog(3);

		outer.hideRefreshProgress();
		
		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog; artist, album and year become empty instead of
		// keeping values from a previous track.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.setTrackInfoVisible();
		// track info dialog
		outer.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
