/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71343_ToastRunnable implements Runnable {
    final Radio71343 radio;

    Radio71343_ToastRunnable(Radio71343 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
