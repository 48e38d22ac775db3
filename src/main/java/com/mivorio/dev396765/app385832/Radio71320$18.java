/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71320$18 implements Runnable {
    final Radio71320 radio;

    Radio71320$18(final Radio71320 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
