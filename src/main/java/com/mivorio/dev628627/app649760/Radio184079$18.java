/*
 * Closes the TYPE_DIALOG_GETTING_TRACK_INFO dialog and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class Radio184079$18 implements Runnable {
    Radio184079$18(final Radio184079 radio) {
        owner = radio;
    }

    private final Radio184079 owner;

    @Override
    public final void run() {
        owner.removeDialog(Radio184079.TYPE_DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
