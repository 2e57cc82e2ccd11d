/*
 * Runnable that shows the track-info dialog for an item whose extended metadata could not be read:
 * it hides refresh progress, fills only title and description, and logs the error case to
 * Analytics.
 */
package com.mivorio.dev628627.app649760;

final class ErrorInfoRunnable implements Runnable {
	private final Radio184083 outer;
	private final AudioItem item;
	
	ErrorInfoRunnable(Radio184083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void run() {
		// progress dialog
		outer.removeDialog(3);
		
		outer.hideRefreshProgress();

		outer.setTrackInfoVisible();
		
		outer.trackInfoTitle = item.title;
		// The other fields are blanked so values left on the shared Radio184083 fields by an
		// earlier track do not appear.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoViews();
		outer.showingTrackInfo = true;
		// track info dialog
		outer.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
