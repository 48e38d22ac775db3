/*
 * Runnable that removes a dialog by its id, then shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71302$18 implements Runnable {
    final Radio71302 radio;

    Radio71302$18(Radio71302 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
