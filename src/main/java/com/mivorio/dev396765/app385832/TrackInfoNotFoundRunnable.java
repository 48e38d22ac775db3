/*
 * Runnable that removes dialog 3 from the given Radio82459 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class TrackInfoNotFoundRunnable implements Runnable {
    private final Radio82459 radio;

    TrackInfoNotFoundRunnable(final Radio82459 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(
                this.radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
