/*
 * Removes dialog 3 and shows a long toast that track info could not be obtained; it must run on a
 * thread with a Looper, such as the main thread.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio190594$18 implements Runnable {
    final Radio190594 radio;

    Radio190594$18(Radio190594 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
