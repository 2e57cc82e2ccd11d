/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class Radio184082$18 implements Runnable {
	final Radio184082 radio;

	Radio184082$18(final Radio184082 radio) {
		this.radio = radio;

	}

	@Override
	public final void run() {
		radio.removeDialog(Radio184082.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
