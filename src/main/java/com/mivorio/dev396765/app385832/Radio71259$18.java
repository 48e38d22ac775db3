/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained, with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71259$18 implements Runnable {
    final com.mivorio.dev396765.app385832.Radio71259 radio;

    Radio71259$18(com.mivorio.dev396765.app385832.Radio71259 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
