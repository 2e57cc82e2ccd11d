/*
 * Fallback that shows the track-info dialog for one item with only its title and description,
 * blanking the other fields, after its metadata could not be read; it is logged as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev628627.app649760;

final class Radio184081$17 implements Runnable {
	final Radio184081 radio;
	final AudioItem item;

	Radio184081$17(final Radio184081 radio,
				   final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideProgressIndicator();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
