/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
        implements Runnable {

    UnableToGetTrackInfoRunnable(Radio71339 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio71339 radio;
}
