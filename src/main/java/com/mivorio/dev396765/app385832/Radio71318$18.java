/*
 * Run when track info cannot be obtained. It closes the progress dialog and shows a long toast
 * with the failure message.
 */
package com.mivorio.dev396765.app385832;

import android.widget.Toast;

final class Radio71318$18 implements Runnable {
    final Radio71318 radio;

    Radio71318$18(final Radio71318 radio)
    {
        this.radio = radio;
    }
    @Override
    public final void run()
    {
        // dialog 3: progress
        radio.removeDialog(3);
        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
