/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev628627.app649760;

import android.widget.Toast;

final class Radio184078$18 implements Runnable {
    Radio184078$18(final Radio184078 radio) {
        owner = radio;
    }

    private final Radio184078 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
