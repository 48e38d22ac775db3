/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71310$18 implements Runnable {
	final Radio71310 radio;

    Radio71310$18(Radio71310 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
