/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71285$18 implements Runnable {
    final Radio71285 radio;

    Radio71285$18(Radio71285 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
