/*
 * Listener that opens the track-info dialog once an item's media source resolves, and for error
 * codes -3 and -1 records the failing source URL; other codes are ignored.
 */
package com.mivorio.dev628627.app649760;

final class ResolvedSourceListener implements AudioPlayerListener.Listener {

	private final Radio184083 outer;
	private final AudioItem item;
	
	ResolvedSourceListener(Radio184083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMediaSource(MediaSource source) {
		outer.showTrackInfo(item, source);
	}

	@Override
	public final void onError(String source, int responseCode) {
		switch (responseCode) {
			case -3: 
			case -1: 
				outer.lastBadPageUrl = source;
		}
	}
}
