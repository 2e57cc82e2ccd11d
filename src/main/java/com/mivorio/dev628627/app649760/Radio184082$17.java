/*
 * Shows the track-info dialog for one AudioItem using only its title and description, blanking the
 * other fields after the progress dialog closes; the analytics label marks this as the
 * AssetFileDescriptor error path.
 */
package com.mivorio.dev628627.app649760;

final class Radio184082$17 implements Runnable {
	final Radio184082 radio;

	final AudioItem item;

	Radio184082$17(final Radio184082 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

	}

	@Override
	public final void run() {
		radio.removeDialog(Radio184082.DIALOG_GETTING_TRACK_INFO);

		radio.hideRefreshSpinner();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;

		radio.showDialog(Radio184082.DIALOG_TRACK_INFO);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
