/*
 * Removes dialog 3 on the Radio71273 screen and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

    final Radio71273 radio;
    
    ToastErrorRunnable(Radio71273 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
