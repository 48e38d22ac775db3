/*
 * Dismisses dialog 3 and shows a long toast that track information could not be obtained, needing
 * only the radio.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

// display no track information found message
final class Radio190608$18 implements Runnable {
    final Radio190608 radio;
    
    Radio190608$18(Radio190608 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
