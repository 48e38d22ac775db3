/*
 * Closes dialog 3 on the radio and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio71292 radio;

    UnableToGetTrackInfoRunnable(Radio71292 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
