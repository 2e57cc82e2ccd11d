/*
 * Runnable that closes Radio184077's track-wait dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class Radio184077$18 implements Runnable {
    final Radio184077 radio;

    Radio184077$18(Radio184077 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio184077.DIALOG_TRACK_WAIT_ID);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
