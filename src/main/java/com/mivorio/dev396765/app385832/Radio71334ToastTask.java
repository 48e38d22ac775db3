/*
 * Removes dialog 3 and shows a long toast, with radio as its context, saying the track info could
 * not be obtained.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71334ToastTask implements Runnable {

    final Radio71334 radio;
    
    Radio71334ToastTask(Radio71334 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
                    radio.removeDialog(3);
                    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }

}
