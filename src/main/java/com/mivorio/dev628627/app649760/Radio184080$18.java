/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class Radio184080$18 implements Runnable {
	
	final Radio184080 radio;

	Radio184080$18(Radio184080 radio) {
		this.radio = radio;
	}


	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
