/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio190620 radio;

    UnableToGetTrackInfoRunnable(final Radio190620 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
