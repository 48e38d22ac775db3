/*
 * Removes dialog 3 from Radio71305 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71305$18 implements Runnable {
    final Radio71305 radio;

    Radio71305$18(Radio71305 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
