/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Radio71284 radio;
    ToastErrorRunnable(Radio71284 activity) {
        radio = activity;
    }

    @Override // Runnable
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
