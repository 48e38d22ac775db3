/*
 * Runnable that removes the radio's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71344$18 implements Runnable {
    final Radio71344 radio;

    Radio71344$18(Radio71344 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
