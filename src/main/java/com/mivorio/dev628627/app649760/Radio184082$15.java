/*
 * Player listener bound to one AudioItem: a resolved media source goes with the item to the
 * activity's showTrackInfo, and some errors leave the failing request in lastBadHtml.
 */
package com.mivorio.dev628627.app649760;

final class Radio184082$15 implements AudioPlayerListener.Listener {
	final Radio184082 radio;

	final AudioItem item;

	Radio184082$15(final Radio184082 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

	}

	@Override
	public final void onMediaSource(final MediaSource source) {
		radio.showTrackInfo(item, source);
	}

	@Override
	public final void onError(final String lastRequest, final int errorCode) {
		// Only codes -1 and -3 keep the request; any other code is ignored.
		switch (errorCode) {
		case -1:
		case -3:
			radio.lastBadHtml = lastRequest;
			break;
		}
	}
}
