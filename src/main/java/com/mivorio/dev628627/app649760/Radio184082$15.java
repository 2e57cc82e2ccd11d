package com.mivorio.dev628627.app649760;

final class Radio184082$15 implements AudioPlayerListener.Listener {
	final /* synthetic */ Radio184082 radio;

	final /* synthetic */ AudioItem item;

	Radio184082$15(final Radio184082 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;

	}

	@Override
	public final void onMediaSource(final MediaSource source) {
		radio.showTrackInfo(item, source);
	}

	@Override
	public final void onError(final String badTrackHtml, final int errorStage) {
		// Only stages -1 and -3 keep the HTML; any other stage is ignored.
		switch (errorStage) {
		case -1:
		case -3:
			radio.lastBadHtml = badTrackHtml;
			break;
		}
	}
}
