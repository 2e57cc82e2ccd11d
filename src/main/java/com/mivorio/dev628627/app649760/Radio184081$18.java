/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class Radio184081$18 implements Runnable {
	final Radio184081 radio;

	Radio184081$18(final Radio184081 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
