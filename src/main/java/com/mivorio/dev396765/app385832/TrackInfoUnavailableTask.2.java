/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {

    final Radio86599 radio;

    TrackInfoUnavailableTask(Radio86599 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // radio serves as the Context for the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
