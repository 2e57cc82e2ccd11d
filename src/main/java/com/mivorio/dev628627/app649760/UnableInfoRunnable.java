/*
 * Runnable that removes the progress dialog and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class UnableInfoRunnable implements Runnable {
	
	private final Radio184083 outer;
	
	UnableInfoRunnable(Radio184083 outer) {
		this.outer = outer;
	}
	
    @Override
    public final void run() {
		// progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
    }
}
