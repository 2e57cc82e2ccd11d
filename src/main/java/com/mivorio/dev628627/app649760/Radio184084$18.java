/*
 * Removes dialog 3 from the Radio184084 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class Radio184084$18 implements Runnable {
    final Radio184084 radio;
    Radio184084$18(Radio184084 instance) {
        this.radio = instance;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG)
        .show();
    }
}
