package com.mivorio.dev628627.app649760;

final class Radio184082$17 implements Runnable {
	final /* synthetic */ Radio184082 radio;

	final /* synthetic */ AudioItem item;

	Radio184082$17(final Radio184082 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

	}

	@Override
	public final void run() {
		// Fallback used when metadata could not be read: only the item's own title and description
		// are shown.
		radio.removeDialog(3);

		radio.closeDescription();
		// Here the action bar is updated before the flag is set, unlike the metadata path, which
		// updates it afterwards.
		radio.updateControlPanelActionBar();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showPage();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
